/*
 * Shows an array of strings as a list, one row per string, with the text placed in the item_news
 * view.
 */
package cn.callebex.n2ping.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.callebex.n2ping.R;

public class NewsArticalAdapter extends BaseAdapter {
    Context context;
    String[] artical;
    String[] artical_url;

    public NewsArticalAdapter(Context context, String[] artical) {
        this.context = context;
        this.artical = artical;
    }

    @Override
    public int getCount() {
        // The array must be non-null; its length is the row count.
        return artical.length;
    }

    @Override
    public Object getItem(int position) {
        return artical[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_news, null);
        TextView textView = (TextView) view.findViewById(R.id.item_news);
        textView.setText(artical[position]);
        return view;
    }
}
