/*
 * Starts one EntranceExitSniffer per rule sent in the intent as JSON, then checks once after 7.5
 * seconds whether every rule has put a result into CallebexCore.app_OptimalEntranceExit. If the
 * counts match and there is at least one rule, the first result becomes CallebexCore.app_optimal
 * and VPNSTART is broadcast; otherwise EntranceExiteError is broadcast and the results are
 * cleared. The shared results are locked on the list itself, the DNS results on the CallebexCore
 * class.
 */
package cn.callebex.n2ping.VPN;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.callebex.n2ping.core.callebex.EntranceExitSniffer;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class SnifferService extends Service {
    Context context;
    JSONArray m_array_rules;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Old results are cleared first, so the timer's size check counts only the sniffers from
        // this run, and DNS speed-up uses a path from this run.
        synchronized (CallebexCore.app_OptimalEntranceExit) {
            CallebexCore.app_OptimalEntranceExit.clear();
        }
        synchronized (CallebexCore.class) {
            CallebexCore.app_dns_OptimalEntranceExit.clear();
        }
        try {

            // A null intent returns before the timer is scheduled, so neither broadcast is sent.
            if (intent == null)
                return super.onStartCommand(intent, flags, startId);

            String entrance = intent.getStringExtra("array_entrance");
            String rules = intent.getStringExtra("array_rules");

            m_array_rules = JSON.parseArray(rules);
            String dns_exits = intent.getStringExtra("array_dns_exits");
            // The DNS exits and traffic level are parsed only as a check; the results are not
            // kept.
            JSON.parseArray(dns_exits);
            String dns_traffic_level_str = intent.getStringExtra("dns_traffic_level");
            Integer.parseInt(dns_traffic_level_str);

            // Each rule needs a numeric traffic_level string, an id and an exits array.
            for (int i = 0; i < m_array_rules.size(); i++) {
                JSONObject vniObj = m_array_rules.getJSONObject(i);
                int traffic_level = Integer.parseInt(vniObj.getString("traffic_level"));
                int id = vniObj.getIntValue("id");
                JSONArray exits = vniObj.getJSONArray("exits");
                // The entrance JSON is parsed again per rule, so each sniffer gets its own array.
                JSONArray array_entrance = JSON.parseArray(entrance);
                EntranceExitSniffer entranceSniffer = new EntranceExitSniffer(false, context, array_entrance, exits, id, traffic_level);
                entranceSniffer.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unreadable rules count as none, so the check below sends the error broadcast.
            m_array_rules = new JSONArray();
        }
        Timer mCheckTimer = new Timer();
        TimerTask mCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (CallebexCore.app_OptimalEntranceExit) {
                    // Read when the timer fires, so with 3 rules and only 2 results after 7.5 s
                    // the error branch runs and clears the list.
                    int rightsize = m_array_rules.size();
                    int resultsize = CallebexCore.app_OptimalEntranceExit.size();
                    if (rightsize == resultsize && rightsize >= 1) {
                        // Only the result at index 0 is used; the two delay getters' return values
                        // are discarded.
                        OptimalEntranceExit optimalEntranceExit = CallebexCore.app_OptimalEntranceExit.get(0);
                        optimalEntranceExit.getTotalDelay();
                        optimalEntranceExit.getaPartDelay();
                        CallebexCore.app_optimal = optimalEntranceExit;

                        Intent intent = new Intent("VPNSTART");
                        context.sendBroadcast(intent);

                    } else {
                        Intent intent = new Intent("EntranceExiteError");
                        context.sendBroadcast(intent);
                        CallebexCore.app_OptimalEntranceExit.clear();
                    }
                }
                // The check runs once, so its timer thread ends here.
                mCheckTimer.cancel();
            }
        };
        // A single delayed run: sniffers that finish after 7.5 s are not counted. Each start
        // creates its own timer.
        mCheckTimer.schedule(mCheckTimerTask, 7500);
        return super.onStartCommand(intent, flags, startId);
    }
}
