package com.ralnoro.anymate.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class GeolocationPermissionsPrompt extends LinearLayout {
    LinearLayout mInner;
    TextView mMessage;
    Button mShareButton;
    Button mDontShareButton;
    CheckBox mRemember;

    public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }
}
