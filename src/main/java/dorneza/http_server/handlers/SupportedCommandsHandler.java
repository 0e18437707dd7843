/*
 * Collects the supported-command descriptions reported for each channel and returns them all as
 * plain text: each channel name is followed by its description, and the blocks are joined by
 * newlines.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.controllers.supported_commands.SupportedCommands;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SupportedCommandsHandler extends BaseHttpHandler {


    private static Map<String, SupportedCommands> supportedCommandsMap = new HashMap<>();

    public static void updateSupportedCommands(String channelName, SupportedCommands supportedCommands) {
        // Both branches store the new value under the channel name, so the latest report always
        // replaces the earlier one.
        if (supportedCommandsMap.containsKey(channelName)) {
            supportedCommandsMap.replace(channelName, supportedCommands);
        } else {
            supportedCommandsMap.put(channelName, supportedCommands);
        }
    }


    @Override
    public void myHandle(HttpExchange he) throws IOException {
        // With no channels reported the answer is an empty string; the order of channels follows
        // the HashMap.
        String commandsInfo = supportedCommandsMap.entrySet().stream()
                .map(t -> t.getKey() + "\n" + t.getValue().getCommandsInfo())
                .collect(Collectors.joining("\n"));
        writeAnswer(he, commandsInfo);
    }
}
