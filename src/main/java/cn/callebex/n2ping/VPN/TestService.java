package cn.callebex.n2ping.VPN;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.Exit;
import cn.callebex.n2ping.BaseClass.PathList;
import cn.callebex.n2ping.Thread.EntranceTestThread;
import cn.callebex.n2ping.Tools.GetDelayTool;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.parceler.Parcels;

public class TestService extends Service {
    private ParcelFileDescriptor mInterface = null;
    GetDelayTool getDelayTool;
    int flow_id;
    int flow_level;
    int exit_num;
    String nat_ip;
    ArrayList<Parcelable> list_entrance;
    ArrayList<Parcelable> list_exit;
    ArrayList<JSONObject> list_json_path;
    ArrayList<Map<String, Object>> list_path;
    Context context;
    int delay_A;
    int length_back;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        getDelayTool = new GetDelayTool();
        list_json_path = new ArrayList<>();

        list_path = new ArrayList<>();
        // Paths from an earlier start are dropped, so the best path is chosen from this start's
        // tests only.
        synchronized (PathList.class) {
            PathList.p_list.clear();
        }
        // A sticky restart has no intent and nothing to test. Otherwise both list extras must be
        // present, because the lists are used without null checks.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        list_entrance = intent.getParcelableArrayListExtra("ENTRANCE_LIST");
        list_exit = intent.getParcelableArrayListExtra("EXIT_LIST");
        // Both default to 0 when the extra is missing.
        flow_id = intent.getIntExtra("FLOW_ID", 0);
        flow_level = intent.getIntExtra("FLOW_LEVEL", 0);

        // One path per pair: 2 entrances and 3 exits give 6 paths, 6 threads, and the Handler
        // finishes on its 6th message.
        for (int i = 0; i < list_entrance.size(); i++) {
            Entrance entrance = (Entrance) Parcels.unwrap(list_entrance.get(i));
            for (int j = 0; j < list_exit.size(); j++) {
                Exit exit = (Exit) Parcels.unwrap(list_exit.get(j));
                // These fields are overwritten for each exit; the JSON keeps the values current at
                // this step.
                nat_ip = exit.getNat();
                exit_num = StringTool.getExit(exit.getAddr());
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("flow_id", flow_id);
                    obj.put("flow_level", flow_level);
                    obj.put("exit", exit_num);
                    obj.put("nat_ip", nat_ip);
                    obj.put("target_ip", "114.114.114.114");
                    obj.put("flag", "B");
                    obj.put("exit_d", exit.getAddr());
                    Map<String, Object> map = new HashMap<>();
                    map.put("entrance", entrance);
                    map.put("json", obj);
                    list_path.add(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Created in onStartCommand, so replies arrive on the main thread. Each EntranceTestThread
        // must send exactly one message with an Integer in obj. When the count reaches the path
        // count, everything is cleared, VPNSTART is broadcast with the best-scored path and the
        // service stops. With no paths, no message arrives and neither happens.
        Handler handler = new Handler() {
            // Per Handler, so each start counts its own replies from zero.
            int num = 0;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                num++;
                if (num == list_path.size()) {
                    LogTool.logerror("testfinished",(int) msg.obj);
                    LogTool.logerror("testfinished2",PathList.p_list.size());
                    LogTool.logerror("list_path_size",list_exit.size());
                    // These are cleared before the broadcast; list_entrance and list_exit are the
                    // lists taken from the intent.
                    list_path.clear();
                    list_entrance.clear();
                    list_exit.clear();
                    list_json_path.clear();

                    Intent intent = new Intent("VPNSTART");
                    // Paths whose test failed were never added; with none left, no path is sent.
                    if (!PathList.p_list.isEmpty()) {
                        Map<String, Object> best = PathList.getBestPath();
                        // The entrance is wrapped with Parcels so it can go in the intent as a
                        // Parcelable.
                        intent.putExtra("ENTRANCE", Parcels.wrap(best.get("ENTRANCE")));
                        intent.putExtra("EXIT_ID", (String) best.get("EXIT_ID"));
                        intent.putExtra("NAT_IP", (String) best.get("NAT_IP"));
                    }
                    context.sendBroadcast(intent);

                    TestService.this.stopSelf();
                } else {
                    LogTool.logerror("test not finished",(int) msg.obj);
                }
            }
        };

        // Threads start only after the Handler exists, since each one is given it.
        for (int i = 0; i < list_path.size(); i++) {
            try {

                LogTool.logerror("list_path_size", list_path.size());
                Map<String, Object> map = list_path.get(i);
                Entrance entrance = (Entrance) map.get("entrance");
                JSONObject obj = (JSONObject) map.get("json");
                EntranceTestThread entranceTestThread = new EntranceTestThread(entrance, obj, handler);
                entranceTestThread.start();
            } catch (Exception e) {
                LogTool.logerror("list_path", e.toString());
            }
        }

        LogTool.logerror("path_finished", PathList.p_list.size());
        return super.onStartCommand(intent, flags, startId);
    }

    private void startVPN() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogTool.logerror("Destroy testService", "Destroy testService");
    }
}
