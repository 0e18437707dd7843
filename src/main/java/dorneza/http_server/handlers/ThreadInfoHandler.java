/*
 * Builds a JSON snapshot of every live JVM thread. It reports thread counts, process and system
 * CPU load, and, per thread, its id, name, state, CPU share, class, daemon flag and stack trace.
 * `getThreadsInfo` first calls `updateThreadTable` to refill `threadsCPU` and `threadTimeSum`. The
 * percent, text and comparator helpers all read those fields, so the refresh must happen before
 * them. An optional `filterCpuUsage` parameter drops threads whose share is below the given
 * percent. The two fields are instance state kept between requests.
 */
package dorneza.http_server.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;

import dorneza.util.ThreadUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

//Отдает информацию по потокам процесса в виде JSON.
public class ThreadInfoHandler extends BaseHttpHandler {

  /**
   * Query parameter holding the minimum CPU share in percent, e.g. `filterCpuUsage=5`.
   */
  private static final String FILTER_CPU_USAGE_KEY = "filterCpuUsage";
  private static final String FILTER_THREAD_STATE_KEY = "filterThreadState";
  /**
   * Thread id mapped to the value from `ThreadUtil.getThreadCPUUsage`; replaced as a whole on each
   * refresh.
   */
  private Map<Long, Long> threadsCPU = new HashMap<>();
  /**
   * A one-element array so the lambda in updateThreadTable can add to it, which a local long could
   * not be.
   */
  private Long[] threadTimeSum = new Long[]{0L};


  //Этот метод необходим для того, чтобы получить данные по потокам - какая инфрмация есть по каждому потоку.
  private void updateThreadTable(String filterThreadState) {
    // This is a separate snapshot from getThreads, so a thread started in between has no entry and
    // later shows "-".
    Set<Thread> threads = Thread.getAllStackTraces().keySet(); //здесь берем все потоки
    //Фильтруем поток(если необходимо - по filterThreadState).
    Thread[] threadsArray = threads.stream()
        .filter(thread -> filterThreadState.isEmpty() || ThreadUtil.isThreadInFilter(thread, filterThreadState))
        .toArray(Thread[]::new); //Это преобразование определенного вида (см. .toArray) -> ссылка Thread[]::new

    //Здесь мы будем хранить набор данных, где ключ это thread.Id т.е. номер потока, а значение ThreadCPUUsage.
    //см. ThreadUtil.
    threadsCPU = Arrays.stream(threadsArray)
        .collect(Collectors.toMap(Thread::getId, ThreadUtil::getThreadCPUUsage)); //toMap - собирает любую коллекцию и
    // преобразует к map, указывается что ключ - threadId, а значение ThreadCPUUsage

    threadTimeSum[0] = 0L;
    // Only positive values count toward the total, so zero or negative readings never shrink the
    // denominator.
    threadsCPU.values().stream()
        .filter(threadCPUUsage -> threadCPUUsage > 0) //не берем значения, не большие 0, так как для счета нам это не подходит.
        .forEach(threadCPUUsage -> threadTimeSum[0] += threadCPUUsage); //определяем сколько времени в целом прокрутили ЦПУ.
  }

  //Этот метод определяет, сколько процентов времени трудился ЦПУ с этим потоком.
  private double getCpuTimePercent(Thread thread) {
    // The result is a share of the summed CPU values, not of wall time. For values 300, 100 and 0
    // the sum is 400, giving 75.0, 25.0 and 0.0.
    Long cpuTime = threadsCPU.get(thread.getId());
    if (cpuTime != null && threadTimeSum[0] > 0) {
      return ((double) cpuTime) / threadTimeSum[0] * 100.0;
    }
    // Reached when the thread has no entry or the sum is 0, so no division by zero happens.
    return 0;
  }

  //Этот метод просто возвращает информацию по ЦПУ.
  private String getThreadCPUInfo(Thread thread) {
    if (threadsCPU.containsKey(thread.getId())) {
      double cpuTimeThreadPercent = getCpuTimePercent(thread);
      // Width 5, zero-padded, two decimals: 7.5 becomes "07.50%", 75 stays "75.00%", and 100
      // widens to "100.00%".
      return String.format("%05.2f%%", cpuTimeThreadPercent);
    }
    // "-" marks a thread missing from the table, as distinct from one at 0%.
    return "-";
  }

  //Этим мы определяем, является ли этот поток daemon или обычным.
  public static String getThreadDaemonDescription(Thread thread) {
    if (thread.isDaemon()) {
      return "daemon";
    }
    return "thread";
  }

  public static double getProcessCPULoad() {
    OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    // The bean gives a fraction; multiplying by 100 and rounding yields whole percent, e.g. 0.1234
    // gives 12.0.
    return Math.round(osBean.getProcessCpuLoad() * 100);
  }

  public static double getSystemCPULoad() {
    OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    return Math.round(osBean.getSystemCpuLoad() * 100);
  }

