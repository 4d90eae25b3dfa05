/*
 * Books exact wake-up broadcasts to RestartService for 18:00 today, for the next 06:00, or for
 * right now, tagging each with the action the application object returns for type 0, 1 or 2. Each
 * public method passes one fixed type to scheduleAlarm, which picks the time, replaces any pending
 * alarm for that action and returns a flag whose meaning depends on the type. RestartService
 * starts BeaconService on types 1 and 2 and stops it on type 0.
 */
package com.ralnoro.anymate.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class BeaconAlarmHelper {
    /**
     * 오전 6시, 오후 6시 알람설정 (알람 이용)
     */
    Context context;
    private Singleton app;

    public BeaconAlarmHelper(Context context) {
        this.context = context;
        // Throws ClassCastException unless the application object is a Singleton.
        app = (Singleton) context.getApplicationContext();
    }

    @SuppressLint("NewApi")
    private boolean scheduleAlarm(int alarmType) {
        new StringBuilder().append("setAlarm mode: " + alarmType);
        //오전오후 6시에 알람 등록
        Calendar calendarTime = Calendar.getInstance();//현재 시간
        int today_year = calendarTime.get(Calendar.YEAR);
        int today_month = calendarTime.get(Calendar.MONTH);
        int today_day = calendarTime.get(Calendar.DAY_OF_MONTH);
        int today_hour = calendarTime.get(Calendar.HOUR_OF_DAY);
        int today_min = calendarTime.get(Calendar.MINUTE);
        int today_sec = calendarTime.get(Calendar.SECOND);
        // 현재 시각과 오전/오후 6시를 초 단위로 비교
        int currentTime = today_hour * 60 * 60 + today_min * 60 + today_sec;
        // Both limits are seconds since midnight, like currentTime: at 20:30:15 currentTime is
        // 73815, which is past both 21600 (06:00) and 64800 (18:00).
        int morningTime = 6 * 60 * 60;
        int eveningTime = 18 * 60 * 60;

        boolean result_exec = true;
        boolean result_exist = false;

        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmType == 0) {
            // # 18시
            if (currentTime >= eveningTime) {
                // At or after 18:00 nothing is booked and false is returned.
                return false;
            }
            calendarTime.set(today_year, today_month, today_day, 18, 0, 0);
            result_exist = true;
            new StringBuilder().append("# 18시이전(18시종료알람등록) : " + today_year + "/" + (calendarTime.get(calendarTime.MONTH) + 1) + "/" + calendarTime.get(calendarTime.DAY_OF_MONTH) + " - 18:00:00");
        } else if (alarmType == 1) {
            // From 06:00 on, tomorrow's 06:00 is booked and true is returned; day + 1 rolls over
            // leniently, so the 31st becomes the 1st of the next month.
            if (currentTime >= morningTime) {
                //현재시간이 오전 06시 이후 => 내일 오전 06시에 동작하도록
                calendarTime.set(today_year, today_month, today_day + 1, 6, 0, 0);
                new StringBuilder().append("# 현재 오전 06시이후 (다음날 06시알람등록) : " + today_year + "/" + (calendarTime.get(calendarTime.MONTH) + 1) + "/" + calendarTime.get(calendarTime.DAY_OF_MONTH) + " - 06:00:00");
            } else {
                calendarTime.set(today_year, today_month, today_day, 6, 0, 0);
                result_exec = false;
                new StringBuilder().append("# 현재 오전 06시이전 (06시알람등록) : " + today_year + "/" + (calendarTime.get(calendarTime.MONTH) + 1) + "/" + calendarTime.get(calendarTime.DAY_OF_MONTH) + " - 06:00:00");
            }
        } else {
            // Type 2 from scheduleImmediate lands here: the calendar keeps the current time, so
            // the alarm fires at once, and false is returned.
            result_exec = false;
        }

        Intent intent = new Intent(context, RestartService.class);
        // PendingIntent matching compares actions, so each type keeps its own slot even though all
        // share request code 0.
        intent.setAction(app.getActionForType(alarmType));
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        if (!StringUtils.isEmpty(alarm_manager)) {
            // 예약된 알람이 있다면 취소하고 새로 예약한다.
            if (!StringUtils.isEmpty(mAlarmSender)) {
                // Drops any alarm of this type booked earlier, so only the new time stays
                // scheduled.
                mAlarmSender.cancel();
                alarm_manager.cancel(mAlarmSender);
            }

            PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            // From API 23 the alarm may fire during Doze; API 19 to 22 uses setExact because set
            // may be batched there; RTC_WAKEUP wakes the device at the wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarTime.getTimeInMillis(), sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, calendarTime.getTimeInMillis(), sender);
            } else {
                alarm_manager.set(AlarmManager.RTC_WAKEUP, calendarTime.getTimeInMillis(), sender);
            }
        }

        // 18시 알람은 등록 여부를, 그 외에는 실행 여부를 반환
        return alarmType == 0 ? result_exist : result_exec;
    }

    public boolean scheduleImmediate() {
        return scheduleAlarm(2);
    }

    public boolean scheduleMorning() {
        return scheduleAlarm(1);
    }

    public boolean scheduleEvening() {
        return scheduleAlarm(0);
    }
}
