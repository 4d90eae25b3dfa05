/*
 * Binds five views of a GeolocationPermissionsPrompt into its fields by resource id, and clears
 * them again on unbind.
 */
package com.ralnoro.anymate.utils;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class GeolocationPermissionsPrompt_ViewBinding implements Unbinder {
    private GeolocationPermissionsPrompt target;


    @UiThread
    public GeolocationPermissionsPrompt_ViewBinding(GeolocationPermissionsPrompt target) {
        // With one argument, the target itself is the root that is searched for the views.
        this(target, target);
    }

    @UiThread
    public GeolocationPermissionsPrompt_ViewBinding(GeolocationPermissionsPrompt target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException naming the field when an id is
        // missing from source or its view has the wrong type, so the layout must contain all five.
        target.mInner = Utils.findRequiredViewAsType(source, R.id.inner, "field 'mInner'", LinearLayout.class);
        target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
        target.mShareButton = Utils.findRequiredViewAsType(source, R.id.share_button, "field 'mShareButton'", Button.class);
        target.mDontShareButton = Utils.findRequiredViewAsType(source, R.id.dont_share_button, "field 'mDontShareButton'", Button.class);
        target.mRemember = Utils.findRequiredViewAsType(source, R.id.remember, "field 'mRemember'", CheckBox.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        GeolocationPermissionsPrompt target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes a second unbind throw instead of silently nulling the fields
        // twice.
        this.target = null;

        // The views are released so the target no longer holds them after unbinding.
        target.mInner = null;
        target.mMessage = null;
        target.mShareButton = null;
        target.mDontShareButton = null;
        target.mRemember = null;
    }
}
