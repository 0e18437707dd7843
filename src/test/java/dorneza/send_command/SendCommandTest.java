/*
 * Two ServerSockets stand in for the modems of channels A and B, and each
 * OutcomingSocketEventSource connects to its own. Commands are queued through the /send page
 * before any sender task exists. Then one IncomeCommandsSenderTask per channel writes them out,
 * and the test reads each line as it arrives, requiring the order of each channel and nothing
 * crossing between channels.
 */
package dorneza.send_command;

import dorneza.http_server.DriverHttpServer;
import dorneza.prototypes.event_source.OutcomingSocketEventSource;
import dorneza.tasks.IncomeCommandsSenderTask;
import dorneza.tasks.ScheduleTaskController;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SendCommandTest {

    @Test
    void commandsFromTheSendPageReachOnlyTheirChannelInOrder() throws Exception {
        DriverHttpServer server = new DriverHttpServer();
        server.start();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket modemA = new ServerSocket(0); ServerSocket modemB = new ServerSocket(0)) {
            OutcomingSocketEventSource channelA = new OutcomingSocketEventSource("localhost", modemA.getLocalPort(), "A", null);
            OutcomingSocketEventSource channelB = new OutcomingSocketEventSource("localhost", modemB.getLocalPort(), "B", null);
            // accept returns only once the source built above has connected to it.
            Socket lineA = modemA.accept();
            Socket lineB = modemB.accept();

            HttpClient client = HttpClient.newHttpClient();
            assertTrue(send(client, server, "channel=A&command=ATI").contains("Успешно отправлена команда ATI в канал A"));
            send(client, server, "channel=B&command=AT+CCID");
            send(client, server, "channel=A&command=AT+CSQ");
            // The value is given with a doubled '=' and must reach channel A as AT+CMGD=0,1, as
            // asserted below.
            send(client, server, "channel=A&command=AT+CMGD==0,1");
            // Requests missing the channel or the command are answered with an error text and must
            // queue nothing; otherwise extra lines would show up among those read below.
            assertTrue(send(client, server, "command=ATI").contains("Не задан канал"));
            assertTrue(send(client, server, "channel=A").contains("Не определена команда"));

            ScheduleTaskController tasks = new ScheduleTaskController();
            tasks.addTask(new IncomeCommandsSenderTask(channelA));
            tasks.addTask(new IncomeCommandsSenderTask(channelB));

            BufferedReader inA = new BufferedReader(new InputStreamReader(lineA.getInputStream()));
            BufferedReader inB = new BufferedReader(new InputStreamReader(lineB.getInputStream()));
            assertEquals("ATI", inA.readLine());
            assertEquals("AT+CSQ", inA.readLine());
            assertEquals("AT+CMGD=0,1", inA.readLine());
            assertEquals("AT+CCID", inB.readLine());
            // After its one command, channel B must stay silent: readLine has to time out after
            // one second, which shows that none of A's commands was written to B.
            lineB.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, inB::readLine);
            tasks.stopAllTasks();
        } finally {
            server.stop();
        }
    }

    private static String send(HttpClient client, DriverHttpServer server, String query) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + "/send?" + query)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
