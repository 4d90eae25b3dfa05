/*
 * These tests cover three kinds of debug logging. The app can store numbered log entries in the
 * "Anymate" shared preferences and later sweep out entries older than seven days. DebugLog's
 * static level methods write to the platform log under the tag "test", but only while
 * Singleton.beaconLogEnabled is true. DebugLog can also append lines to text files on external
 * storage. One test turns the static flag off, so the method run after each test turns it back on.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    /**
     * Both fields point at the running Robolectric application. The preferences are the same
     * "Anymate" file the app writes, so the assertions read exactly what the app stored.
     */
    private final Singleton app = (Singleton) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Anymate", Context.MODE_PRIVATE);

    @After
    public void restore() {
        // The flag is static and can outlive a single test, so leaving it false would silence
        // logging in whatever test runs next.
        Singleton.beaconLogEnabled = true;
    }

    /**
     * Returns today's date shifted by the given number of days, formatted as yyyyMMdd, which
     * matches the prefix of a stored entry. For example, day(-8) gives the date eight days back.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(c.getTime());
    }

    @Test
    public void writeDebugLogNumbersEntriesOnlyWhileBeaconOn() {
        // The "beacon" preference is not set yet, so nothing is written and no Debug0 key appears.
        app.writeDebugLog("off");
        assertFalse(prefs.contains("Debug0"));
        app.putPreferenceBoolean("beacon", true);
        app.writeDebugLog("first");
        app.writeDebugLog("second");
        // DebugCount holds the index of the newest entry. Two writes create Debug0 and Debug1,
        // which leaves the counter at 1.
        assertEquals(1, prefs.getInt("DebugCount", -1));
        // The pattern fixes an entry's layout: date and time, a bracketed caller, "# " plus the
        // message, and then the BeaconService running state. That state is false here because no
        // service is started.
        assertTrue(prefs.getString("Debug0", "").matches(day(0) + " \\d\\d:\\d\\d:\\d\\d - \\[\\(.*\\)\\]: # first - \\[BeaconService 동작 : false\\]"));
        assertTrue(prefs.getString("Debug1", "").contains("# second"));
    }

    @Test
    public void deleteOldLogsDropsEntriesOlderThanSevenDays() {
        // Debug1 is missing (skipped); Debug3 is recent, so the sweep stops there and Debug4 stays.
        prefs.edit().putInt("DebugCount", 4).putString("Debug0", day(-8) + " 09:00:00 - a")
                .putString("Debug2", day(-30) + " 09:00:00 - b").putString("Debug3", day(-6) + " 09:00:00 - c")
                .putString("Debug4", day(-9) + " 09:00:00 - d").commit();
        // Debug0 (8 days old) and Debug2 (30 days old) are removed. Debug3, at 6 days old, ends
        // the sweep before Debug4 is reached.
        app.deleteOldLogs();
        // Collects every remaining entry key in sorted order, leaving out the DebugCount counter.
        assertEquals("[Debug3, Debug4]", prefs.getAll().keySet().stream().filter(k -> k.startsWith("Debug") && !k.equals("DebugCount")).sorted().toList().toString());

        // All old: removes them all and ends after the last number.
        prefs.edit().putString("Debug3", day(-10) + " 09:00:00 - c").commit();
        // Debug3 is now 10 days old, so this pass removes both Debug3 and Debug4.
        app.deleteOldLogs();
        assertFalse(prefs.contains("Debug3") || prefs.contains("Debug4"));
        // Deleting entries neither renumbers them nor resets the counter.
        assertEquals(4, prefs.getInt("DebugCount", -1));
    }

    @Test
    public void levelsLogUnderTagTestOnlyWhileEnabled_writeLogFileAppends() throws Exception {
        DebugLog.debug("d");
        DebugLog.verbose("v");
        DebugLog.info("i");
        DebugLog.warn("w");
        DebugLog.logWtf("a");
        DebugLog.logError("e", new RuntimeException("boom"));
        DebugLog.logThrowable(new RuntimeException("t"));
        DebugLog.logWtfThrowable(new RuntimeException("x"));
        // Each of the eight calls above must produce exactly one log line under "test", in call
        // order. logError and logThrowable log at ERROR, while logWtf and logWtfThrowable log at
        // ASSERT.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("test");
        int[] types = {Log.DEBUG, Log.VERBOSE, Log.INFO, Log.WARN, Log.ASSERT, Log.ERROR, Log.ERROR, Log.ASSERT};
        assertEquals(types.length, logs.size());
        for (int i = 0; i < types.length; i++) assertEquals(types[i], logs.get(i).type);
        // A debug line is prefixed with [Class(line)_method()]: before its text. The pattern also
        // accepts a negative line number.
        assertTrue(logs.get(0).msg.matches("\\[[\\w$]+\\(-?\\d+\\)_\\w+\\(\\)\\]: d"));
        // A wtf line starts with a timestamp in the form yyyy/MM/dd HH:mm:ss, inside parentheses
        // within the brackets.
        assertTrue(logs.get(4).msg.matches("\\[\\(\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\).*\\]: a"));
        // logError puts the message first, then a newline, then a bracketed block that includes
        // the exception's text.
        assertTrue(logs.get(5).msg.startsWith("e\n[") && logs.get(5).msg.contains("RuntimeException: boom"));
        Singleton.beaconLogEnabled = false;
        DebugLog.debug("hidden");
        DebugLog.logThrowable(new RuntimeException());
        // With the flag off, neither the plain call nor the throwable call adds anything, so the
        // count stays at eight.
        assertEquals(types.length, ShadowLog.getLogsForTag("test").size());

        // The second argument chooses the file: "log" writes to .log/Log_test.txt and "error"
        // writes to .Error/ERROR_test.txt. Each call appends one line, and the lines keep their
        // order.
        DebugLog.writeLogFile("one", "log");
        DebugLog.writeLogFile("two", "log");
        DebugLog.writeLogFile("bad", "error");
        String base = Environment.getExternalStorageDirectory() + "/Android/data/com.ralnoro.anymate/";
        assertEquals(List.of("one", "two"), Files.readAllLines(new File(base + ".log/Log_test.txt").toPath()));
        assertEquals(List.of("bad"), Files.readAllLines(new File(base + ".Error/ERROR_test.txt").toPath()));
    }
}
