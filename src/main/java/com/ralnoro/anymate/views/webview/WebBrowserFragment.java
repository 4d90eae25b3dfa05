package com.ralnoro.anymate.views.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.StringUtils;

public class WebBrowserFragment extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);

        webView = findViewById(R.id.web_browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        showPushUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        showPushUrl(intent);
    }

    // 푸시 메세지의 URL 을 보여준다 (FirebaseMessagingService 가 "push_msg_url" 로 넘긴다)
    private void showPushUrl(Intent intent) {
        String url = intent.getStringExtra("push_msg_url");
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
