/*
 * Writes a settings file to a temporary folder, loads it through FileLoader and parses it, then
 * checks the server settings and the channel lines that getInfo prints. The second test checks
 * that a document without a server block is rejected.
 */
package dorneza.configuration;

import dorneza.io.FileLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonConfigurationParserTest {

    @Test
    void settingsFileBecomesTheConfigurationThatConfigPrints(@TempDir Path folder) throws Exception {
        Path settings = folder.resolve("settings.json");
        // Six ports: three complete ones, then one without a phone, one without a port and one
        // without a type.
        Files.writeString(settings, "{\"server\":{\"address\":\"localhost\",\"port\":7200,\"alt_port\":7201},\"ports\":["
                + "{\"phone\":\"100\",\"type\":\"COM\",\"port\":3,\"ccid\":\"89701012345678\"},"
                + "{\"phone\":\"200\",\"type\":\"IP_OUT\",\"port\":9101,\"address\":\"localhost\"},"
                + "{\"phone\":\"300\",\"type\":\"COM\",\"port\":\"/dev/ttyUSB0\"},"
                + "{\"type\":\"IP\",\"port\":9102},{\"phone\":\"400\",\"type\":\"IP\"},{\"phone\":\"500\",\"port\":9103}]}");

        Configuration configuration = new JsonConfigurationParser().parseConfigurationFromJSON(FileLoader.loadFile(settings.toFile()));

        String info = configuration.getInfo();
        assertTrue(info.startsWith("Server:\tlocalhost:7200\n"), info);
        assertEquals(7201, configuration.getServerInfo().getServerAlternativePort());
        // A numeric COM port becomes the name COMn while a string port is kept as given, and a
        // missing ccid prints as null.
        assertTrue(info.contains("100:\tCOM COM3\t89701012345678\n"), info);
        assertTrue(info.contains("200:\tIP_OUT 9101\tnull\n"), info);
        assertTrue(info.contains("300:\tCOM /dev/ttyUSB0\tnull\n"), info);
        assertEquals("localhost", configuration.getChannelInfoMap().get("200").getServerAddress());
        // Only the three complete entries remain; the ones missing a phone, a port or a type are
        // not counted.
        assertEquals(3, configuration.getChannelInfo().length);
    }

    @Test
    void settingsWithoutServerAreRejected() {
        // Any exception type satisfies this check.
        assertThrows(Exception.class, () -> new JsonConfigurationParser().parseConfigurationFromJSON("{\"ports\":[]}"));
    }
}
