/*
 * Converts between the app's compact date and time encodings and display text. Dates travel as
 * yyyyMMdd strings or ints, and hour slots as yyyyMMdd.HH strings or doubles. The current-time
 * getters format in GMT+7, while parsing and display use the device's default zone and the locale
 * LocaleHelper.getDefault() returns. Display methods pick their patterns by that locale's
 * language, and hour slots are read from the last two characters of a slot string. On a parse
 * failure the error is printed and the method yields the current moment, null or a null-bearing
 * string, depending on the method.
 */
package com.gartevia.studios.painaway.Utils;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only static methods and no fields; each call builds its own SimpleDateFormat rather than sharing
 * one, since that class is not thread-safe.
 */
public class DateTimeConverter {

    //CURRENT THAI DATE AND TIME -------------------------------------------------------------------
    public static String getThaiDateTimeString() {
        // The yyyyMMdd.HH pattern puts the hour after a dot, so the whole string also parses as a
        // decimal number, as getThaiDateTimeDouble does.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
        // Fixing the zone to GMT+7 makes the result independent of the device zone; the parsers
        // below set no zone, so they read these strings in the device's default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return dateFormat.format(new Date());
    }

    public static String getThaiDateString() {
        // Same GMT+7 clock as above but date only, the form that convertStringtoDate and
        // convertInttoDate read back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return dateFormat.format(new Date());
    }

    public static String getThaiTimeString() {
        // Two-digit 24-hour value from 00 to 23.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH", LocaleHelper.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return dateFormat.format(new Date());
    }

    public static int getThaiDateInt() {
        String dateString = getThaiDateString();
        // An eight-digit yyyyMMdd value stays below the int limit of 2147483647, so it fits
        // without overflow.
        return convertStringtoInt(dateString);
    }

    public static int getThaiTimeInt() {
        String timeString = getThaiTimeString();
        // The leading zero is dropped, so 09 becomes 9.
        return convertStringtoInt(timeString);
    }

    /*
            GET THE DOUBLE VALUE
     */
    public static Double getThaiDateTimeDouble() {
        String dateTimeString = getThaiDateTimeString();
        // Digits run from year down to hour, so a later slot always gives a larger double and
        // these values compare by time. Hour 10 is stored as .1; convertDateTimeDoubleToString
        // restores both digits.
        return Double.valueOf(dateTimeString);
    }

    public static Double getDateTimeDoubleMinusOneMonth() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        Calendar thirtyDaysAgo = Calendar.getInstance();
        // Subtracts one calendar month, not a fixed count of days, and Calendar clamps the day:
        // from the 31st, when the previous month has 30 days, the result is the 30th. Only the
        // instant is used afterwards, and it is formatted in GMT+7.
        thirtyDaysAgo.add(Calendar.MONTH, -1);

