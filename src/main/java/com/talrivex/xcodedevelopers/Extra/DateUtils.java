/*
 * Formats and parses dates for display, switching to the Persian calendar and Persian digits when
 * the configured language is "fa". Persian paths turn a Date into a local date in the system zone
 * via PersianDate.fromGregorian, format it with Locale.US so digits stay ASCII, then pass the
 * result through toPersianDigits. Other paths use SimpleDateFormat or the platform relative-time
 * helper. calcAgeUtc and parseIsoOrNull work in UTC, while the display and same-day methods use
 * the device's default zone.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;

import com.github.mfathi91.time.PersianDate;
import com.talrivex.xcodedevelopers.R;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.Guard;
import unnamed.MapHelper;

public class DateUtils {

    private DateUtils() {}

    public static boolean isPersianLocale(Context context) {
        // Only the language code is compared, so any "fa" region variant counts as Persian.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && locale.getLanguage().equals("fa");
    }


    public static String toPersianDigits(String input) {
        // Null and empty input are returned unchanged.
        if (input == null || input.isEmpty()) return input;
        char[] persianDigits = {'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'};
        StringBuilder sb = new StringBuilder(input.length());
        for (char c : input.toCharArray()) {
            if (c >= '0' && c <= '9') {
                // c - '0' is the digit's value, so '7' picks index 7 of the table.
                sb.append(persianDigits[c - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    public static int calcAgeUtc(int year, int month, int day) {
        if (month < 1 || month > 12) {
            // If Guard.fail returns, an out-of-range month or day yields age 0.
            Guard.fail(MapHelper.concat(month, "month out of range: "));
            return 0;
        }
        // Day is only checked against 1 to 31; the lenient Calendar rolls a day past the month's
        // end into the next month.
        if (day < 1 || day > 31) {
            Guard.fail(MapHelper.concat(day, "day out of range: "));
            return 0;
        }

        Calendar utcBirth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar utcNow  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The time of day from getInstance is kept, but only year, month and day are compared
        // below.
        utcBirth.set(year, month - 1, day);

        int age = utcNow.get(Calendar.YEAR) - utcBirth.get(Calendar.YEAR);
        int nowMonth  = utcNow.get(Calendar.MONTH);
        int birthMonth = utcBirth.get(Calendar.MONTH);

        // Example: 30 years apart in the same month, with today's day one before the birth day,
        // gives 30 - 1 = 29.
        if (nowMonth < birthMonth ||
                (nowMonth == birthMonth &&
                        utcNow.get(Calendar.DAY_OF_MONTH) < utcBirth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        // A future birth date gives a negative difference, clamped to 0.
        return Math.max(age, 0);
    }

    public static String formatDateTime(Context context, Date date) {
        if (date == null) return "";
        if (isPersianLocale(context)) {
            // The date comes from the system zone and the hour and minute from Calendar's default
            // zone, so both halves are local time.
            PersianDate p = PersianDate.fromGregorian(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String time = String.format(Locale.US, "%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            // Example: Persian date 1402/07/05 at 14:30 becomes "1402/07/05 14:30" with every
            // digit replaced by its Persian form.
            return toPersianDigits(String.format(Locale.US, "%04d/%02d/%02d %s", p.getYear(), p.getMonthValue(), p.getDayOfMonth(), time));
        }
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ENGLISH).format(date);
    }

    public static String getRelativeTime(Context context, Date date) {
        if (date == null) return "";
        if (!isPersianLocale(context)) {
            return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        }
        // Future dates clamp to a difference of 0 and read as just now.
        long diff = Math.max(System.currentTimeMillis() - date.getTime(), 0L);
        long seconds = diff / 1000L;
        long minutes = diff / 60_000L;
        long hours   = diff / 3_600_000L;
        long days    = diff / 86_400_000L;

        String result;
        // Buckets are tested in order, by elapsed time rather than calendar days: under 60 s,
        // under 60 min, under 24 h, then exactly one whole day (24 to 47 h) gives yesterday, and
        // 48 h or more shows the Persian date; e.g. 90 minutes gives hours 1.
        if      (seconds < 60) result = context.getString(R.string.time_just_now);
        else if (minutes < 60) result = context.getString(R.string.time_minutes_ago, minutes);
        else if (hours   < 24) result = context.getString(R.string.time_hours_ago,   hours);
        else if (days == 1)    result = context.getString(R.string.time_yesterday);
        else {
            PersianDate p = PersianDate.fromGregorian(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            result = String.format(Locale.US, "%04d/%02d/%02d", p.getYear(), p.getMonthValue(), p.getDayOfMonth());
        }
        // The counts inside the minutes and hours strings are converted to Persian digits here
        // too.
        return toPersianDigits(result);
    }

    public static String getSubscriptionDate(Context context, Date date) {
        if (date == null) return "";
        if (isPersianLocale(context)) {
            PersianDate p = PersianDate.fromGregorian(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            return toPersianDigits(String.format(Locale.US, "%04d/%02d/%02d", p.getYear(), p.getMonthValue(), p.getDayOfMonth()));
        }
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
    }

    public static String getDateHeaderText(Context context, Date date) {
        if (date == null) return "";
        Date now = new Date();
        // Today and yesterday are calendar-day comparisons in the default zone, unlike the
        // elapsed-hours buckets in getRelativeTime.
        if (isSameDay(date, now)) return context.getString(R.string.time_today);

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(now);
        // Subtracting a day of year rolls across a year boundary, so on the first day of a year
        // this lands on the last day of the previous one.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        if (isSameDay(date, yesterday.getTime())) return context.getString(R.string.time_yesterday);

        if (isPersianLocale(context)) {
            PersianDate p = PersianDate.fromGregorian(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            return toPersianDigits(String.format(Locale.US, "%04d/%02d/%02d", p.getYear(), p.getMonthValue(), p.getDayOfMonth()));
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(date);
    }


    public static String getChatTime(Context context, Date date) {
        if (date == null) return "";
        // 24-hour time; the Persian branch only swaps the digits.
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
        return isPersianLocale(context) ? toPersianDigits(time) : time;
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) return false;
        Calendar c1 = Calendar.getInstance(); c1.setTime(a);
        Calendar c2 = Calendar.getInstance(); c2.setTime(b);
        // Two moments are the same day when year and day of year match in the default zone, so
        // 23:59 and 00:01 the next morning differ.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }


    public static Date parseIsoOrNull(String iso) {
        if (iso == null || iso.trim().isEmpty()) return null;

        // Patterns are tried in order and the first that parses wins; the 'Z' forms treat Z as a
        // literal and rely on the UTC zone set below, while XXX reads an offset such as +03:30
        // from the text.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        String s = iso.trim();
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // parse may stop before the end of the string, so trailing text after a matching
                // prefix is ignored.
                return sdf.parse(s);
            } catch (Exception ignore) {}
        }
        // Reached only after all four patterns throw.
        return null;
    }
}
