/*
 * Shows the installed app version and compares it with the latest version reported by the server.
 * onCreateView binds the views, builds a version query from the stored url and port, registers
 * this fragment as the WebConnectTask's callback, then fills in the installed version. onResult
 * parses the JSON reply, shows the latest version and shows the update button only when that
 * version is numerically newer. The update button opens the address in the market_url string
 * resource.
 */
package com.ralnoro.anymate.views.main.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.ResultCallback;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.DeviceUtils;
import com.ralnoro.anymate.utils.WebConnectTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class System_Info extends Fragment implements ResultCallback {
    @BindView(R.id.system_info) LinearLayout system_info;
    @BindView(R.id.now_version) TextView text_now_version;
    @BindView(R.id.new_version) TextView text_new_version;
    @BindView(R.id.btn_update) Button btn_update;

    View rootView;
    Singleton app;
    Unbinder unbinder;
    String nowVersion = null;
    String newVersion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app must be set here because onCreateView reads preferences through it.
        app = (Singleton) getActivity().getApplicationContext();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.system_info, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        try {
            String url  = app.getPreferenceString("url", "");

            // The query carries the version event key and os set to "A"; the same key is passed as
            // the task's last argument.
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>(2);
            queryParams.add(new BasicNameValuePair("event", DeviceUtils.getKeyVersion()));
            queryParams.add(new BasicNameValuePair("os", "A"));

            // connect to url
            WebConnectTask connectTask = new WebConnectTask(getActivity(), app.buildMainUrl(url, app.getPreferenceString("port", "")), app.encodeParams(queryParams), DeviceUtils.getKeyVersion());
            // Makes onResult receive the server reply; if building the request throws, a short
            // toast says the latest version could not be checked.
            connectTask.callback = this;
        }
        catch(final Exception e){
            app.showToastWithDuration(getActivity(), "최신버전을 확인하지 못하였습니다.", Toast.LENGTH_SHORT);
        }

        try{
            //현재 버전 가져오기
            nowVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {    }

        text_now_version.setText(nowVersion);
        // The latest-version label stays hidden until onResult has a value to show.
        text_new_version.setVisibility(View.GONE);
        btn_update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.market_url));
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
        });

        // Consumes every key; only a released back key acts, popping the back stack to return to
        // the screen below.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try{
                            if(getFragmentManager().getBackStackEntryCount() > 0) {
                                getFragmentManager().popBackStack();
                            }
                        }catch (Exception e){
                        }
                    }
                }
                return true;
            }
        });
        // Consuming every touch keeps taps from reaching the settings list underneath, since
        // Setting adds this fragment on top of itself instead of replacing it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            JSONObject json;
            try {
                json = new JSONObject(result);
                // getString throws if either key is missing, so such a reply ends in the failure
                // toast.
                String RESULT = json.getString("RESULT");
                String EVENT = json.getString("EVENT");


                newVersion = RESULT;
                text_new_version.setText(RESULT);

                // 버전은 자리별로 비교한다 (1.0.10 > 1.0.9)
                String[] a = nowVersion.split("\\.");
                String[] b = newVersion.split("\\.");
                int nowNum = 0;
                int newNum = 0;
                // Compares dot-separated parts from left to right until one differs, treating
                // missing parts as 0. E.g. now "1.0.9" and new "1.0.10" stop at i=2 with 9 vs 10,
                // so the button is shown, while "1.2" vs "1.2.0" stay equal and it is hidden. A
                // non-numeric part throws NumberFormatException and ends in the toast.
                for (int i = 0; i < Math.max(a.length, b.length) && nowNum == newNum; i++) {
                    nowNum = i < a.length ? Integer.parseInt(a[i]) : 0;
                    newNum = i < b.length ? Integer.parseInt(b[i]) : 0;
                }
                text_new_version.setVisibility(View.VISIBLE);
                if(newNum > nowNum){
                    btn_update.setVisibility(View.VISIBLE);
                }
                else{
                    btn_update.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                app.showToast(getActivity(), "최신버전을 확인하지 못하였습니다.");
            }
        }
        else {
            // A null result gets the same short failure toast as a request that could not be
            // built.
            app.showToastWithDuration(getActivity(), "최신버전을 확인하지 못하였습니다.",Toast.LENGTH_SHORT);
        }
    }
}
