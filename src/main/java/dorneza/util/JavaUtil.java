package dorneza.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Класс для работы с версиями Java.
 */
@SuppressWarnings({"WeakerAccess", "RedundantSuppression", "BooleanMethodIsAlwaysInverted"})
public class JavaUtil {
    /**
     * Секунда.
     */
    private static final long SEC = 1000;
    /**
     * Минута.
     */
    private static final long MIN = 60 * SEC;
    /**
     * Час.
     */
    private static final long HOUR = 60 * MIN;

    /**
     * Дня.
     */
    private static final long DAY = 24 * HOUR;

    /**
     * Недель.
     */
    private static final long WEEK = 7 * DAY;
    /**
     * Месяц.
     */
    private static final long MONTH = 30 * DAY;
    /**
     * Год.
     */
    private static final long YEAR = 365 * DAY;


    /**
     * Метод для получения версии Java.
     *
     * @return формат вида 1.8.0_212-b04
     */
    public static String getJavaVersionText() {
        return System.getProperty("java.version");
    }

    /**
     * Метод для получения версии Java.
     *
     * @return например 8 или 11
     */
    public static int getJavaVersion() {
        return getJavaVersion(getJavaVersionText());
    }

    /**
     * Метод для получения версии Java.
     *
     * @return например 8 или 11
     */
    public static int getJavaVersion(String javaVersionText) {
        // Если версия вида 1.X.xx, то используем детализированный вариант
        if (javaVersionText.startsWith("1.")) {
            // Strips the legacy "1." prefix: "1.8.0_212" becomes "8.0_212", which then gives 8.
            // "11.0.2" is left as is and gives 11.
            javaVersionText = javaVersionText.substring(2);
        }
        // Splits on a dot or a dash, so an early-access "17-ea" gives 17.
        String[] versionParts = javaVersionText.split("[.-]");
        if (versionParts.length >= 1) {
            return Integer.parseInt(versionParts[0]);
        }
        // Reached only when the split yields no parts, e.g. text made only of dots.
        return -1;
    }

    /**
     * Получить максимальную версию Java, на которой приложение гарантированно запустится.
     *
     * @return версия Java.
     */
    public static int getMaxSupportedJava() {
        return 8;
    }

    /**
     * Получить минимальную версию Java, на которой приложение гарантированно запустится.
     *
     * @return версия Java.
     */
    public static int getMinSupportedJava() {
        return 8;
    }

    /**
     * Получить список поддерживаемых версий Java.
     *
     * @return список версий, разделённый запятыми "8,9,10,11"
     */
    public static String getAllSupportedJavaVersions() {
        // range excludes its upper bound, hence the +1. With minimum 8 and maximum 8 this gives
        // "8".
        return IntStream.range(getMinSupportedJava(), getMaxSupportedJava() + 1)
                .boxed().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Поддерживается ли текущая версия Java.
     *
     * @return true если поддерживается.
     */
    public static boolean isCurrentJavaSupported() {
        int curJavaVersion = getJavaVersion();
        // With both bounds at 8, only Java 8 passes.
        return curJavaVersion >= getMinSupportedJava()
                && curJavaVersion <= getMaxSupportedJava();
    }

    /**
     * Метод для получения времени работы.
     *
     * @param uptimeMs время работы.
     * @return строковое описание времени работы.
     */
    private static String getUptimeInfo(long uptimeMs) {
        // Greedy breakdown with a 30-day month and a 365-day year. Units from day upward use >,
        // while hour and below use >=. So exactly one day (86,400,000 ms) prints as "24 hour", and
        // exactly one week prints as "6 day 24 hour".
        long uptime = uptimeMs;
        int year = 0;
        while (uptime > YEAR) {
            uptime -= YEAR;
            year++;
        }

        int month = 0;
        while (uptime > MONTH) {
            uptime -= MONTH;
            month++;
        }

        int week = 0;
        while (uptime > WEEK) {
            uptime -= WEEK;
            week++;
        }
        int day = 0;
        while (uptime > DAY) {
            uptime -= DAY;
            day++;
        }
        int hour = 0;
        while (uptime >= HOUR) {
            uptime -= HOUR;
            hour++;
        }
        int min = 0;
        while (uptime >= MIN) {
            uptime -= MIN;
            min++;
        }

        int sec = 0;
        while (uptime >= SEC) {
            uptime -= SEC;
            sec++;
        }
        // Parts below one second are dropped. Under 1000 ms the result is an empty string.
        // Non-empty output ends with a space.
        StringBuilder uptimeInfo = new StringBuilder();
        if (year > 0) {
            uptimeInfo.append(year).append(" ").append("year").append(" ");
        }
        if (month > 0) {
            uptimeInfo.append(month).append(" ").append("month").append(" ");
        }
        if (week > 0) {
            uptimeInfo.append(week).append(" ").append("week").append(" ");
        }
        if (day > 0) {
            uptimeInfo.append(day).append(" ").append("day").append(" ");
        }
        if (hour > 0) {
            uptimeInfo.append(hour).append(" ").append("hour").append(" ");
        }
        if (min > 0) {
            uptimeInfo.append(min).append(" ").append("min").append(" ");
        }
        if (sec > 0) {
            uptimeInfo.append(sec).append(" ").append("sec").append(" ");
        }

        return uptimeInfo.toString();
    }

    /**
     * Получить время работы приложения.
     *
     * @return время в текстовом виде.
     */
    public static String getProcessUptime() {
        // Any failure reading the runtime bean yields "?".
        try {
            RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
            long uptime = rb.getUptime();
            return getUptimeInfo(uptime);
        } catch (Exception ex) {
            return "?";
        }
    }
}
