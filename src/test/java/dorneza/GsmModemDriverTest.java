/*
 * Runs the driver's command-line start once for each keyword that prints and returns, while
 * capturing standard output. For each keyword it checks that the expected text was printed and
 * that no thread named doubleEventThreadChecker outlives the call.
 */
package dorneza;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GsmModemDriverTest {

    @Test
    void exitingKeywordsPrintAndLeaveNoCheckerRunning() throws Exception {
        // config and preload read settings.json from the project root, where the tests run.
        Map<String, String> expected = Map.of(
                "help", "version\t\tget driver version",
                "version", VersionController.getBuildVersion(),
                "comports", "Com-ports:[",
                "config", "Server:\t127.0.0.1:7101",
                "preload", "configuration:\nServer:\t127.0.0.1:7101");
        PrintStream console = System.out;
        // System.out is swapped for each keyword and restored in finally, so a start that throws
        // does not leave the console redirected for later checks.
        for (Map.Entry<String, String> keyword : expected.entrySet()) {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            try {
                new GsmModemDriver().start(new String[]{keyword.getKey()});
            } finally {
                System.setOut(console);
            }
            String output = printed.toString(StandardCharsets.UTF_8);
            assertTrue(output.contains(keyword.getValue()), keyword.getKey() + " printed: " + output);
            // Every live thread is matched by name, and a matching one gets 3 s to end before the
            // keyword is blamed for leaving it running.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("doubleEventThreadChecker")) {
                    thread.join(3000);
                    assertFalse(thread.isAlive(), keyword.getKey() + " left the checker running");
                }
            }
        }
    }
}
