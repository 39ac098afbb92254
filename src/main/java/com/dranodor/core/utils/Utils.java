package com.dranodor.core.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.dranodor.core.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Pads to two characters: "a" becomes "0a", "" becomes "00", and longer strings pass through.
     */
    public static String zeroPad2(String value) {

        if (value.length() == 1) {
            value = "0" + value;
        } else if (value.length() == 0) {
            value = "00";
        }

        return value;
    }

    // bytes are read in little-endian order
    public static int byteArrayToIntHack(byte[] data) {
        String hexLength = "";
        String hexByte;

        // Walking from the last byte puts the most significant first: {0x01, 0x02} builds "0201",
        // which is 513.
        for (int i = data.length - 1; i >= 0; i--) {
            // Adding 256 maps a negative byte into 0..255, so -1 becomes ff.
            if (data[i] < 0)
                hexByte = (Integer.toHexString(data[i] + 256));
            else
                hexByte = (Integer.toHexString(data[i]));

            // Without padding, single-digit bytes would run together and {0x01, 0x02} would read
            // as "21".
            hexByte = zeroPad2(hexByte);
            hexLength += hexByte;
        }

        // Parsed as a long, so a top byte of 0x80 or more gives a negative int instead of an
        // error; an empty array gives 0.
        return hexLength.isEmpty() ? 0 : (int) Long.parseLong(hexLength, 16);
    }


    /**
     * Hours are dropped: 3,725,000 ms is 3725 s, or 62 min 5 s, and prints as "02 : 05".
     */
    public static String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = (seconds / 60);
        seconds = seconds % 60;
        minutes = minutes % 60;

        String secondsD = String.valueOf(seconds);
        String minutesD = String.valueOf(minutes);

        if (seconds < 10)
            secondsD = "0" + seconds;
        if (minutes < 10)
            minutesD = "0" + minutes;

        return minutesD + " : " + secondsD;
    }


    public static Calendar getFixCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Today, tomorrow and yesterday get a resource label before the date; other days get the full
     * weekday name, and capitalizeFirst also lower-cases the rest, month abbreviation included.
     */
    public static String getDayStringForCalendar(Context c, long time) {

        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        String s;
        if (isToday(time)) {
            s = c.getString(R.string.txt_today) + ", " + dateFormat.format(time);

        } else if (isTomorrow(time)) {
            s = c.getString(R.string.txt_tomorrow) + ", " + dateFormat.format(time);

        } else if (isYesterday(time)) {
            s = c.getString(R.string.txt_yesterday) + ", " + dateFormat.format(time);

        } else {
            DateFormat dateFormat2 = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());
            s = capitalizeFirst(dateFormat2.format(time));
        }

        return s;
    }

    private static boolean isToday(long date) {
        return DateUtils.isToday(date);
    }

    /**
     * Both bounds are exclusive, so an instant exactly at tomorrow's midnight is not counted and
     * falls through to the weekday form.
     */
    private static boolean isTomorrow(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long dayTomorrow = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long dayAfterTomorrow = cal.getTimeInMillis();

        return date > dayTomorrow && date < dayAfterTomorrow;
    }

    /**
     * The window lies strictly between yesterday's and today's midnight; today's midnight itself
     * is already caught by isToday.
     */
    private static boolean isYesterday(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 0);
        long dayToday = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long dayYesterday = cal.getTimeInMillis();

        return date > dayYesterday && date < dayToday;
    }

    /**
     * Only the first character is upper-cased and the rest lower-cased: "hELLO" becomes "Hello".
     */
    public static String capitalizeFirst(String string) {
        if (string == null) {
            return null;
        } else if (string.equals("")) {
            return "";
        } else {
            return Character.toUpperCase(string.charAt(0)) + string.substring(1).toLowerCase();
        }
    }

    /**
     * In the form yyyy-MM-dd_HH:mm:ss under the default locale.
     */
    public static String getCurrentDateTime() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * ticks must come from SystemClock.elapsedRealtime; with ticks 5000 and now 5600 the gap is
     * 600, under 1000, so this returns true.
     */
    public static boolean isDoubleClick(long ticks) {
        final long DOUBLE_CLICK_DEADLINE = 1000;
        long deltaTime = SystemClock.elapsedRealtime() - ticks;

        return deltaTime < DOUBLE_CLICK_DEADLINE;
    }

    // replaces literal \\uXXXX escape sequences with the characters they denote
    public static String replaceUnicodeEscapes(String data) {
        // The regex matches one literal backslash, then u and exactly four hex digits, captured as
        // group 1.
        Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(data);
        StringBuffer buf = new StringBuffer(data.length());

        while (m.find()) {
            // Four hex digits give one UTF-16 unit, so a match on 0041 yields A.
            String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            // quoteReplacement keeps a produced backslash or dollar sign from being read as an
            // escape or group reference.
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }

        // appendTail copies the text after the last match, which would otherwise be lost.
        m.appendTail(buf);
        return buf.toString();
    }
}
