/*
 * Starts the whole driver with one IP channel that no modem ever reaches, connects a plain socket
 * to port 2500 and reads messages until the channel reports it is waiting for data. Each message
 * is read with readUTF, so the driver must frame it as DataOutputStream.writeUTF does: a two-byte
 * length, then modified UTF-8.
 */
package dorneza.data_server_socket;

import dorneza.GsmModemDriver;
import dorneza.StubProcess;
import dorneza.channel.ChannelType;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DataServerSocketTest {

    @Test
    void clientOnTheChannelEventSocketReceivesItsProgress() throws Exception {
        // no modem ever connects, so the channel keeps waiting for data and telling so
        Configuration configuration = new Configuration();
        configuration.setServerInfo(new ServerInfo("localhost", StubProcess.freePort()));
        configuration.addChannel(new ChannelInfo("103", ChannelType.IP, StubProcess.freePort()));
        GsmModemDriver.startWithConfig(configuration, false);

        try (Socket client = connect(2500)) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            String line = in.readUTF();
            while (!line.contains("waiting data")) {
                line = in.readUTF();
            }
            // The expected tail holds the channel type, the port picked by freePort and the
            // channel key, and the trailing CR LF is part of the message itself.
            assertTrue(line.endsWith(":c: IP, p: " + configuration.getChannelInfoMap().get("103").getPort() + ", n:103\r\n"), line);
        }
    }

    /**
     * Makes 51 attempts 100 ms apart, about five seconds, and rethrows the last failure once i
     * reaches 50, because the test cannot tell when the driver's port opens.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException ex) {
                if (i == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }
}
