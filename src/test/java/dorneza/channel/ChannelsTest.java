package dorneza.channel;

import dorneza.GsmModemDriver;
import dorneza.StubProcess;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;
import dorneza.controllers.DeltaModemEventHandler;
import dorneza.http_server.DriverHttpServer;
import dorneza.prototypes.KROSDriverEventSender;
import dorneza.prototypes.event_source.OutcomingSocketEventSource;
import dorneza.prototypes.event_source.SocketEventSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An IP_OUT channel to a listening modem stand-in and IP channels that connecting ones reach, one
 * of them late, started as GsmModemDriver.startWithConfig starts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChannelsTest {
    private static StubProcess eventServer;
    private static StubProcess listeningModem;
    private static StubProcess connectingModem;
    private static StubProcess lateModem;
    private static int serverPort;
    private static int latePort;
    /**
     * The late modem's start is timed from this moment.
     */
    private static long started;
    private static DriverHttpServer httpServer;

    @BeforeAll
    static void startStandInsAndChannels() throws Exception {
        serverPort = StubProcess.freePort();
        int listeningPort = StubProcess.freePort();
        int connectingPort = StubProcess.freePort();
        latePort = StubProcess.freePort();
        eventServer = new StubProcess("stubs/EventServer.java", String.valueOf(serverPort));
        listeningModem = new StubProcess("stubs/GsmModem.java", "listen", String.valueOf(listeningPort), "17", "89701010000000000011");
        connectingModem = new StubProcess("stubs/GsmModem.java", "connect", String.valueOf(connectingPort), "25", "89701010000000000022");
        eventServer.await("event server on port");
        listeningModem.await("modem listening");
        connectingModem.await("modem connecting");

        Configuration configuration = new Configuration();
        configuration.setServerInfo(new ServerInfo("localhost", serverPort));
        // IP_OUT connects out to the listening modem, so it needs an address as well; IP channels
        // only get the port that their modem connects to.
        ChannelInfo ipOut = new ChannelInfo("101", ChannelType.IP_OUT, listeningPort);
        ipOut.setServerAddress("localhost");
        configuration.addChannel(ipOut);
        configuration.addChannel(new ChannelInfo("102", ChannelType.IP, connectingPort));
        // No modem uses latePort yet, so channel 103's first attempt finds none.
        configuration.addChannel(new ChannelInfo("103", ChannelType.IP, latePort));
        GsmModemDriver.startWithConfig(configuration);
        started = System.currentTimeMillis();
        // The HTTP server is what awaitWorking and state query for channel states.
        httpServer = new DriverHttpServer();
        httpServer.start();
    }

    @AfterAll
    static void stopStandIns() {
        httpServer.stop();
        List.of(eventServer, listeningModem, connectingModem).forEach(StubProcess::close);
        // lateModem exists only if the Order 0 test got as far as starting it, hence the null
        // check.
        if (lateModem != null) {
            lateModem.close();
        }
    }

    @Test
    @Order(0)
    void ipChannelComesUpWhenItsModemConnectsAfterTheFirstAttempt() throws Exception {
        // the first attempt waits about 6 s for data
        Thread.sleep(Math.max(0, started + 8000 - System.currentTimeMillis()));
        lateModem = new StubProcess("stubs/GsmModem.java", "connect", String.valueOf(latePort), "21", "89701010000000000033");
        awaitWorking("103");
        // A CCID event carrying the late modem's CCID under channel 103 shows that data flowed
        // both ways after the late connect.
        eventServer.await("\"eventType\":\"ccid\",\"content\":\"89701010000000000033\",\"channelKey\":\"103\"");
    }

    @Test
    @Order(1)
    void ipOutChannelComesUpAndReportsSignalAndCcid() throws Exception {
        awaitWorking("101");
        // 17 is the signal level given to the listening modem in setup.
        eventServer.await("\"eventType\":\"signal-level\",\"level\":17");
        eventServer.await("\"eventType\":\"ccid\",\"content\":\"89701010000000000011\",\"channelKey\":\"101\"");
    }

    @Test
    @Order(2)
    void incomingVoiceCallIsAnsweredHungUpAndReported() throws Exception {
        awaitWorking("101");
        listeningModem.type("call +79161112233");
        eventServer.await("\"eventType\":\"voice-call\",\"channelKey\":\"101\",\"phoneNumber\":\"+79161112233\"");
        List<String> commands = listeningModem.printed();
        assertTrue(commands.contains("<- ATA") && commands.indexOf("<- ATA") < commands.indexOf("<- ATH"), commands.toString());

        // an IP channel keeps its modem's connection, so the ring reaches it and ATH goes out
        awaitWorking("102");
        connectingModem.type("call +79161112244");
        eventServer.await("\"eventType\":\"voice-call\",\"channelKey\":\"102\",\"phoneNumber\":\"+79161112244\"");
        commands = connectingModem.printed();
        assertTrue(commands.contains("<- ATA") && commands.indexOf("<- ATA") < commands.indexOf("<- ATH"), commands.toString());
    }

    @Test
    @Order(4)
    void aHangUpThatCannotBeSentEndsWhenItsChannelIsStoppedAndTheCallIsReported() throws Exception {
        // This handler is wired straight to the event server, outside the running driver, and
        // channel 104 has no modem behind it.
        DeltaModemEventHandler handler = new DeltaModemEventHandler(new KROSDriverEventSender("localhost", serverPort));
        // no modem ever connects, so every send fails
        SocketEventSource noModem = new SocketEventSource(StubProcess.freePort(), "104", handler);
        Thread ringing = new Thread(() -> {
            try {
                // A caller ID with a ring, then a second ring; the hang-up these lead to can only
                // go through noModem.
                handler.processCommand("\r\n+CLIP: \"+79161112255\",145\r\n\r\n+CRING: VOICE\r\n", "104", noModem);
                handler.processCommand("\r\n+CRING: VOICE\r\n", "104", noModem);
            } catch (Exception ex) {
                // reported by the assertions below
            }
        });
        ringing.setDaemon(true);
        ringing.start();
        Thread.sleep(2000);
        ringing.interrupt();
        ringing.join(3000);
        // The source is closed after the join, and isAlive is checked only afterwards, so the
        // thread may end on either the interrupt or the close.
        noModem.close();
        assertFalse(ringing.isAlive());
        // The call must still be reported to the event server even though the hang-up never went
        // out.
        eventServer.await("\"eventType\":\"voice-call\",\"channelKey\":\"104\",\"phoneNumber\":\"+79161112255\"");
    }

    @Test
    @Order(5)
    void anIpOutSourceReconnectsWhenItsModemClosesAndClosedSourcesStop() throws Exception {
        try (ServerSocket modem = new ServerSocket(0)) {
            // A plain server socket plays the modem; the 10 s accept timeout makes a source that
            // never connects fail the test instead of hanging it.
            modem.setSoTimeout(10000);
            OutcomingSocketEventSource source = new OutcomingSocketEventSource("localhost", modem.getLocalPort(), "105", null);
            source.start();
            // The first connection is accepted and closed at once, which is the modem closing on
            // the source.
            modem.accept().close();
            // after the modem's close the source connects again, about 5 s later
            try (Socket again = modem.accept()) {
                // Closing the source while it is connected must end its thread within 8 s.
                source.close();
                source.join(8000);
                assertFalse(source.isAlive());
            }
        }
        // a source whose port is taken has no server socket to close
        try (ServerSocket taken = new ServerSocket(0)) {
            // Closing a source that could not bind its port must not throw.
            new SocketEventSource(taken.getLocalPort(), "106", null).close();
        }
    }

    @Test
    @Order(3)
    void ipChannelComesUpAndItsAnswersKeepItWorking() throws Exception {
        awaitWorking("102");
        long working = System.currentTimeMillis();
        eventServer.await("\"eventType\":\"signal-level\",\"level\":25");
        eventServer.await("\"eventType\":\"ccid\",\"content\":\"89701010000000000022\",\"channelKey\":\"102\"");
        // a channel that hears no answer for 40 s after its 5 s start faults
        Thread.sleep(Math.max(0, working + 50000 - System.currentTimeMillis()));
        // This check runs 50 s after the channel first became active, past the window in which
        // silence would fault it, and the server must never have printed a fault.
        assertEquals("102:Активен", state("102"));
        assertTrue(eventServer.printed().stream().noneMatch(line -> line.contains("\"fault\"")), eventServer.printed().toString());
    }

    private static void awaitWorking(String channel) throws Exception {
        // Polls up to 60 times every 500 ms, about 30 s, then asserts so that a failure shows the
        // last state seen.
        for (int i = 0; i < 60 && !state(channel).equals(channel + ":Активен"); i++) {
            Thread.sleep(500);
        }
        assertEquals(channel + ":Активен", state(channel));
    }

    private static String state(String channel) throws Exception {
        // The whole response body is compared with "<channel>:Активен".
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + httpServer.getPort() + "/state?channel=" + channel)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
