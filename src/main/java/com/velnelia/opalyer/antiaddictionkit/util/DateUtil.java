/*
 * Decides whether play is allowed from the GMT+8 clock and from holiday data. getServiceDate
 * stores a holiday flag, a workday flag and a clock offset in static fields, which canPlay reads;
 * until a fetch succeeds the flags are false and the offset is 0.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.HolidayResult;

import java.util.Calendar;
import java.util.TimeZone;

public final class DateUtil {

    public static final DateUtil INSTANCE = new DateUtil();

    private DateUtil() {
    }

    static boolean todayIsHoliday = false;
    static boolean todayIsWork = false;
    /**
     * Local milliseconds minus the server's reported timestamp; canPlay subtracts it from the
     * local clock to follow the server's time.
     */
    static long clockOffset = 0;

    public final boolean canPlay() {
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis() - clockOffset;

        c.setTimeInMillis(currentTime);
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        Log.d("DateUtil", dayOfWeek + " / " + hour + " / " + minute);

        // Allowed days are Friday, Saturday, Sunday or a holiday, and only within hour 20;
        // Saturday 20:30 gives true, Saturday 21:00 false, and Tuesday 20:30 true only when
        // todayIsHoliday is set.
        if (todayIsHoliday || (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.FRIDAY)) {      // 周末 或者节假日
            // The workday flag blocks only Saturday and Sunday, so Friday 20:30 stays allowed with
            // it set.
            if ((dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) && todayIsWork) {                     // 今天是调休上班
                return false;
            }

            return 20 <= hour && 21 > hour;
        }
        return false;
    }

    public final void getServiceDate() {
        HttpUtil.get(NetPathManager.PATH_GET_HOLIDAY, "", new TypeToken<BaseResult<HolidayResult>>() {
        }.getType(), new NetCallback<BaseResult<HolidayResult>>() {
            @Override
            public void onStart() {
                Log.d("", "");
            }

            @Override
            public void onNext(BaseResult<HolidayResult> result) {
                if (result != null && result.isOk() && result.getData() != null) {
                    int status = result.getData() != null ? result.getData().getStatus() : 0;
                    // Status 1 marks a holiday and 2 a working day; any other value clears both
                    // flags.
                    todayIsHoliday = (status == 1);
                    todayIsWork = (status == 2);

                    clockOffset = System.currentTimeMillis() - (result.getData() != null ? result.getData().getTimeStamp() : System.currentTimeMillis());
                }
            }


            @Override
            public void onError(Exception exception) {
                Log.d("", "");
            }
        });
    }


}
