/*
 * Runs the event-server and modem stubs as separate processes and bridges the modem's TCP port to
 * a pseudo-terminal at /dev/ttyUSB77 with socat. It then preloads a COM channel on that device
 * whose configured SIM CCID differs from the one the modem stub is started with. The test requires
 * the modem to be asked AT+CCID and the server to receive an event for channel 109 with an empty
 * eventType.
 */
package dorneza.preloader;

import dorneza.GsmModemDriver;
import dorneza.StubProcess;
import dorneza.channel.ChannelType;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs socat and the right to make /dev/ttyUSB77, as README says for COM channels.
 */
class PreloaderTest {

    @Test
    void preloadAsksTheServerToReconfigureAChannelWhoseSimNoPortCarries() throws Exception {
        int serverPort = StubProcess.freePort();
        int modemPort = StubProcess.freePort();
        try (StubProcess eventServer = new StubProcess("stubs/EventServer.java", String.valueOf(serverPort));
             StubProcess modem = new StubProcess("stubs/GsmModem.java", "listen", String.valueOf(modemPort), "20", "89701010000000000033")) {
            eventServer.await("event server on port");
            modem.await("modem listening");
            Process serialLine = new ProcessBuilder("socat", "pty,link=/dev/ttyUSB77,raw,echo=0", "tcp:localhost:" + modemPort).start();
            try {
                // Waits up to five seconds for socat to create the link. If the link never
                // appears, the loop just ends and the test goes on without it.
                for (int i = 0; i < 50 && !Files.exists(Path.of("/dev/ttyUSB77")); i++) {
                    Thread.sleep(100);
                }
                Configuration configuration = new Configuration();
                configuration.setServerInfo(new ServerInfo("localhost", serverPort));
                ChannelInfo channel = new ChannelInfo("109", ChannelType.COM, "/dev/ttyUSB77");
                channel.setSimCCID("89701019999999999999");
                configuration.addChannel(channel);

                GsmModemDriver.preload(configuration);

                modem.await("<- AT+CCID");
                assertTrue(eventServer.await("\"channelKey\":\"109\"").endsWith("{\"eventType\":\"\",\"channelKey\":\"109\"}"));
            } finally {
                // destroy runs in finally, so socat does not keep the link after a failure.
                serialLine.destroy();
            }
        }
    }
}
