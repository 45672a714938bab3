/*
 * Loads the URL from the intent with JavaScript on. The plain WebViewClient keeps followed links
 * inside this view instead of handing them to an outside browser.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;

/** In-app browser: shows the page given in the "url" extra. */
public class BrowserActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = (WebView) findViewById(R.id.wv_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the screen only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
