/*
 * Fills the shared handler state for channel 77, starts a DriverHttpServer and fetches each page,
 * requiring the body to contain a fragment that only that page produces. It then compares the
 * favicon byte for byte with the file in res. The setup calls come first so that the
 * channel-specific fragments, such as channel 77's row on /state, have something to show.
 */
package dorneza.http_server;

import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.channel.ChannelState;
import dorneza.controllers.supported_commands.SupportedCommands;
import dorneza.http_server.handlers.ChannelsStateHandler;
import dorneza.http_server.handlers.ScheduledTaskHandler;
import dorneza.http_server.handlers.SupportedCommandsHandler;
import dorneza.received_command.ReceivedCommand;
import dorneza.received_command.ReceivedCommandType;
import dorneza.tasks.ScheduleTaskController;
import dorneza.terminal.Terminal;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DriverHttpServerTest {

    @Test
    void eachPageAnswersWithItsOwnContent() throws Exception {
        ChannelsStateHandler.changeChannelState("77", ChannelState.Working);
        Terminal.getInstance().addEventToTerminal("77", new ReceivedCommand(ReceivedCommandType.OK, "OK", true));
        ScheduledTaskHandler.addTaskController("77", new ScheduleTaskController());
        SupportedCommandsHandler.updateSupportedCommands("77", new SupportedCommands());

        // Kept in insertion order, so the loop fetches the pages in this order and stops at the
        // first page whose body lacks its fragment.
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("/", "Контроллер модема");
        // ChannelState.Working, set above, must show in the state table as the Russian word for
        // active.
        pages.put("/state", "<td align=\"center\">77</td><td align=\"center\">Активен</td>");
        pages.put("/events", "Статистика по передаваемым событиям");
        pages.put("/config", "Server:\t127.0.0.1:7101");
        pages.put("/comports", "[");
        pages.put("/commands", "Список транслируемым на прибор команд");
        pages.put("/terminal", "href=\"/terminal?channel=77\"");
        pages.put("/storage", "Информация по хранилищу SMS");
        pages.put("/selftest", "version:     " + VersionController.getBuildVersion());
        pages.put("/send", "Не задан канал");
        pages.put("/task", "href=\"/task?channel=77\"");
        pages.put("/supported", "77\nCBST: X\nCPMS: OK");
        pages.put("/threads", "\"threads\":[");
        // A filter value that is not a number must give a JSON error whose description is the
        // message of the failed number parse, not a page.
        pages.put("/threads?filterCpuUsage=many", "{\"result\":\"error\",\"description\":\"For input string: \\\"many\\\"\"}");
        pages.put("/memory", "\"maxHeap\"");
        pages.put("/version", VersionController.getBuildVersion());
        pages.put("/pid", GsmModemDriver.getPID());
        pages.put("/unsaved", "Несохраненных ошибок нет");
        pages.put("/all", "href=\"/favicon.ico\"");

        DriverHttpServer server = new DriverHttpServer();
        server.start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            for (Map.Entry<String, String> page : pages.entrySet()) {
                // Bodies come back as raw bytes and are decoded as UTF-8 here, so the Cyrillic
                // fragments compare correctly. The favicon check below uses the bytes unchanged.
                String body = new String(get(client, server, page.getKey()), StandardCharsets.UTF_8);
                assertTrue(body.contains(page.getValue()), page.getKey() + " answered: " + body);
            }
            assertArrayEquals(Files.readAllBytes(Path.of("res/favicon.ico")), get(client, server, "/favicon.ico"));
        } finally {
            // The server is stopped in finally, so a failed assertion still releases its port.
            server.stop();
        }
    }

    private static byte[] get(HttpClient client, DriverHttpServer server, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .timeout(Duration.ofSeconds(15)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }
}
