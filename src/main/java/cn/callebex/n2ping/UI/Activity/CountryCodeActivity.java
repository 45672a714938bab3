/*
 * Loads every region entry through PhoneCodeTool and lists each entry's total text. A tap
 * broadcasts the chosen entry and closes the screen. The broadcast goes through
 * LocalBroadcastManager, so only receivers registered that way in this process get the pick.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.PhoneCodeTool;
import cn.callebex.n2ping.UI.View.DistrictModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the calling codes of res/raw region_code*; a pick sends "cn.callebex.n2ping.select.area"
 * (extras code = digits, name) to the phone screens and closes the list.
 */
public class CountryCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Starts as an empty list, so a failed load still shows an empty list instead of crashing.
     */
    List<DistrictModel> districts = new ArrayList<DistrictModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);
        try {
            districts = PhoneCodeTool.loadAll(this);
        } catch (IOException e) {
            // After an IOException, districts keeps its empty default.
            LogTool.logException("CountryCode", e);
        }
        // lines is built in the same order as districts, so a row's position is also the index of
        // its model.
        List<String> lines = new ArrayList<String>();
        for (DistrictModel district : districts) {
            lines.add(district.getTotal());
        }
        ListView listView = (ListView) findViewById(R.id.lv_country_code);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_country_code, lines));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes districts directly because the adapter holds one line per model, in
        // order.
        DistrictModel district = districts.get(position);
        Intent intent = new Intent("cn.callebex.n2ping.select.area");
        intent.putExtra("code", district.getCode());
        intent.putExtra("name", district.getName());
        // The broadcast is sent before finish, so the chosen code reaches the listening screen as
        // the picker closes.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
    }
}
