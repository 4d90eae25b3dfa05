/*
 * Wires one inflated settings row to the adapter. It looks up the row's container, title and icon
 * views, stores them in the adapter's fields and routes taps on the container to settingListClick;
 * unbind reverses this. Because the adapter binds every row it renders, these fields end up
 * pointing at the most recently bound row.
 */
package com.ralnoro.anymate.views.main.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class Setting$SettingListView$ListViewAdapter_ViewBinding implements Unbinder {
  private Setting.SettingListView.ListViewAdapter target;

  private View clickView;

  @UiThread
  public Setting$SettingListView$ListViewAdapter_ViewBinding(final Setting.SettingListView.ListViewAdapter target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the id, so a row layout without setting_item
    // fails at bind time.
    view = Utils.findRequiredView(source, R.id.setting_item, "field 'linearLayout' and method 'settingListClick'");
    target.linearLayout = Utils.castView(view, R.id.setting_item, "field 'linearLayout'", LinearLayout.class);
    clickView = view;
    // The debouncing listener ignores a further tap until the main thread has handled the first,
    // before settingListClick applies its own one-second check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.settingListClick(p0);
      }
    });
    target.buttonTitle = Utils.findRequiredViewAsType(source, R.id.setting_text, "field 'buttonTitle'", TextView.class);
    target.imgView = Utils.findRequiredViewAsType(source, R.id.setting_img, "field 'imgView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Setting.SettingListView.ListViewAdapter target = this.target;
    // A second unbind call fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linearLayout = null;
    target.buttonTitle = null;
    target.imgView = null;

    clickView.setOnClickListener(null);
    clickView = null;
  }
}
