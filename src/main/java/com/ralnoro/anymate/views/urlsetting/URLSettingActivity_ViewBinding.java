/*
 * Connects URLSettingActivity's view fields to the views with matching IDs, and makes the port
 * field's editor actions call the activity's onEditorAction(int). unbind reverses this and can run
 * only once.
 */
package com.ralnoro.anymate.views.urlsetting;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class URLSettingActivity_ViewBinding implements Unbinder {
  private URLSettingActivity target;

  private View inputPortView;

  @UiThread
  public URLSettingActivity_ViewBinding(URLSettingActivity target) {
    // The one-argument form searches the activity's whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public URLSettingActivity_ViewBinding(final URLSettingActivity target, View source) {
    this.target = target;

    View view;
    target.inputUrl = Utils.findRequiredViewAsType(source, R.id.input_url, "field 'inputUrl'", EditText.class);
    // Kept in inputPortView so unbind can remove the listener from this same view after the
    // target's field is cleared.
    view = Utils.findRequiredView(source, R.id.input_port, "field 'inputPort' and method 'onEditorAction'");
    target.inputPort = Utils.castView(view, R.id.input_port, "field 'inputPort'", EditText.class);
    inputPortView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onEditorAction(actionId);
      }
    });
    target.urlConfirm = Utils.findRequiredViewAsType(source, R.id.url_confirm, "field 'urlConfirm'", Button.class);
    target.urlCancel = Utils.findRequiredViewAsType(source, R.id.url_cancel, "field 'urlCancel'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    URLSettingActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared and the port listener removed, so the bound views and the activity no
    // longer point at each other.
    target.inputUrl = null;
    target.inputPort = null;
    target.urlConfirm = null;
    target.urlCancel = null;

    ((TextView) inputPortView).setOnEditorActionListener(null);
    inputPortView = null;
  }
}
