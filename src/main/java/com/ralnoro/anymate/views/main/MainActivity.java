package com.ralnoro.anymate.views.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.StringUtils;
import com.ralnoro.anymate.views.main.setting.Setting;

public class MainActivity extends FragmentActivity {
    private static final int MENU_SETTING = Menu.FIRST;

    Singleton app;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (Singleton) getApplication();

        webView = findViewById(R.id.main_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        // 로그인 때 WebConnectTask 가 쿠키를 등록한 포털 페이지
        webView.loadUrl(app.getPreferenceString("url", "") + ":" + app.getPreferenceString("port", "") + "/m/main?mode=portal");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 푸시로 받은 URL 이 표시를 기다리면 (FirebaseMessagingService, PushMsg) 그 URL 을 보여주고 표시를 지운다
        if (app.getPreferenceBoolean("showPushURL", false)) {
            app.putPreferenceBoolean("showPushURL", false);
            if (!StringUtils.isEmpty(app.getPushUrl())) {
                webView.loadUrl(app.getPushUrl());
                app.setPushUrl("");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.setting);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTING) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new Setting())
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
