/*
 * A WebView opened at PRE_H5 plus "help" with JavaScript enabled; @SuppressLint silences lint's
 * warning about turning JavaScript on.
 */
package cn.callebex.n2ping.UI.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;

/**
 * 帮助界面: the H5 help pages (PRE_H5 "help"); their links open in the same view.
 */
public class HelpActivity extends BaseActivity {

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        webView = (WebView) findViewById(R.id.help_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(BaseString.PRE_H5 + "help");
    }

    @Override
    public void onBackPressed() {
        // Back walks the history inside the view first, so a reader deep in the help pages goes
        // back page by page before the screen closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
