/*
 * Lists installed apps, minus many hidden by package prefix, so the user can tick the ones to
 * speed up. The screen shows a running count and saves the picks on start. onCreate reads the
 * blacklist and user name from the intent and loads earlier picks from the database. initView
 * binds the widgets, and initData fills appList and sets the starting count before the adapter is
 * built. Checked state lives in the adapter's static map keyed by package name, which row taps,
 * the clear dialog and the start button all read or write. checkNum is kept beside that map by
 * hand.
 */
package cn.callebex.n2ping.UI.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.AppInfo;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Adapter.ChooseAppAdapter;
import cn.callebex.n2ping.bean.AppChecked;
import cn.callebex.n2ping.util.N2pingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.ex.DbException;

public class ChooseAppActivity extends BaseActivity implements View.OnClickListener {
    ArrayList<String> app_list_packetname = new ArrayList<>();
    ArrayList<String> app_list_pre = new ArrayList<>();
    /**
     * Replaced by the intent extra in onCreate, which is null when the caller sent no
     * "BLACK_LIST", so every use checks for null.
     */
    ArrayList<String> black_list = new ArrayList<String>();
    Context mContext;
    /**
     * Set in initData and used for the adapter and the toast, so it is null until initData runs.
     */
    Context context;
    ListView mListView;
    Intent intent;
    final ArrayList<AppInfo> appList = new ArrayList<>();
    ChooseAppAdapter chooseAppAdapter;
    HashMap<Integer, Boolean> isSelected;
    /**
     * Shared across the loop in initData and reset for each package there.
     */
    Boolean is_SYSapp;

