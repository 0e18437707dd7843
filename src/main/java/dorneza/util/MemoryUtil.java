package dorneza.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Класс для работы с информацией по работе приложения в плане памяти.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MemoryUtil {
    /**
     * Получить количество свободной памяти.
     *
     * @return объем свободной памяти JVM.
     */
    public static long getFreeMemory() {
        // This counts free space within the heap allocated so far (totalMemory), not up to
        // maxMemory.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Получить количество общей памяти.
     *
     * @return объем памяти, который выделен JVM.
     */
    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }


    /**
     * Получить максимальный объем памяти, которая может быть выделена.
     *
     * @return объем памяти, который разрешен для JVM.
     */
    public static long getMaxAllowedMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Получить количество общей памяти в системе.
     *
     * @return объем памяти.
     */
    public static long getTotalSystemMemory() {
        // The cast needs a JVM whose bean implements com.sun.management.OperatingSystemMXBean;
        // otherwise it throws ClassCastException. Values are in bytes.
        return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
    }

    /**
     * Получить количество свободной памяти в системе.
     *
     * @return объем памяти
     */
    public static long getFreeSystemMemory() {
        return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize();
    }

    /**
     * Получить максимальный объем памяти, которая может быть выделена в МБ.
     *
     * @return МБ.
     */
    public static long getMaxAllowedMemoryMb() {
        // Integer division truncates. A 1.5 GiB maximum gives 1536, and anything under 1 MiB gives
        // 0.
        return getMaxAllowedMemory() / (1024 * 1024);
    }

    /**
     * Получить количество общей памяти в системе в MБ.
     *
     * @return МБ.
     */
    public static long getTotalSystemMemoryMb() {
        return getTotalSystemMemory() / (1024 * 1024);
    }

    /**
     * Метод для получения размера памяти.
     *
     * @param memoryBytes память в байтах.
     * @return строковое представление о кол-ве памяти.
     */
    public static String calcMemoryInfo(long memoryBytes) {
        // Uses 1024-based units with strict > comparisons. 1024 bytes prints "1024 byte", 1536
        // prints "1.5 Kb", and 1,048,576 prints "1024.0 Kb". The float division keeps about seven
        // significant digits.
        long oneKb = 1024;
        long oneMb = 1024 * oneKb;
        long oneGB = 1024 * oneMb;

        if (memoryBytes > oneGB) {
            return (float) memoryBytes / oneGB + " Gb";
        }

        if (memoryBytes > oneMb) {
            return (float) memoryBytes / oneMb + " Mb";
        }

        if (memoryBytes > oneKb) {
            return (float) memoryBytes / oneKb + " Kb";
        }
        return memoryBytes + " byte";
    }

    /**
     * Получить информацию о памяти приложения.
     *
     * @return строка.
     */
    public static String getMemoryInfo() {
        String info = "";
        // Every line ends with "\n", including the last one.
        info += "free " + MemoryUtil.calcMemoryInfo(MemoryUtil.getFreeMemory()) + "\n";
        info += "free system " + MemoryUtil.calcMemoryInfo(MemoryUtil.getFreeSystemMemory()) + "\n";
        info += "total " + MemoryUtil.calcMemoryInfo(MemoryUtil.getTotalMemory()) + "\n";
        info += "total system " + MemoryUtil.calcMemoryInfo(MemoryUtil.getTotalSystemMemory()) + "\n";
        info += "max allowed " + MemoryUtil.calcMemoryInfo(MemoryUtil.getMaxAllowedMemory()) + "\n";

        return info;
    }

}
