package com.ralnoro.anymate.views.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

/**
 * Binds LoginActivity's fields to views and routes the password field's editor actions to its
 * onEditorAction.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View inputPasswordView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.checkboxId = Utils.findRequiredViewAsType(source, R.id.checkbox_id, "field 'checkboxId'", CheckBox.class);
    target.checkboxPw = Utils.findRequiredViewAsType(source, R.id.checkbox_pw, "field 'checkboxPw'", CheckBox.class);
    target.inputId = Utils.findRequiredViewAsType(source, R.id.input_id, "field 'inputId'", EditText.class);
    view = Utils.findRequiredView(source, R.id.input_password, "field 'inputPassword' and method 'onEditorAction'");
    target.inputPassword = Utils.castView(view, R.id.input_password, "field 'inputPassword'", EditText.class);
    inputPasswordView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onEditorAction(actionId);
      }
    });
    target.loginBtn = Utils.findRequiredViewAsType(source, R.id.loginBtn, "field 'loginBtn'", Button.class);
    target.settingBtn = Utils.findRequiredViewAsType(source, R.id.login_settingBtn, "field 'settingBtn'", ImageButton.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkboxId = null;
    target.checkboxPw = null;
    target.inputId = null;
    target.inputPassword = null;
    target.loginBtn = null;
    target.settingBtn = null;

    ((TextView) inputPasswordView).setOnEditorActionListener(null);
    inputPasswordView = null;
  }
}