        return Double.valueOf(dateFormat.format(thirtyDaysAgo.getTime()));
    }

    //ADDING TIME TO DATE VALUE ----------------------------------------------------------------
    public static Date addTimetoDate(Date originalDate, int hoursToIncrement, int minutesToIncrement) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(originalDate);
        // Calendar.add carries overflow into larger fields, so 23:50 plus 0 hours and 20 minutes
        // becomes 00:10 on the next day; negative counts move back.
        calendar.add(Calendar.HOUR, hoursToIncrement);
        calendar.add(Calendar.MINUTE, minutesToIncrement);
        return calendar.getTime();
    }

    //DATES FROM STRING -----------------------------------------------------------------------

    public static CalendarDay convertStringtoCalendarDay(String dateString) {
        // convertStringtoDate falls back to the current moment on a parse error, so a bad string
        // becomes today here rather than null.
        Date date = convertStringtoDate(dateString);
        return CalendarDay.from(date);
    }

    /*
            DATA CONVERSION FUNCTION
        from String to Date Value
     */
    public static Date convertStringtoDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
        // Starts as the current moment, so text that fails to parse returns now instead of null.
        Date date = new Date();
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // into the next year instead of failing.
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    //STRINGS FROM DATE VALUE --------------------------------------------------------------------------
    public static String convertCalendarDaytoString(CalendarDay calendarDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
        // The output matches the yyyyMMdd form that convertStringtoCalendarDay reads.
        return dateFormat.format(calendarDay.getDate());
    }

    public static String convertDateToDateString(Date date) {
        String dateFormat;
        
        // Chosen by language alone: ja gets year, month and day with Japanese suffixes, th gets
        // day, full month name and year, and every other language gets the same with a comma
        // before the year.
        switch (LocaleHelper.getDefault().getLanguage()) {
            case "ja": {
                dateFormat = "yyyy年 MM月 d日";
                break;
            }
            case "th": {
                dateFormat = "d MMMM yyyy";
                break;
            }
            default: {
                dateFormat = "d MMMM, yyyy";
            }
        }

        // The same locale is passed, so month names come out in that language.
        SimpleDateFormat dateDisplay = new SimpleDateFormat(dateFormat, LocaleHelper.getDefault());
        return dateDisplay.format(date);
    }

    public static String convertCalendarDaytoDateString(CalendarDay calendarDay) {
        Date date = calendarDay.getDate();
        return convertDateToDateString(date);
    }

    public static String convertDatetoString(Date date) {
        // Inverse of convertStringtoDate: same pattern, same default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
        return dateFormat.format(date);
    }

    //TIME STRING FROM TIME STRING -------------------------------------------------------------------------------------

    public static String convertDateTimeStringtoTimeStart(String dateTimeString) {
        // The hour is the last two characters, so this accepts a yyyyMMdd.HH string or a bare HH;
        // Math.max stops a one-character string from giving a negative index and returns it whole.
        String timeString = dateTimeString.substring(Math.max(dateTimeString.length() - 2, 0));
        String timeStartString = null;
        try {
            // Parsing only HH yields that hour on the epoch day, which does not matter because
            // only the time is formatted.
            Date time = new SimpleDateFormat("HH", LocaleHelper.getDefault()).parse(timeString);
            SimpleDateFormat timeFormat = new SimpleDateFormat(getTimeFormat(), LocaleHelper.getDefault());
            timeStartString = timeFormat.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays null when the hour fails to parse.
        return timeStartString;
    }

    public static String convertDateTimeDoubletoTimeString(Double dateTimeDouble) {
        // The double is turned back into a two-decimal string first, so its last two characters
        // are the hour.
        String dateTimeString = convertDateTimeDoubleToString(dateTimeDouble);
        return convertDateTimeStringtoTimeString(dateTimeString);
    }

    public static String convertDateTimeStringtoTimeString(String dateTimeString) {
        // For a slot ending in 14 the result is "14:00 - 15:00" for ja or th, and "02:00 PM -
        // 03:00 PM" otherwise, with the AM/PM text following the locale.
        String timeString = dateTimeString.substring(Math.max(dateTimeString.length() - 2, 0));
        String timeStartString = null;
        String timeEndString = null;
        try {
            Date showDate = new SimpleDateFormat("HH", LocaleHelper.getDefault()).parse(timeString);

            SimpleDateFormat timeFormat = new SimpleDateFormat(getTimeFormat(), LocaleHelper.getDefault());
            timeStartString = timeFormat.format(showDate);

            Calendar plusOneHour = Calendar.getInstance();
            plusOneHour.setTime(showDate);
            // Adding to a Calendar wraps at midnight, so slot 23 ends at 00:00.
            plusOneHour.add(Calendar.HOUR, 1);
            timeEndString = timeFormat.format(plusOneHour.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When parsing fails both parts stay null and the text "null - null" is returned.
        return timeStartString + " - " + timeEndString;
    }

    public static String convertDateTimeStringtoMinuteTime(String dateTimeString) {
        // Gives the same result as convertDateTimeStringtoTimeStart: the slot's start time in
        // getTimeFormat's pattern, or null on a parse failure.
        String timeString = dateTimeString.substring(Math.max(dateTimeString.length() - 2, 0));
        String timeEndString = null;
        try {
            Date showDate = new SimpleDateFormat("HH", LocaleHelper.getDefault()).parse(timeString);

            SimpleDateFormat timeFormat = new SimpleDateFormat(getTimeFormat(), LocaleHelper.getDefault());
            timeEndString = timeFormat.format(showDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeEndString;
    }

    public static String convertDateTimeStringtoHourString(String dateTimeString) {
        // No parsing: returns the raw last two characters, such as "09".
        return dateTimeString.substring(Math.max(dateTimeString.length() - 2, 0));
    }

    public static int convertDateTimeStringtoHourInt(String dateTimeString) {
        String hour = convertDateTimeStringtoHourString(dateTimeString);
        // Integer parsing drops the leading zero, so "09" gives 9.
        return convertStringtoInt(hour);
    }


    //Int FROM Time String, Date FROM Int, String From Int, Int from Date, String from Date, Date from String ------------------------------------------
    public static int convertStringtoInt(String intString) {
        // Throws NumberFormatException for empty or non-numeric text or a number outside the int
        // range; it is not caught here.
        return Integer.valueOf(intString);
    }

    public static int convertDatetoInt(Date date) {
        //SEPARATE TIME FROM DATE
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
        String dateString = dateFormat.format(date);
        //CONVERT TO INT
        return convertStringtoInt(dateString);
    }

    public static Date convertInttoDate(int timeInt) {
        //CONVERT TO STRING AS SIMPLEDATEFORMAT REQURIES A STRING
        String dateString = String.valueOf(timeInt);
        // Stays null if the text does not parse as yyyyMMdd.
        Date date = null;
        try {
            //CONVERT DATE VALUES FROM INT DATE VALUE
            date = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault()).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String convertInttoDateString(int timeInt) {
        //CONVERT TO STRING AS SIMPLEDATEFORMAT REQURIES A STRING
        String dateString = String.valueOf(timeInt);
        // Parses the same way as convertInttoDate, then hands the date to the localized display
        // formatter.
        Date date = null;
        try {
            //CONVERT DATE VALUES FROM INT DATE VALUE
            date = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault()).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertDateToDateString(date);
    }

    //STRING AND DATE FROM DOUBLE -------------------------------------------------------------------------------------

    public static String convertDateTimeDoubleToString(Double dateTimeDouble) {
        // Locale.US keeps the decimal point of the yyyyMMdd.HH pattern in every locale.
        return String.format(Locale.US, "%.2f", dateTimeDouble);
    }

    public static Date convertDateTimeDoubletoDate(Double dateTimeDouble) {
        // Double.toString would write a value this large in scientific notation and drop an hour's
        // trailing zero; the fixed two-decimal string keeps the yyyyMMdd.HH layout.
        String dateTimeString = convertDateTimeDoubleToString(dateTimeDouble);
        return convertDateTimeStringtoDate(dateTimeString);
    }

    //Date FROM String -------------------------------------------------------------------------------------
    public static Date convertDateTimeStringtoDate(String dateTimeString) {
        Date date = null;
        try {
            // Text without the dot-and-hour part fails here, and null is returned.
            date = new SimpleDateFormat("yyyyMMdd.HH", LocaleHelper.getDefault()).parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    //GET LONG FORMAT CALNDER VALUES -------------------------------------------------------------------------------------

    public static String getBookingDateTimeString(String dateTimeString) {
        Date date = convertDateTimeStringtoDate(dateTimeString);
        // Minutes always show 00, because the slot string holds only the hour.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm, dd/MM/yyyy", LocaleHelper.getDefault());
        return format.format(date);
    }

    public static String getCancelDateTimeString(String dateTimeString, int cancelMinute) {
        Date date = convertDateTimeStringtoDate(dateTimeString);
        // Date.setMinutes works in the default zone: with slot 14 and a cancelMinute of 30, the
        // text shows 14:30.
        date.setMinutes(cancelMinute);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm, dd/MM/yyyy", LocaleHelper.getDefault());
        return format.format(date);
    }

    //CALCULATE DATE VALUES---------------------------------------------------------------------------
    public static int calculateAge(int birthInt) {
        //GET DATE OF BIRTH
        Calendar dob = Calendar.getInstance();
        // Both the birth date and today are reduced to midnight of a yyyyMMdd day, so only whole
        // days count; today is read on the GMT+7 calendar.
        dob.setTime(convertInttoDate(birthInt));

        //GET TODAYS DATE
        Calendar today = Calendar.getInstance();
        today.setTime(convertInttoDate(getThaiDateInt()));
        int diffYear = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // One year is taken off while this year's birthday is still ahead: today in month 3, day
        // 10 against a birth date in month 3, day 12 gives one less. On the birthday itself the
        // full difference counts.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DATE) < dob.get(Calendar.DATE))) {
            diffYear--;
        }
        return diffYear;
    }

    //BIRTHDAY ALERT
    public static boolean isBirthdayNear(int birthInt) {
        // 0 is treated as no birth date stored.
        if(birthInt == 0){
            return false;
        }

        Calendar dob = Calendar.getInstance();
        dob.setTime(convertInttoDate(birthInt));

        Calendar today = Calendar.getInstance();
        today.setTime(convertInttoDate(getThaiDateInt()));
        // Negative when the birthday falls later in the year than today.
        int dateFromBirthday = today.get(Calendar.DAY_OF_YEAR) - dob.get(Calendar.DAY_OF_YEAR);

        // Within seven days either side counts. The 359 bound catches the wrap at year end: today
        // on day 2 and a birthday on day 363 give a gap of 361, which passes.
        boolean result;
        //SECOND CHECK COVERS BIRTHDAYS ACROSS THE YEAR BOUNDARY
        if((Math.abs(dateFromBirthday) <= 7) || (Math.abs(dob.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR))) >= 359 ){
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    public static String getTimeFormat() {

        String dateFormat;
        // 24-hour for ja and th, and 12-hour with the locale's AM/PM marker for every other
        // language; every time display method here formats with it.
        switch (LocaleHelper.getDefault().getLanguage()) {
            case "ja":
            case "th": {
                dateFormat = "HH:mm";
                break;
            }
            default: {
                dateFormat = "hh:mm a";
            }
        }

        return dateFormat;
    }

    public static String convertDatetoTime(Date date){
        SimpleDateFormat timeFormat = new SimpleDateFormat(getTimeFormat(), LocaleHelper.getDefault());
        return timeFormat.format(date);
    }

    public static long convertDateTimeStringtoMillis(String bookingDate, int reminderMinute){
        Date startDate = convertDateTimeStringtoDate(bookingDate);

        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(System.currentTimeMillis());
        alarm.setTime(startDate);
        // The alarm lands on the booking's day at 07:reminderMinute in the default zone, whatever
        // the slot's hour.
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        // Calendar is lenient, so a reminderMinute of 90 gives 08:30.
        alarm.set(Calendar.MINUTE, reminderMinute);
        return alarm.getTimeInMillis();
    }

}
