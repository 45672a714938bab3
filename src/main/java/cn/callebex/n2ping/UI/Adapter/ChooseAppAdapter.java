/*
 * Shows installed apps as rows with icon, name and checkbox so the user can pick some of them.
 * Checked state lives in a static map keyed by package name, which the constructor seeds and
 * getView reads each time a row is drawn; other code reaches the same map through getMapIschecked.
 * Apps flagged inBlackList get a premium-only label and a disabled, unchecked box, and isEnabled
 * makes the list treat their rows as not clickable.
 */
package cn.callebex.n2ping.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.AppInfo;
import cn.callebex.n2ping.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseAppAdapter extends BaseAdapter {
    ArrayList<AppInfo> app_list = new ArrayList<AppInfo>();
    ArrayList<String> black_list = new ArrayList<>();
    Context context;
    private int resourceId;
    private LayoutInflater inflater = null;
    /**
     * Static, so every adapter instance shares it, and initData only adds or overwrites, so
     * entries from earlier adapters stay.
     */
    private static HashMap<String, Boolean> mapIschecked = new HashMap<String, Boolean>();
    ArrayList<String> appCheckedList;

    public ChooseAppAdapter(Context context, int item_list_id, ArrayList<AppInfo> app_list, ArrayList<String> appCheckedList) {
        this.context = context;
        resourceId = item_list_id;
        this.app_list = app_list;
        this.appCheckedList = appCheckedList;
        inflater = LayoutInflater.from(context);
        initData();
    }

    /**
     * Every listed app is set false first and the checked list is applied second, so it wins:
     * app_list [a, b] with checked [b] gives a=false, b=true. A checked package not in app_list
     * still gets an entry.
     */
    private void initData() {
        for (int i = 0; i < app_list.size(); i++) {
            mapIschecked.put(app_list.get(i).packageName, false);
        }

        // 再处理那些已经选中的项
        if (appCheckedList != null) {
            for (int i = 0; i < appCheckedList.size(); i++) {
                mapIschecked.put(appCheckedList.get(i), true);
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        if (app_list.get(position).inBlackList)
            return false;
        else
            return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return app_list.size();
    }

    @Override
    public Object getItem(int position) {
        return app_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its holder in the tag, so findViewById runs once per inflated view.
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_app, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) view.findViewById(R.id.app_icon);
            holder.tv = (TextView) view.findViewById(R.id.app_name);
            holder.cb = (CheckBox) view.findViewById(R.id.app_checkBox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.iv.setImageDrawable(app_list.get(position).appIcon);
        holder.tv.setText(app_list.get(position).appName);
        // Unboxing needs an entry for this package, which initData put in for every app in
        // app_list at construction.
        holder.cb.setChecked(mapIschecked.get(app_list.get(position).packageName));

        // Both branches set text, enabled and checked state because a recycled view still carries
        // the previous row's values.
        if (app_list.get(position).inBlackList) {
            holder.tv.setText(app_list.get(position).appName + "            " +context.getString(R.string.onlyPremium));
            holder.cb.setEnabled(false);
            holder.cb.setChecked(false);
        }
        if (!app_list.get(position).inBlackList) {
            holder.tv.setText(app_list.get(position).appName);
            holder.cb.setEnabled(true);
            holder.cb.setChecked(mapIschecked.get(app_list.get(position).packageName));
        }

        return view;
    }

    public static class ViewHolder {
        public ImageView iv;
        public TextView tv;
        public CheckBox cb;
    }

    /**
     * Returns the live map, so changes made through it show on the next getView.
     */
    public static HashMap<String, Boolean> getMapIschecked() {
        return mapIschecked;
    }

}
