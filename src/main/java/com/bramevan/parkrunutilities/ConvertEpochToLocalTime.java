/*
 * Converts a "yyyy-MM-dd HH:mm:ss" timestamp by adding the device zone's UTC offset. The result
 * comes back in that same pattern when iso is true, or as "dd/MM/yyyy HH:mm:ss" otherwise.
 */
package com.bramevan.parkrunutilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ConvertEpochToLocalTime {

    public String getDateCurrentTimeZone(String timestamp, boolean iso) {

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateDate = null;
        try {
            dateDate = fmt.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeStamp = dateDate.getTime() / 1000;

        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timeStamp * 1000);
            // Parsing already used the default zone, so adding its offset shifts the wall-clock
            // time forward: 12:00:00 at UTC+1 becomes 13:00:00, and the date rolls over when the
            // shift crosses midnight.
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf;
            if (iso) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }
            return sdf.format(calendar.getTime());
        }catch (Exception e) {
        }
        // Reached only when the conversion block throws, giving an empty string.
        return "";
    }
}
