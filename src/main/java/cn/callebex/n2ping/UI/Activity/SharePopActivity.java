/*
 * Shows BaseInfo.share_tips with two buttons. Share sends share_text and share_domain to the
 * system chooser, and details opens share_tips_url in BrowserActivity. The details button is
 * hidden when that URL is null or empty, so it cannot open a blank page.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;

/**
 * 分享: the share tip (BaseInfo.share_tips) with a share button and a link to the tip's page
 * (share_tips_url). showShare() hands the share text and link to the system share sheet.
 */
public class SharePopActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pop);
        ((TextView) findViewById(R.id.tv_share_tips)).setText(BaseInfo.share_tips);
        Button details = (Button) findViewById(R.id.bt_share_details);
        details.setVisibility(BaseInfo.share_tips_url == null || BaseInfo.share_tips_url.isEmpty() ? View.GONE : View.VISIBLE);
        details.setOnClickListener(this);
        findViewById(R.id.bt_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_share:
                showShare();
                break;
            case R.id.bt_share_details:
                Intent browser_intent = new Intent(this, BrowserActivity.class);
                browser_intent.putExtra("url", BaseInfo.share_tips_url);
                startActivity(browser_intent);
                break;
        }
    }

    /**
     * Static and started through BaseInfo.app_ctx rather than this screen, so it can be called
     * without an open activity. FLAG_ACTIVITY_NEW_TASK is needed because that context may not be
     * an activity.
     */
    public static void showShare() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Text and domain are joined by a newline. A null field is printed as the word null, e.g.
        // a missing share_text gives "null" on the first line.
        send.putExtra(Intent.EXTRA_TEXT, BaseInfo.share_text + "\n" + BaseInfo.share_domain);
        // A null title leaves the chooser with the system's default title.
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseInfo.app_ctx.startActivity(chooser);
    }
}