    /**
     * Never recounted from the adapter map: each path that changes the map must adjust it too.
     */
    int checkNum = 0; // 记录选中的条目数量
    TextView TV_cheched_count;
    Button BT_remove_checked;
    ArrayList<String> appCheckedList;
    Button BT_start_speed;
    String user_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chosseapp);
        intent = getIntent();
        black_list = intent.getStringArrayListExtra("BLACK_LIST");
        user_name = intent.getStringExtra("USER_NAME");
        // Must run before initData, which derives the starting count from this list.
        appCheckedList = initCheckedAppList();

        initView();
        // Also sets context, which the adapter created below needs, so it must come before it.
        initData();

        BT_start_speed.setOnClickListener(this);
        TV_cheched_count.setOnClickListener(this);
        BT_remove_checked.setOnClickListener(this);

        // Without saved picks the label keeps whatever text the layout gives it.
        if (checkNum != 0) {
            TV_cheched_count.setText("(" + checkNum + ")");
        }
        //创建Adapter对象
        chooseAppAdapter = new ChooseAppAdapter(context, R.layout.item_list_app, appList, appCheckedList);
        mListView.setAdapter(chooseAppAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the adapter's ViewHolder, and the checkbox is toggled directly
                // rather than through the adapter.
                ChooseAppAdapter.ViewHolder holder = (ChooseAppAdapter.ViewHolder) view.getTag();
                holder.cb.toggle();

                // Read after the toggle, so it is the new state. Example: with 3 checked, tapping
                // an unchecked row gives 4 and the label "(4)".
                if (holder.cb.isChecked()) {
                    checkNum++;
                    // Keyed by package name rather than row position, so the start button can look
                    // entries up by package.
                    ChooseAppAdapter.getMapIschecked().put(appList.get(position).packageName, true);

                } else {
                    ChooseAppAdapter.getMapIschecked().put(appList.get(position).packageName, false);
                    checkNum--;
                }
                if (checkNum != 0) {
                    TV_cheched_count.setText("(" + String.valueOf(checkNum) + ")");
                } else {
                    TV_cheched_count.setText("");
                }


            }
        });

    }

    /**
     * Returns saved package names in the order the database yields them. A null result or a
     * DbException gives an empty list, never null.
     */
    private ArrayList<String> initCheckedAppList() {

        ArrayList<String> appCheckedList = new ArrayList<>();
        try {
            List<AppChecked> appCheckeds = N2pingApplication.db.findAll(AppChecked.class);
            if (appCheckeds != null) {
                for (int i = 0; i < appCheckeds.size(); i++) {
                    appCheckedList.add(appCheckeds.get(i).getAppPackageName());
                }

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return appCheckedList;
    }

    private void initView() {

        //记载ListView 控件
        mListView = (ListView) findViewById(R.id.lv_chooseApp);
        BT_start_speed = (Button) findViewById(R.id.bt_start_speed);
        TV_cheched_count = (TextView) findViewById(R.id.tv_checked_count);
        BT_remove_checked = (Button) findViewById(R.id.bt_remove_checked);

    }

    /**
     * Redraws the rows from the shared map, then sets the label, which is blank at zero.
     */
    private void dataChanged() {
        chooseAppAdapter.notifyDataSetChanged();
        if (checkNum == 0) {
            TV_cheched_count.setText("");
        } else {
            TV_cheched_count.setText("(" + checkNum + ")");
        }
    }

    //按钮监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_remove_checked:
                // With nothing counted as checked, the button does nothing and no dialog opens.
                if (checkNum != 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("提示");
                    alertDialogBuilder.setMessage("将为您清除已选择加速的应用，是否确定");
                    alertDialogBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The actual clearing is writing false for every listed package into
                            // the shared map below; this only drops this field's reference.
                            appCheckedList = null;
                            for (int i = 0; i < appList.size(); i++) {
                                ChooseAppAdapter.getMapIschecked().put(appList.get(i).packageName, false);
                            }
                            // Every listed entry is now false, so the count restarts at zero
                            // before the refresh blanks the label.
                            checkNum = 0;
                            dataChanged();
                        }
                    });
                    // A null listener means "否" only closes the dialog and leaves the selection as
                    // it was.
                    alertDialogBuilder.setNegativeButton("否", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                break;
            case R.id.bt_start_speed:
                // Built in appList order, which is also the order of the saved ids and of the
                // extra passed on.
                ArrayList<String> final_app = new ArrayList<>();
                for (int i = 0; i < appList.size(); i++) {
                    // Relies on the adapter's map holding an entry for every listed package, since
                    // the Boolean is unboxed. A blacklisted app is never taken, even if it was saved.
                    if (!appList.get(i).inBlackList && ChooseAppAdapter.getMapIschecked().get(appList.get(i).packageName)) {
                        final_app.add(appList.get(i).packageName);
                    }
                }
                // Leaves the database and the screen untouched when nothing eligible is picked.
                if (final_app.size() == 0) {
                    Toast.makeText(context, "选择应用", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One object is reused for every row, with ids reset to 0..n-1 each time. Example:
                // 3 picks are saved with ids 0, 1 and 2.
                AppChecked appChecked = new AppChecked();
                try {
                    // All old rows go first, so the saved set replaces the previous one. A
                    // DbException only prints, and the next screen still opens.
                    N2pingApplication.db.delete(AppChecked.class);
                    for (int i = 0; i < final_app.size(); i++) {
                        appChecked.setId(i);
                        appChecked.setAppPackageName(final_app.get(i));
                        N2pingApplication.db.save(appChecked);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

                // The list and user name go to the next screen. finish closes this one, so going
                // back does not return here.
                Intent intent = new Intent(this, ChooseAppAnimationActivity.class);
                intent.putStringArrayListExtra("APP_LIST", final_app);
                intent.putExtra("USER_NAME", user_name);
                startActivity(intent);
                ChooseAppActivity.this.finish();
                break;
        }
    }

    /**
     * 加载设备上安装的应用信息,加载到列表中
     */
    private void initData() {
        context = this;
        mContext = this.getApplicationContext();

        PackageManager pm = getPackageManager();
        //手机上安装的所有app的包信息
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            AppInfo tmpInfo = new AppInfo();
            tmpInfo.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            tmpInfo.packageName = packageInfo.packageName;
            tmpInfo.versionName = packageInfo.versionName;
            tmpInfo.versionCode = packageInfo.versionCode;
            tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(pm);

            is_SYSapp = false;
            // Tested before the hide list, so these stay visible even where a broader prefix would
            // hide them. Example: a package starting "com.android.chrome" is kept although
            // "com.android" is hidden.
            if (tmpInfo.packageName.startsWith("com.android.browser")
                    || tmpInfo.packageName.startsWith("com.vivo.game")
                    || tmpInfo.packageName.startsWith("com.android.chrome")
                    || tmpInfo.packageName.startsWith("com.kugou")
                    || tmpInfo.packageName.startsWith("com.google.android.youtube")
                    || tmpInfo.packageName.startsWith("air.tv.douyu.android")
                    ) {

                is_SYSapp = false;
            } else if (tmpInfo.packageName.startsWith("cn.callebex") ||
                    tmpInfo.packageName.startsWith("com.smartisanos") ||
                    tmpInfo.packageName.startsWith("com.android") ||
                    tmpInfo.packageName.contains(".android") || tmpInfo.packageName.startsWith("com.qualcomm") ||
                    tmpInfo.packageName.startsWith("com.sim") || tmpInfo.packageName.startsWith("smartisanos") ||
                    tmpInfo.packageName.startsWith("org") || tmpInfo.packageName.startsWith("android") ||
                    tmpInfo.packageName.startsWith("com.huawei") || tmpInfo.packageName.startsWith("com.google.android") ||
                    tmpInfo.packageName.startsWith("com.meizu") || tmpInfo.packageName.startsWith("com.flyme") ||
                    tmpInfo.packageName.startsWith("com.mediatek") ||
                    tmpInfo.packageName.startsWith("com.coloros") || tmpInfo.packageName.startsWith("com.qti")
                    || tmpInfo.packageName.startsWith("com.oppo.")
                    || tmpInfo.packageName.startsWith("oppo")
                    || tmpInfo.packageName.startsWith("com.miui")
                    || tmpInfo.packageName.startsWith("com.xiaomi") || tmpInfo.packageName.startsWith("com.nubia") ||
                    tmpInfo.packageName.startsWith("cn.nubia") || tmpInfo.packageName.startsWith("com.svox.pico") ||
                    tmpInfo.packageName.startsWith("com.samsung") || tmpInfo.packageName.startsWith("com.dsi") || tmpInfo.packageName.startsWith("com.sec") ||
                    tmpInfo.packageName.startsWith("com.vivo") || tmpInfo.packageName.startsWith("com.bbk") || tmpInfo.packageName.startsWith("com.oneplus") ||
                    tmpInfo.packageName.startsWith("com.ext") || tmpInfo.packageName.startsWith("com.oem")
                    || tmpInfo.packageName.startsWith("net.oneplus")
                    || tmpInfo.packageName.startsWith("com.fingerprints")

                    ) {

                // Any package matching one of these prefixes, or containing ".android", is left
                // out of the list.
                is_SYSapp = true;
            }

            // Blacklisted apps stay listed but get flagged; the start button skips flagged ones.
            if (!is_SYSapp) {
                // Added before flagging, which still shows in the list because it is the same
                // object.
                appList.add(tmpInfo);
                if (black_list != null) {
                    for (int j = 0; j < black_list.size(); j++) {
                        if (tmpInfo.packageName.equals(black_list.get(j))) {
                            tmpInfo.inBlackList = true;
                        }
                    }
                }
            }


        }

        // The starting count is the saved selections minus those on the blacklist; a missing
        // blacklist subtracts nothing. Example: 5 saved with 2 blacklisted gives 3. Saved entries
        // are not matched against the installed apps.
        checkNum = 0;

        //当已选择应用非空时时，计算已选中应用的数量
        if (appCheckedList != null) {
            // Saved picks are counted whether or not they are still installed or shown.
            checkNum = appCheckedList.size();
            for (int i = 0; black_list != null && i < appCheckedList.size(); i++)
                for (int j = 0; j < black_list.size(); j++) {
                    if (appCheckedList.get(i).equals(black_list.get(j))) {
                        checkNum--;
                        break;
                    }
                }
        }

        if (black_list != null) {
            // The flags were already copied into each AppInfo, so the list is no longer needed
            // here. It belongs to the intent's extras, which a recreated screen reads again, so
            // the field takes a new empty list instead of clearing that one.
            black_list = new ArrayList<>();
        }
    }
}
