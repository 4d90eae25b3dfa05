package app.text;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AllCapsTransformationMethodTest {

    private static AllCapsTransformationMethod in(Locale locale) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(locale);
        return new AllCapsTransformationMethod(app.createConfigurationContext(config));
    }

    @Test
    public void upperCasesByTheContextLocaleAndPassesNull() {
        assertEquals("TITLE", in(Locale.US).getTransformation(new SpannableString("title"), null).toString());
        assertEquals("TİTLE", in(new Locale("tr", "TR")).getTransformation("title", null));
        assertNull(in(Locale.US).getTransformation(null, null));
    }
}
