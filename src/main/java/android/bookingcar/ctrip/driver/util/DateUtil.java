/*
 * Gives the current time as a Calendar and formats a Calendar as text. Only format type 2 is
 * supported; any other type, or a null calendar, returns an empty string instead of throwing.
 */
package android.bookingcar.ctrip.driver.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {

    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    /**
     * type 2: yyyy-MM-dd HH:mm:ss
     */
    public static String getCalendarStrBySimpleDateFormat(Calendar calendar, int type) {
        if (calendar == null || type != 2) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
