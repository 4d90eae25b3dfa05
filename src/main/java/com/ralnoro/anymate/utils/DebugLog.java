/*
 * Writes tagged Android log lines and appends text to log files on external storage. Every Logcat
 * method is gated by the static Singleton.beaconLogEnabled flag. Each one prefixes the message
 * with the calling class's simple name, line and method, taken from a fixed depth of the current
 * thread's stack. The WTF variants also prepend a local timestamp, and throwables are turned into
 * their full printed stack trace before logging. writeLogFile ignores the flag and appends one
 * line per call to a file chosen by its type argument.
 */
package com.ralnoro.anymate.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog {

    // Tag used for logs
    private static final String logTag = "test";

    /**
     * Debug level log
     */
    public static void debug(String message) {
        if (Singleton.beaconLogEnabled) {
            Log.d(logTag, formatCallerMessage(message));
        }
    }

    /**
     * Verbose level log
     */
    public static void verbose(String message) {
        if (Singleton.beaconLogEnabled) {
            Log.v(logTag, formatCallerMessage(message));
        }
    }

    /**
     * Info level log
     */
    public static void info(String message) {
        if (Singleton.beaconLogEnabled) {
            Log.i(logTag, formatCallerMessage(message));
        }
    }

    /**
     * WTF level log, with timestamp
     */
    public static void logWtf(String message) {
        if (Singleton.beaconLogEnabled) {
            Log.wtf(logTag, formatWithTimestamp(message));
        }
    }

    /**
     * Warn level log
     */
    public static void warn(String message) {
        if (Singleton.beaconLogEnabled) {
            Log.w(logTag, formatCallerMessage(message));
        }
    }

    /**
     * Index 4 below counts frames from the top of the stack, so it names the same position as in
     * formatCallerMessage; calling this method directly instead of through logWtf reports the
     * frame one level further up, the caller's caller.
     */
    public static String formatWithTimestamp(String message) {
        // Locale.KOREA only fixes the formatting symbols; the clock time is still in the device's
        // default time zone.
        final Locale viewerLocale = Locale.KOREA;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", viewerLocale);
        Date beaconLogTime =new Date();
        String beaconLogDate = dateTimeFormat.format(beaconLogTime);
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        String fullClassName = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        // Keeps only the part after the last dot, so "a.b.Foo" becomes "Foo" and "a.b.Foo$1"
        // becomes "Foo$1"; a name without a dot stays whole, since lastIndexOf returns -1 and the
        // substring starts at 0.
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
        final String m = "[" + "(" + beaconLogDate + ")" + className + "(" + lineNumber + ")_" + methodName + "()]: ";
        return m +message;
    }

    // Helper methods to get formatted messages
    private static String formatCallerMessage(String message) {
        // Get current stack information
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        // The frame taken above is only the real caller while each public method calls this helper
        // directly; adding another wrapper layer in between changes which frame gets reported.
        String fullClassName = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
        final String m = "[" + className + "(" + lineNumber + ")_" + methodName + "()]: ";
        return m + message;
    }

    /**
     * Error level log with a message and stack trace
     */
    public static void logError(String message, Throwable throwable) {
        if (Singleton.beaconLogEnabled) {
            String stackTrace = stackTraceToString(throwable);
            // The caller prefix is attached to the stack trace text, not to message, so the entry
            // reads: message, a newline, then the prefix and trace.
            Log.e(logTag, message + "\n" + formatCallerMessage(stackTrace));
        }
    }

    /**
     * Error level log with a stack trace
     */
    public static void logThrowable(Throwable throwable) {
        if (Singleton.beaconLogEnabled) {
            String stackTrace = stackTraceToString(throwable);
            Log.e(logTag, formatCallerMessage(stackTrace));
        }
    }
    /**
     * Builds the same timestamped prefix as formatWithTimestamp, followed by the printed trace;
     * reaching it through logWtfThrowable keeps the stack depth equal to the logWtf path.
     */
    private static String formatThrowable(Throwable throwable){
        final Locale viewerLocale = Locale.KOREA;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", viewerLocale);
        Date beaconLogTime =new Date();
        String beaconLogDate = dateTimeFormat.format(beaconLogTime);
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        String fullClassName = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
        final String m = "[" + "(" + beaconLogDate + ")" + className + "(" + lineNumber + ")_" + methodName + "()]: ";
        String stackTrace = stackTraceToString(throwable);
        return m +stackTrace;

    }

    private static String stackTraceToString(Throwable throwable) {
        StringWriter _stringWriter = new StringWriter();
        // A null throwable skips printing and yields an empty string, so the log methods still
        // emit the prefix alone.
        if (throwable != null) {
            try {
                PrintWriter _printWriter = new PrintWriter(_stringWriter);
                throwable.printStackTrace(_printWriter);
                // Closing the PrintWriter flushes the trace into the StringWriter before toString
                // reads it; the catch exists only because StringWriter.close declares IOException.
                _printWriter.close();
                _stringWriter.close();
            } catch (IOException _e) {
            }
        }

        return _stringWriter.toString();
    }

    public static void logWtfThrowable(Throwable throwable) {
        if (Singleton.beaconLogEnabled) {
            String stackTrace = formatThrowable(throwable);
            Log.wtf(logTag, stackTrace);
        }
    }
    /**
     * 로그파일 기록하기
     */
    public static void writeLogFile(String message, String type){
        // Unlike the Logcat methods, this runs whatever the beaconLogEnabled flag says.
        String strDir = "";

        // 비콘 에러로그 디렉토리
        StringBuilder errorLogDirectoryPath = new StringBuilder();
        errorLogDirectoryPath.append(Environment.getExternalStorageDirectory());
        errorLogDirectoryPath.append("/Android/data/");
        errorLogDirectoryPath.append("com.ralnoro.anymate");//앱패키지.
        errorLogDirectoryPath.append("/.Error/ERROR_");

        // 비콘 로그 디렉토리
        StringBuilder logDirectoryPath = new StringBuilder();
        logDirectoryPath.append(Environment.getExternalStorageDirectory());
        logDirectoryPath.append("/Android/data/");
        logDirectoryPath.append("com.ralnoro.anymate");//앱패키지.
        logDirectoryPath.append("/.log/Log_");

        // The type match is case-sensitive: "error" selects .Error/ERROR_test.txt and "log"
        // selects .log/Log_test.txt under Android/data/com.ralnoro.anymate on external storage.
        if(type.equals("error")){
            strDir = errorLogDirectoryPath + logTag + ".txt";

        }else if(type.equals("log")){
            strDir = logDirectoryPath + logTag + ".txt";

        }else{
            strDir = "";
        }

        // 폴더 유무 확인.
        File file = new File(strDir);


        //폴더가 없으면 생성하고 파일도 생성함.
        if (!file.exists()) {
            try {

                //상위폴더 생성가능 여부 확인.
                if(file.getParentFile().mkdirs()||file.getParentFile().exists()){
                    // Creation failures are swallowed; the exists check below then skips the
                    // write, so the message is silently dropped.
                    file.createNewFile();
                }

            } catch (IOException e) {
            }

        }

        //폴더및 파일이 있으면
        if(file.exists()){
            // FileWriter in append mode adds each message as a new line at the end, keeping
            // earlier entries.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(strDir, true))) {
                bw.write(message);
                bw.newLine();
                bw.flush();
                bw.close();
            } catch(IOException e){
            }
        }
    }
}
