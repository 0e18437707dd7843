/*
 * Takes a channel and a raw command from the query string, queues the command for that channel,
 * and answers with an HTML page that reports the result and links to that channel's terminal. A
 * request missing either parameter gets a short message, and nothing is queued.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.send_command.CommandQueue;
import dorneza.send_command.SendCommand;
import dorneza.send_command.SendCommandBuilder;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.Map;

import static j2html.TagCreator.*;

public class SendCommandHandler extends BaseHttpHandler {

    /**
     * канал, в который отправляется команда
     */

    private static final String CHANNEL_NAME_KEY = "channel";

    /**
     * команда, отправляемая в канал
     */

    private static final String COMMAND_KEY = "command";

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {

        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

        // The channel is checked before the command, so a request lacking both reports only the
        // missing channel.
        if (!params.containsKey(CHANNEL_NAME_KEY)) {
            writeAnswer(httpExchange, wrapPlainTextToHtml("Не задан канал"));
            return;
        }
        if (!params.containsKey(COMMAND_KEY)) {
            writeAnswer(httpExchange, wrapPlainTextToHtml("Не определена команда"));
            return;
        }

        String channelName = params.get(CHANNEL_NAME_KEY);
        String command = params.get(COMMAND_KEY);

        String result = "";
        // The message repeats the command and channel text exactly as received.
        if (sendCommand(channelName, command)) {
            result = "Успешно отправлена команда " + command + " в канал " + channelName;
        } else {
            result = "Ошибка отправки команды " + command + " в канал " + channelName;
        }
        String htmlAnswer = TagCreator.document(
                TagCreator.html(
                        head(meta().attr("charset=\"utf-8\"")),
                        body(
                                createSendCommandResultWithTerminalRef(result, channelName)
                        )
                )
        );
        writeAnswer(httpExchange, htmlAnswer);
    }

    private ContainerTag createSendCommandResultWithTerminalRef(String result, String channelName) {
        // Puts the result text, a caption and the terminal link built by TerminalHandler in one
        // div.
        return div(p(result), p("Открыть терминал:"),
                TerminalHandler.getChannelTerminalRef(channelName));
    }

    /**
     * Builds the command with SendCommandBuilder, adds it to the shared CommandQueue singleton and
     * returns true once add returns.
     */
    private boolean sendCommand(String channelName, String command) {
        SendCommand sendCommand = new SendCommandBuilder()
                .setChannel(channelName)
                .setCommandValue(command).createCommand();
        CommandQueue.getInstance().add(sendCommand);
        return true;
    }

}
