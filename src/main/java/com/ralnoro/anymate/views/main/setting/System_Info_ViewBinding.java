/*
 * Attaches the update button, the two version labels and the info container from the system info
 * layout to the fragment's fields, failing at bind time if any id is missing, and sets them to
 * null again on unbind. The fragment binds in onCreateView and unbinds in onDestroyView, so the
 * fields are set only between those two calls.
 */
package com.ralnoro.anymate.views.main.setting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class System_Info_ViewBinding implements Unbinder {
  private System_Info target;

  @UiThread
  public System_Info_ViewBinding(System_Info target, View source) {
    this.target = target;

    target.btn_update = Utils.findRequiredViewAsType(source, R.id.btn_update, "field 'btn_update'", Button.class);
    target.text_now_version = Utils.findRequiredViewAsType(source, R.id.now_version, "field 'text_now_version'", TextView.class);
    target.text_new_version = Utils.findRequiredViewAsType(source, R.id.new_version, "field 'text_new_version'", TextView.class);
    target.system_info = Utils.findRequiredViewAsType(source, R.id.system_info, "field 'system_info'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    System_Info target = this.target;
    // A repeated unbind throws rather than clearing the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_update = null;
    target.text_now_version = null;
    target.text_new_version = null;
    target.system_info = null;
  }
}
