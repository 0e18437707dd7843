/*
 * Groups small service endpoints, each a nested handler answering one request. They cover the
 * process PID, serial port names, configuration text, build version, heap usage as JSON, and
 * stopping the process. All but the stop handler only read state and write it out; the stop
 * handler answers first, then shuts the driver down and exits.
 */
package dorneza.http_server.handlers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.configuration.Configuration;
import dorneza.logger.Log;

import java.io.IOException;
import java.util.Arrays;

public class UtilHttpHandlers {
  //Информация о PID процесса
  public static class PidHttpHandler extends BaseHttpHandler {
    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
      // The empty default means a failed lookup is logged and still answered, with an empty body.
      String pid = "";
      try {
        pid = GsmModemDriver.getPID();
      } catch (Exception ex) {
        Log.log("utilHttpHandlers", "myHandle").error(ex, ex);
      }
      writeAnswer(httpExchange, pid);
    }
  }

  public static class ComPortsHttpHandler extends BaseHttpHandler {
    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
      String comPortsList = "";
      try {
        // `Arrays.toString` gives a bracketed, comma-separated list, or "null" for a null array.
        comPortsList = Arrays.toString(GsmModemDriver.getSerialPortNames());
      } catch (Exception ex) {
        Log.log("utilHttpHandlers", "myHandle").error(ex, ex);
      }
      writeAnswer(httpExchange, comPortsList);
    }
  }

  public static class ConfigHttpHandler extends BaseHttpHandler {
    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
      Configuration configuration = GsmModemDriver.getConfig();
      // Unlike the two handlers above, there is no try here, so a failure propagates out of
      // myHandle.
      writeAnswer(httpExchange, configuration.getInfo());
    }
  }

  public static class VersionHttpHandler extends BaseHttpHandler {
    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
      // Only this handler wraps its plain text in HTML before writing it.
      writeAnswer(httpExchange, wrapPlainTextToHtml(VersionController.getBuildVersion()));
    }
  }

  public static class MemoryInfoHandler extends BaseHttpHandler {
    //Переводим количество байт в Гб, Мб, Кб или просто оставляем в байтах.
    public static String calcMemoryInfo(long memoryBytes) {
      long oneKb = 1024L;
      long oneMb = 1024L * oneKb;
      long oneGB = 1024L * oneMb;
      // Thresholds are strict and the division is float: 1024 bytes gives "1024 b", 1536 gives
      // "1.5 Kb", and exactly 1 GiB gives "1024.0 Mb".
      if (memoryBytes > oneGB) {
        return (float) memoryBytes / oneGB + " Gb";
      }
      if (memoryBytes > oneMb) {
        return (float) memoryBytes / oneMb + " Mb";
      }
      if (memoryBytes > oneKb) {
        return (float) memoryBytes / oneKb + " Kb";
      }
      return memoryBytes + " b";
    }

    //Информация о памяти кучи в виде JSON.
    private String getMemoryInfo() {
      // Free and total describe the heap currently reserved, while max is the limit it may grow
      // to.
      long freeMemory = Runtime.getRuntime().freeMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long maxMemory = Runtime.getRuntime().maxMemory();

      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("maxHeap", calcMemoryInfo(maxMemory));
      jsonObject.addProperty("totalHeap", calcMemoryInfo(totalMemory));
      jsonObject.addProperty("freeHeap", calcMemoryInfo(freeMemory));
      return jsonObject.toString();
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
      writeAnswer(httpExchange, getMemoryInfo());
    }
  }

  //Ну и финальный класс с ручной остановкой сервера.
  public static class StopServerHandler extends BaseHttpHandler {

    @Override
    public void myHandle(HttpExchange he) throws IOException {
      // Stopping is refused when running as a service; the refusal is sent as the response.
      if (GsmModemDriver.isRunAsKROSService()) {
        writeAnswer(he, createResponse("Операция недопустима для драйвера в составе КРОС"));
        return;
      }
      // The OK goes out first, because the process ends right after.
      writeAnswer(he, createOKResponse());
      // A backup thread forces exit after 5 seconds in case stopping the server or driver blocks;
      // interrupting it during the sleep cancels that exit.
      Thread forceCloseAppThread = new Thread(() -> {
        try {
          Thread.sleep(5000);
        } catch (InterruptedException ex) {
          return;
        }
        System.out.println("force close app");
        System.exit(0);
      });
      forceCloseAppThread.setName("forceCloseAppThread");
      forceCloseAppThread.start();

      GsmModemDriver.stopHttpServer();
      GsmModemDriver.stopDriver();
      // Exits right after both stops, so the backup thread only matters if one of them hangs.
      System.exit(0);
    }
  }
}
