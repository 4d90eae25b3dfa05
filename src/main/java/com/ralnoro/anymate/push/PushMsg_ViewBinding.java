/*
 * ButterKnife binding for PushMsg: ButterKnife.bind locates this class by the target's class name.
 * Its constructor finds each view by id, assigns the fields and routes clicks and touches on the
 * confirm and cancel views to clickButton and touchButton. unbind reverses this and may be called
 * only once.
 */
package com.ralnoro.anymate.push;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralnoro.anymate.R;

public class PushMsg_ViewBinding implements Unbinder {
    private PushMsg target;

    private View confirmView;
    private View cancelView;

    @UiThread
    public PushMsg_ViewBinding(PushMsg target) {
        // Binding against the window's decor view searches the whole activity layout, so
        // setContentView must come before bind, as PushMsg does.
        this(target, target.getWindow().getDecorView());
    }

    @SuppressLint("ClickableViewAccessibility")
    @UiThread
    public PushMsg_ViewBinding(PushMsg target, View source) {
        this.target = target;

        // findRequiredView throws when the id is absent, naming the field in its message, so a
        // layout without these views fails at bind time.
        target.push_comp_name = Utils.findRequiredViewAsType(source, R.id.push_comp_name, "field 'push_comp_name'", TextView.class);
        target.push_msg_date = Utils.findRequiredViewAsType(source, R.id.push_msg_date, "field 'push_msg_date'", TextView.class);
        target.push_msg_text = Utils.findRequiredViewAsType(source, R.id.push_msg_text, "field 'push_msg_text'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.confirm, "field 'confirm', method 'clickButton', and method 'touchButton'");
        target.confirm = Utils.castView(view, R.id.confirm, "field 'confirm'", TextView.class);

        confirmView = view;
        // Clicks pass through ButterKnife's debouncing listener, which ignores rapid repeat
        // clicks, before reaching clickButton.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickButton(v);
            }
        });

        // The touch result is returned unchanged; touchButton returns false, so the click listener
        // still receives the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return target.touchButton(v, event);
            }
        });

        view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel', method 'clickButton', and method 'touchButton'");
        target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", TextView.class);

        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickButton(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return target.touchButton(v, event);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PushMsg target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.push_comp_name = null;
        target.push_msg_date = null;
        target.push_msg_text = null;
        target.confirm = null;
        target.cancel = null;

        // Listeners are removed so the views no longer hold references to this binding and its
        // target.
        confirmView.setOnClickListener(null);
        confirmView.setOnTouchListener(null);
        confirmView = null;
        cancelView.setOnClickListener(null);
        cancelView.setOnTouchListener(null);
        cancelView = null;
    }
}
