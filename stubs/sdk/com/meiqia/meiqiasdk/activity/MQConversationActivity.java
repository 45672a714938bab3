// Stand-in for com.meiqia.meiqiasdk.activity.MQConversationActivity (Meiqia customer-service SDK, not
// served by Maven Central). The vendor's chat service can't be reached here, so this plain screen of
// its own only says so; back closes it.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MQConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Customer service");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setText("Customer service chat (Meiqia stand-in): the chat service is not available on this machine.");
        setContentView(text);
    }
}
