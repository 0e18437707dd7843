/*
 * Static helpers for inspecting threads: matching a search filter against a thread's name or class
 * name, giving a Russian label for a thread state, and reading a thread's CPU time in
 * milliseconds.
 */
package dorneza.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadUtil {
   // Проверяет, соответствует ли поток фильтру поиска
	public static boolean isThreadInFilter(Thread thread, String filterText) {
        if (thread == null) {
            return false;
        }
        // Lowercasing both the filter and the names makes matching ignore case; a null filterText
        // throws NullPointerException here.
        String lowerCaseFilter = filterText.toLowerCase();
        return thread.getName().toLowerCase().contains(lowerCaseFilter)
                || thread.getClass().getName().toLowerCase().contains(lowerCaseFilter);
    }

    // Получает читаемое имя состояния потока
	public static String getThreadStateDescription(Thread.State state) {
        switch (state) {
            case NEW:
                return "Еще незапущенный";
            case RUNNABLE:
                return "Работающий";
            case BLOCKED:
                return "Заблокированный";
            case WAITING:
            // Timed and untimed waits get the same label, so the two cannot be told apart.
            case TIMED_WAITING:
                return "Ожидающий";
            case TERMINATED:
                return "Остановленный";
            default:
                return "Неизвестно";
        }
    } 

	public static long getThreadCPUUsage(Thread thread) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long cpuTime = threadMXBean.getThreadCpuTime(thread.getId());
        // getThreadCpuTime returns -1 when the thread is not alive or CPU time measurement is
        // disabled, and that value is passed on unchanged.
        if (cpuTime == -1) {
            return -1; // Если время CPU недоступно
        }
        // Integer division truncates, so 2,500,000 ns becomes 2 ms.
        return cpuTime / 1_000_000; // Преобразуем наносекунды в миллисекунды
    }
	
}
