// Stand-in for the maker's tools library: date helpers (formatting, parsing, calendar parts).
// A "date integer" here is the time in milliseconds since 1970-01-01 (UTC).
package at.letto.tools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Datum {

    /** Monatsnamen, Index = month(d)-1 */
    public static final String[] MONTH = {"January","February","March","April","May","June","July",
            "August","September","October","November","December"};

    /** Wochentage, Index = dayOfWeek(d) (0 = Monday) */
    public static final String[] WEEKDAYS = {"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};

    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter DATE     = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private static LocalDateTime local(Date d) {
        return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
    }

    public static Date now() { return new Date(); }

    public static LocalDateTime nowLocalDateTime() { return LocalDateTime.now(); }

    public static long nowDateInteger() { return System.currentTimeMillis(); }

    public static String formatDateTime(Date d) {
        if (d == null) return "";
        return local(d).format(DATETIME);
    }

    public static String formatDateTime(long millis) {
        return formatDateTime(new Date(millis));
    }

    public static String formatDateTime(LocalDateTime d) {
        if (d == null) return "";
        return d.format(DATETIME);
    }

    public static String formatDate(long dateInteger) {
        return local(new Date(dateInteger)).format(DATE);
    }

    public static String formatSimple(Date d) {
        if (d == null) return "";
        return local(d).format(DATE);
    }

    public static int day(Date d)       { return local(d).getDayOfMonth(); }
    public static int month(Date d)     { return local(d).getMonthValue(); }
    public static int year(Date d)      { return local(d).getYear(); }
    public static int dayOfWeek(Date d) { return local(d).getDayOfWeek().getValue() - 1; }

    public static String dayOfWeekString(Date d) { return WEEKDAYS[dayOfWeek(d)]; }
    public static String monthString(Date d)     { return MONTH[month(d) - 1]; }

    public static long toDateInteger(Date d) {
        return d.getTime();
    }

    public static long toDateInteger(String s) {
        return parse(s).getTime();
    }

    /** Liest ein Datum "dd.MM.yyyy[ HH:mm[:ss]]" oder "yyyy-MM-dd[ HH:mm[:ss]]" bzw. mit 'T' als Trenner */
    public static Date parse(String s) {
        if (s == null) throw new IllegalArgumentException("no date");
        s = s.trim();
        Matcher m = Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})(?:[ T]+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$").matcher(s);
        Matcher m2 = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T]+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$").matcher(s);
        int y, mo, d;
        Matcher t;
        if (m.find()) {
            d = Integer.parseInt(m.group(1)); mo = Integer.parseInt(m.group(2)); y = Integer.parseInt(m.group(3)); t = m;
        } else if (m2.find()) {
            y = Integer.parseInt(m2.group(1)); mo = Integer.parseInt(m2.group(2)); d = Integer.parseInt(m2.group(3)); t = m2;
        } else throw new IllegalArgumentException("cannot parse date " + s);
        LocalTime time = LocalTime.MIDNIGHT;
        if (t.group(4) != null)
            time = LocalTime.of(Integer.parseInt(t.group(4)), Integer.parseInt(t.group(5)),
                    t.group(6) != null ? Integer.parseInt(t.group(6)) : 0);
        LocalDateTime ldt = LocalDateTime.of(LocalDate.of(y, mo, d), time);
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Dauer in Millisekunden aus einem Text wie "90", "30s", "15m", "2h", "7d" (ohne Einheit Sekunden); 0 wenn ungültig */
    public static long parseDauer(String s) {
        if (s == null) return 0;
        Matcher m = Pattern.compile("^(\\d+)\\s*(ms|s|m|min|h|d)?$").matcher(s.trim().toLowerCase());
        if (!m.find()) return 0;
        long v;
        try { v = Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return 0; }
        String u = m.group(2) == null ? "s" : m.group(2);
        switch (u) {
            case "ms": return v;
            case "s":  return v * 1000L;
            case "m":
            case "min": return v * 60_000L;
            case "h":  return v * 3_600_000L;
            default:   return v * 86_400_000L;
        }
    }
}
