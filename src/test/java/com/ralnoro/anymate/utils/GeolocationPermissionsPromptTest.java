/*
 * Inflates the geolocation prompt layout and checks that the prompt's view fields are bound to the
 * views that the layout declares.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.*;

import android.view.LayoutInflater;

import com.ralnoro.anymate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPermissionsPromptTest {

    @Test
    public void inflatedPromptHasItsViewsBound() {
        // Inflating with no parent must return the prompt itself as the root view, so the cast
        // only works if the layout's root is this class.
        GeolocationPermissionsPrompt prompt = (GeolocationPermissionsPrompt) LayoutInflater
                .from(RuntimeEnvironment.getApplication()).inflate(R.layout.geolocation_permissions_prompt, null);
        // assertSame proves that each field holds the very view found by its id, so the binding
        // happens during inflation with no further calls.
        assertSame(prompt.findViewById(R.id.inner), prompt.mInner);
        assertSame(prompt.findViewById(R.id.message), prompt.mMessage);
        assertSame(prompt.findViewById(R.id.share_button), prompt.mShareButton);
        assertSame(prompt.findViewById(R.id.dont_share_button), prompt.mDontShareButton);
        assertSame(prompt.findViewById(R.id.remember), prompt.mRemember);
        // If both the field and the found view were null, the assertSame above would still pass;
        // this check rules that case out.
        assertNotNull(prompt.mRemember);
    }
}
