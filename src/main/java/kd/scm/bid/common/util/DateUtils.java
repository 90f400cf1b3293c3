package kd.scm.bid.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * A new date on the same day at 23:59:59.000, in the default time zone.
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds are zeroed, so a time such as 23:59:59.500 that day falls after this end.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
