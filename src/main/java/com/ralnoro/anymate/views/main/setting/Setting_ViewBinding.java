/*
 * Binds the settings screen's background layout and list view into the fragment's fields when the
 * fragment calls ButterKnife.bind, and clears them on unbind; a missing view id throws during
 * binding.
 */
package com.ralnoro.anymate.views.main.setting;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class Setting_ViewBinding implements Unbinder {
  private Setting target;

  @UiThread
  public Setting_ViewBinding(Setting target, View source) {
    this.target = target;

    target.setting_bg = Utils.findRequiredViewAsType(source, R.id.setting_bg, "field 'setting_bg'", LinearLayout.class);
    target.setting_listview = Utils.findRequiredViewAsType(source, R.id.setting_listview, "field 'setting_listview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Setting target = this.target;
    // Calling unbind twice throws, so each bind must be matched by exactly one unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.setting_bg = null;
    target.setting_listview = null;
  }
}
