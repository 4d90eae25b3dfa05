/*
 * Settings screen fragment: onCreateView binds the layout, wraps the list view in a
 * SettingListView whose adapter renders one row per SettingItem, and fills it with the version,
 * push-test and logout entries. Each row carries its item's tag, and a tap goes through
 * settingListClick, which switches on that tag to open System_Info, confirm and start a push test,
 * confirm logout, or mail the stored debug logs. The fragment, the list wrapper and the adapter
 * share lastClickTime and sharedAdapter, and app must be set in onCreate before onCreateView reads
 * preferences through it.
 */
package com.ralnoro.anymate.views.main.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.ResultCallback;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.StringUtils;
import com.ralnoro.anymate.views.login.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Setting extends Fragment implements ResultCallback {
    /**
     * Tags are stored on each row view and matched in settingListClick, so a row does something
     * only if its tag equals one of these strings.
     */
    private static final String TAG_VERSION = "1";
    private static final String TAG_ALARM_TEST = "2";
    private static final String TAG_RESERVED_3 = "3";
    private static final String TAG_LOGOUT = "4";
    private static final String TAG_RESERVED_5 = "5";
    private static final String TAG_LOG_SEND = "6";

    View rootView;
    Singleton app;
    private Unbinder unbinder;

    @BindView(R.id.setting_listview) ListView setting_listview;
    @BindView(R.id.setting_bg) LinearLayout setting_bg;
    private SettingListView settingListView = null;
    Toolbar toolbar;
    /**
     * SystemClock.elapsedRealtime of the last accepted row tap, shared by every row for
     * debouncing.
     */
    long lastClickTime = 0;
    /**
     * Assigned by SettingListView's constructor; notifyDataChanged refreshes the list through it.
     */
    SettingListView.ListViewAdapter sharedAdapter = null;
    /**
     * One row's data: the title text, the icon bitmap and the tag that selects its action.
     */
    private  class SettingItem{
        private String title;
        private Bitmap icon;
        private String tag;
    }

    // SettingListView Class
    public class SettingListView{
        ListView listView = null;
        /**
         * Backing list for the adapter: ListView position i shows items.get(i), and getCount
         * returns its size.
         */
        ArrayList<SettingItem> items = new ArrayList<SettingItem>();
        public SettingListView(Context context, ListView listView){
            this.listView = listView;
            // Installing the adapter also stores it in the outer sharedAdapter, so the adapter
            // exists as soon as the wrapper does.
            this.listView.setAdapter(sharedAdapter = new ListViewAdapter(context));
        }

        /**
         * Adding or removing items does not redraw the list; once it is showing, call
         * notifyDataChanged after changes.
         */
        public void addItem(SettingItem si){
            items.add(si);
        }

        public ListView getListView(){
            return this.listView;
        }

        public void removeItem(int spot){
            this.items.remove(spot);
        }

        public boolean requestListFocus(){
            return this.listView.requestFocus();
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
            this.listView.setOnItemClickListener(listener);
        }

        public void notifyDataChanged(){
            try{
                BaseAdapter ba = sharedAdapter;
                if(ba != null) {
                    ba.notifyDataSetChanged();
                }
            }catch(final Exception e){}
        }

        /**
         * Adapter over items that inflates setting_listitem rows. It binds each row into its own
         * linearLayout, buttonTitle and imgView fields, so those fields refer to the last bound
         * row and are reliable only inside getView. getItem and getItemId return null and 0, so
         * row data is read from items directly.
         */
        class ListViewAdapter extends BaseAdapter{
            @BindView(R.id.setting_item) LinearLayout linearLayout;
            @BindView(R.id.setting_text) TextView buttonTitle;
            @BindView(R.id.setting_img) ImageView imgView;
            private LayoutInflater inflater = null;
            private List<WeakReference<View>> viewRefs = new ArrayList<>();
            public ListViewAdapter(Context context){
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent)
            {
                View view;

                // Reuses a recycled row when the ListView offers one and inflates only when
                // convertView is null.
                if(convertView == null)
                {
                    view = inflater.inflate(R.layout.setting_listitem, null);
                }
                else
                {
                    view = convertView;
                }

                // Binding also attaches the row's click handler, which routes taps on setting_item
                // to settingListClick.
                ButterKnife.bind(this, view);

                // Rows take the full width and the height of their content; a minimum height of 0
                // lets a row shrink to that content.
                AbsListView.LayoutParams rp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                linearLayout.setMinimumHeight(0);
                linearLayout.setLayoutParams(rp);
                // settingListClick reads this tag to choose the action, so it is set on every
                // bind, including recycled rows.
                linearLayout.setTag(items.get(index).tag);

                viewRefs.add(new WeakReference<View>(this.imgView));

                buttonTitle.setText(items.get(index).title);
                imgView.setImageBitmap(items.get(index).icon);

                return view;
            }

            @OnClick(R.id.setting_item)
            public void settingListClick(View view) {
                //중복방지
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                // Taps less than 1000 ms after the last accepted one are dropped: with
                // lastClickTime 5000, a tap at 5600 is ignored, while one at 6200 is taken and
                // becomes the new reference.
                lastClickTime = SystemClock.elapsedRealtime();

                // The tag is compared with the TAG_ constants; a tag with no matching case does
                // nothing.
                String tag = view.getTag().toString();
                switch(tag){
                    case TAG_VERSION:
                        try{
                            System_Info systeminfo = new System_Info();
                            // Adds System_Info on top of this fragment inside fragment_container,
                            // with fades, and pushes the transaction onto the back stack so the
                            // back key returns to the list. A NullPointerException here is
                            // swallowed.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.fade_in,R.anim.fade_out,R.anim.fade_in,R.anim.fade_out)
                                    .add(R.id.fragment_container, systeminfo)
                                    .addToBackStack(null)
                                    .commit();
                        }catch (NullPointerException e){
                        }

                        break;
                    case TAG_ALARM_TEST :

                        // The settings are read when the row is tapped, and these captured values
                        // go to the push test even if preferences change while the dialog is open.
                        final String url  = app.getPreferenceString("url", "");
                        final String port = app.getPreferenceString("port", "");
                        final String deviceId = app.getPreferenceString("dvcid","");

                        AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.Push_test_1))
                                .setMessage(getResources().getString(R.string.Push_test_2))
                                .setPositiveButton(getResources().getString(R.string.confirm), new PushTestListener(this, url, port, deviceId))
                                .setNegativeButton(getResources().getString(R.string.cancel), null);
                        dialog1.show();
                        break;
                    case TAG_LOGOUT:
                        // Not cancelable, so the dialog closes only through its two buttons.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle("로그아웃")
                                .setMessage("로그아웃 하시겠습니까?")
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sets the application's active flag, opens LoginActivity
                                        // and finishes the hosting activity. The transition
                                        // override comes after startActivity and finish so that it
                                        // applies to this switch.
                                        app.setActive(true);
                                        Intent logOutIntent = new Intent(getActivity(), LoginActivity.class);
                                        getActivity().startActivity(logOutIntent);
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null);
                        dialog.show();
                        break;
                    case TAG_LOG_SEND:
                        StringBuilder logBuilder = new StringBuilder();

                        // Collects Debug0, Debug1, and so on until a key is missing at an index at
                        // or past DebugCount; missing keys below that count are skipped. E.g. with
                        // DebugCount 3 and only Debug0 and Debug2 stored, i=1 is skipped, i=2 is
                        // appended, and i=3 stops the loop. With the default -1, the loop stops at
                        // the first missing key.
                        int iDebugCount = app.getLogInt("DebugCount", -1);
                        logBuilder.append("Log Start");
                        logBuilder.append("\n----------\n");
                        for(int i=0;;i++){
                            String sTemp = "Debug" + Integer.toString(i);
                            if(app.hasPreference(sTemp)){
                                String sLog = app.getPreferenceString("Debug" + i, "\n");
                                logBuilder.append(sLog);
                                logBuilder.append("\n----------\n");
                                continue;
                            }
                            else{
                                if(i >= iDebugCount){
                                    break;
                                }
                            }
                        }
                        logBuilder.append("Log End");

                        // Plain-text send intent to the support mailbox; the stored user_id is
                        // appended to the subject when it is non-empty.
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        mailIntent.setType("text/plain");
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, app.getPreferenceString("user_id", "").length() > 0 ? ("Anymate Beacon Log " + app.getPreferenceString("user_id", "")) : ("Anymate Beacon Log"));
                        mailIntent.putExtra(Intent.EXTRA_TEXT, logBuilder.toString());

                        try {
                            // The chooser lets the user pick any app that handles the send; if
                            // starting it throws, the exception text is shown as a toast.
                            startActivity(Intent.createChooser(mailIntent, "Send mail..."));
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Builds the rows in display order: version info, push test, then logout. Each icon is decoded
     * from a drawable resource here, and each tag ties the row to its case in settingListClick.
     */
    private void addMenuItems()
    {
        SettingItem settingitem;
        SettingItem settingitem2;
        SettingItem settingitem3;
        SettingItem settingitem4;

        settingitem = new SettingItem();
        settingitem2 = new SettingItem();
        settingitem3 = new SettingItem();
        settingitem4 = new SettingItem();

        //앱정보
        settingitem.title = "버전 정보";
        settingitem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_version);
        settingitem.tag = TAG_VERSION;

        settingListView.addItem(settingitem);

        //테스트 알림
        settingitem2.title = "알림 테스트";
        settingitem2.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_alarm);
        settingitem2.tag = TAG_ALARM_TEST;

        settingListView.addItem(settingitem2);

        //로그아웃
        settingitem4.title = "로그아웃";
        settingitem4.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_logout);
        settingitem4.tag = TAG_LOGOUT;
        settingListView.addItem(settingitem4);
    }

    @Override
    public void onResult(String result) {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.layout_setting, container, false);
        LinearLayout setting_bg = rootView.findViewById(R.id.setting_bg);

        // Binding fills setting_listview and setting_bg, and the Unbinder is kept for
        // onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        ListView listView = rootView.findViewById(R.id.setting_listview);
        listView.setDividerHeight(1);
        // Creating the wrapper installs the adapter before addMenuItems adds rows at the end of
        // this method.
        settingListView = new SettingListView(getActivity(),listView);

        //타이틀 바 변경
        getActivity().setTitle("Anymate Mobile - " + app.getPreferenceString("comp_name", ""));
        //타이틀 바 변경 END

        rootView.requestFocus();
        setHasOptionsMenu(true);
        // Consumes every key event. When back is released, it pops the back stack if that has
        // entries and otherwise removes this fragment; exceptions are swallowed.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try{
                            if(getFragmentManager().getBackStackEntryCount() > 0) {
                                getFragmentManager().popBackStack();
                            }
                            else{

                                getFragmentManager().beginTransaction().remove(Setting.this).commit();
                            }
                        }catch (Exception e){
                        }
                    }
                }
                return true;
            }
        });

        addMenuItems();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads preferences through app; the Fragment
        // lifecycle calls onCreate first.
        app = (Singleton) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the activity or other fragments so that only this screen's toolbar
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.toolbar_setting_icon_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops every back stack entry. popBackStack is asynchronous, so the count stays fixed
        // during the loop and one pop is queued per entry. True is returned for every item,
        // marking each as handled.
        if(item.getItemId() == R.id.setting_home_btn){
            FragmentManager fmgr = getActivity().getSupportFragmentManager();
            for(int i = 0; i < fmgr.getBackStackEntryCount(); i++){
                fmgr.popBackStack();
            }
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding clears the fields set by Setting_ViewBinding; the check skips the call when no
        // binder was stored.
        if(!StringUtils.isEmpty(unbinder)) {
            unbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }
}