  /**
   * Orders threads as follows: nulls go last, threads with a table entry come first in descending
   * raw CPU value, and the rest follow in ascending id.
   */
  private Comparator<Thread> getThreadComparator() {
    return (thread1, thread2) -> {
      boolean t1Null = thread1 == null;
      boolean t2Null = thread2 == null;
      if (t1Null && t2Null) {
        return 0;
      }
      if (t1Null) {
        return 1;
      }
      if (t2Null) {
        return -1;
      }

      boolean hasCPUInfoThread1 = threadsCPU.containsKey(thread1.getId());
      boolean hasCPUInfoThread2 = threadsCPU.containsKey(thread2.getId());
      if (hasCPUInfoThread1 && hasCPUInfoThread2) {
        long cpuUsage1 = threadsCPU.getOrDefault(thread1.getId(), 0L);
        long cpuUsage2 = threadsCPU.getOrDefault(thread2.getId(), 0L);
        // Arguments are swapped so higher usage sorts first.
        return Long.compare(cpuUsage2, cpuUsage1);
      }
      if (hasCPUInfoThread1) {
        return -1;
      }
      if (hasCPUInfoThread2) {
        return 1;
      }
      return Long.compare(thread1.getId(), thread2.getId());
    };
  }

  //Берем все потоки.
  private Thread[] getThreads() {
    Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
    return threadSet.toArray(new Thread[threadSet.size()]);
  }

  private static JsonArray getThreadStackTrace(Thread thread) {
    StackTraceElement[] stackTrace = thread.getStackTrace();
    JsonArray jsonArray = new JsonArray();
    Arrays.asList(stackTrace).forEach((t) -> {
      String info =
          "f: " + t.getFileName() + ", "
              + "c: " + t.getClassName() + " "
              + "l: " + t.getLineNumber() + ", "
              + "m: " + t.getMethodName();
      JsonPrimitive jsonPrimitive = new JsonPrimitive(info);
    });
    return jsonArray;
  }

  /**
   * Each frame becomes an object numbered from 1 under "#", starting at the top of the stack as
   * `Thread.getStackTrace` returns it.
   */
  private JsonArray getStackTrace(Thread thread) {
    StackTraceElement[] stackTrace = thread.getStackTrace();
    JsonArray stackTraceJsonArray = new JsonArray();
    int order = 1;
    for (StackTraceElement ste : stackTrace) {
      JsonObject steObject = new JsonObject();
      steObject.addProperty("method", ste.getMethodName());
      steObject.addProperty("line", ste.getLineNumber());
      steObject.addProperty("class", ste.getClassName());
      steObject.addProperty("file", ste.getFileName());
      steObject.addProperty("#", order);
      stackTraceJsonArray.add(steObject);
      ++order;
    }
    return stackTraceJsonArray;
  }

  private JsonObject getThreadJson(Thread thread) {
    JsonObject jsonObject = new JsonObject();
    // A null thread yields an empty object rather than an exception.
    if (thread != null) {
      jsonObject.addProperty("id", thread.getId());
      jsonObject.addProperty("name", thread.getName());
      jsonObject.addProperty("state", thread.getState().name());
      jsonObject.addProperty("cpuUsage", getThreadCPUInfo(thread));
      jsonObject.addProperty("class", thread.getClass().getName());
      jsonObject.addProperty("daemon", getThreadDaemonDescription(thread));

      jsonObject.add("stackTrace", getStackTrace(thread));
    }
    return jsonObject;
  }

  //А здесь создаем всю информацию по потокам. Сами потоки Threads
  private String getThreadsInfo(Double filterMinCPU) {
    Thread[] threads = getThreads();
    // An empty filter puts every thread in the table and refreshes the shared fields that the
    // stream below reads.
    updateThreadTable("");
    // `Thread.activeCount` estimates only the current thread group, so it can differ from "total".
    int activeThreads = Thread.activeCount();

    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("total", threads.length);
    jsonObject.addProperty("active", activeThreads);
    jsonObject.addProperty("processCPUUsage", getProcessCPULoad());
    jsonObject.addProperty("systemCPUUsage", getSystemCPULoad());

    JsonArray threadsJsonArray = new JsonArray();
    Arrays.stream(threads)
        .filter(Objects::nonNull)
        .filter(thread -> getCpuTimePercent(thread) >= filterMinCPU)
        .sorted(getThreadComparator())
        .map(this::getThreadJson)
        .forEach(threadsJsonArray::add);

    jsonObject.add("threads", threadsJsonArray);
    return jsonObject.toString();
  }

  //Ну и в конце собираем все это воедино.
  @Override
  public void myHandle(HttpExchange httpExchange) throws IOException {
    Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

    Double cpuUsageMin = 0d;
    //Если указаны в URL параметры, задающие мин. занятость ЦПУ
    if (params.containsKey(FILTER_CPU_USAGE_KEY)) {
      String cpuUsageMinText = params.get(FILTER_CPU_USAGE_KEY);
      // Text that is not a number makes `parseDouble` throw, leaving myHandle before any answer is
      // written.
      cpuUsageMin = Double.parseDouble(cpuUsageMinText);
    }
    writeAnswer(httpExchange, getThreadsInfo(cpuUsageMin));
  }

}
