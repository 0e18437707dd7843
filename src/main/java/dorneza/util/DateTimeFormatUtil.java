package dorneza.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Класс с основными форматами для отображения даты и времени.
 */
public class DateTimeFormatUtil {
    /**
     * Формат "время дата".
     */
    private static final String TIME_AND_DATE_FULL_PATTERN = "HH:mm:ss dd.MM.yyyy";
    /**
     * Формат "час:минута:секунда\nдень.месяц.год".
     */
    private static final String TIME_AND_DATE_TWO_LINE_FULL_PATTERN = "HH:mm:ss\ndd.MM.yyyy";

    /**
     * Формат "дата время".
     */
    private static final String DATE_AND_TIME_FULL_PATTERN = "dd.MM.yyyy HH:mm:ss";
    /**
     * Формат "год и месяц".
     */
    private static final String YEAR_AND_MONTH_PATTERN = "yyyy.MM";
    /**
     * Формат "день и месяц".
     */
    private static final String DAY_AND_MONTH_PATTERN = "dd.MM";
    /**
     * Формат "час:минута:секунда".
     */
    public static final String TIME_ONLY_PATTERN = "HH:mm:ss";
    /**
     * Формат "дата".
     */
    public static final String DATE_ONLY_PATTERN = "dd.MM.yyyy";
    /**
     * Формат файла отчета.
     */
    private static final String REPORT_FILE_PATTERN = "dd.MM.yyyy-HH.mm";

    /**
     * Формат вывода дата время.
     *
     * @param timestamp временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String timeFirstFormat(Timestamp timestamp) {
        // A null timestamp throws NullPointerException from format. The Nullable variants return
        // an empty string instead.
        return getDateTimeInFormat(TIME_AND_DATE_FULL_PATTERN, timestamp);
    }

    /**
     * Формат вывода дата время.
     *
     * @param timestamp временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String timeFirstFormatTwoLine(Timestamp timestamp) {

        // The output has a newline between the time and the date, so it spans two lines.
        return getDateTimeInFormat(TIME_AND_DATE_TWO_LINE_FULL_PATTERN, timestamp);
    }

    /**
     * Формат вывода дата время.
     *
     * @param timestamp временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String timeFirstFormatTwoLineNullable(Timestamp timestamp) {
        // A null input yields "" instead of an exception.
        if (timestamp == null)
            return "";
        return getDateTimeInFormat(TIME_AND_DATE_TWO_LINE_FULL_PATTERN, timestamp);
    }

    /**
     * Формат вывода дата время.
     *
     * @param timestamp временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String dateFirstFormatNullable(Timestamp timestamp) {
        if (timestamp == null)
            return "";
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, timestamp);
    }

    /**
     * Формат вывода дата время.
     *
     * @param timestamp временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String dateFirstFormat(Timestamp timestamp) {
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, timestamp);
    }

    /**
     * Формат вывода дата время.
     *
     * @param calendar временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String dateFirstFormat(Calendar calendar) {
        // getTime turns the calendar into an instant, and the instant is formatted in the default
        // time zone. The calendar's own zone is not used.
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, calendar.getTime());
    }

    /**
     * Метод для получения дня и месяца.
     *
     * @return форматированный день и месяц.
     */
    public static String getDayAndMonth(Calendar calendar) {
        return getDateTimeInFormat(DAY_AND_MONTH_PATTERN, calendar.getTime());
    }

    /**
     * Метод для получения года и месяца.
     *
     * @return форматированный год и месяц.
     */
    public static String getYearAndMonth(Calendar calendar) {
        // The year comes first, with a two-digit month, so for four-digit years these strings sort
        // in chronological order.
        return getDateTimeInFormat(YEAR_AND_MONTH_PATTERN, calendar.getTime());
    }

    /**
     * Формат вывода дата время.
     *
     * @param calendar временная метка.
     * @return форматированная дата\время в форме атрибута.
     */
    public static String timeFirstFormat(Calendar calendar) {
        return getDateTimeInFormat(TIME_AND_DATE_FULL_PATTERN, calendar.getTime());
    }

    /**
     * Метод для получения только время.
     *
     * @param timestamp временная метка.
     * @return время.
     */
    public static String timeOnlyFormat(Timestamp timestamp) {
        return getDateTimeInFormat(TIME_ONLY_PATTERN, timestamp);
    }

    /**
     * Метод для получения только даты.
     *
     * @param timestamp временная метка.
     * @return дата.
     */
    public static String dateOnlyFormat(Timestamp timestamp) {
        return getDateTimeInFormat(DATE_ONLY_PATTERN, timestamp);
    }

    /**
     * Метод для получения только даты.
     *
     * @param calendar временная метка.
     * @return дата.
     */
    public static String dateOnlyFormat(Calendar calendar) {
        return getDateTimeInFormat(DATE_ONLY_PATTERN, calendar.getTime());
    }

    /**
     * Метод для получения даты и времени в форму вызываемую при наименовании файла.
     *
     * @param calendar календарь.
     * @return форматированная строка даты и времени вида -> dd.MM.yyyy-HH.mm.
     */
    public static String reportFileFormat(Calendar calendar) {
        // Uses only dots and a hyphen and no colons, which Windows forbids in file names.
        // Resolution is one minute, so two reports in the same minute get the same name.
        return getDateTimeInFormat(REPORT_FILE_PATTERN, calendar.getTime());
    }

    /**
     * Метод для получения даты и времени в заданном формате.
     *
     * @param pattern  формат.
     * @param dateTime дата и время.
     * @return строка с времени и датой.
     */
    private static String getDateTimeInFormat(String pattern, Date dateTime) {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe; a
        // shared static one could produce garbled output under concurrent use. Default locale and
        // time zone apply.
        return new SimpleDateFormat(pattern).format(dateTime);
    }

    /**
     * Метод для получения даты и времени в заданном формате.
     *
     * @param pattern    формат.
     * @param timestamp дата и время.
     * @return строка с времени и датой.
     */
    private static String getDateTimeInFormat(String pattern, Timestamp timestamp) {
        // Timestamp extends Date, so the formatting is the same. The nanosecond part is dropped,
        // since the finest pattern field is seconds.
        return new SimpleDateFormat(pattern).format(timestamp);
    }
}
