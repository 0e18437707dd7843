/*
 * Holds the latest SMS storage snapshot for each channel and renders all of them as one HTML page.
 * For each channel the page shows memory usage, the parsed messages and links that send SMS
 * management commands to that channel. Snapshots arrive through updateSMSStorageInfo, which
 * overwrites any earlier snapshot for the same channel name. The page is rebuilt from the shared
 * static map on every request.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.at_commands.ModemATCommands;
import dorneza.sms.SMSStorageInfo;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static j2html.TagCreator.*;

/**
 * хранит текущую информацию по хранилищу смс конкретной сим карты из каждого
 * канала.
 */
public class SMSStorageHandler extends BaseHttpHandler {

    /**
     * A plain HashMap, so channels appear on the page in hash order, not in the order they were
     * added.
     */
    private static Map<String, SMSStorageInfo> allChannelsSmsStorageInfoMap = new HashMap<>();


    public static void updateSMSStorageInfo(String channelName, SMSStorageInfo smsStorageInfo) {
        allChannelsSmsStorageInfoMap.put(channelName, smsStorageInfo);
    }

    public static SMSStorageInfo getSmsStorageInfo(String channelName) {
        // An unknown channel yields a fresh empty SMSStorageInfo that is not put into the map, so
        // later lookups for it still miss.
        return allChannelsSmsStorageInfoMap.getOrDefault(channelName, new SMSStorageInfo());
    }

    public static Map<String, SMSStorageInfo> getAllChannelsSmsStorageInfoMap() {
        // Returns the map itself, so callers see the live contents and can change them.
        return allChannelsSmsStorageInfoMap;
    }

    private static Tag[] getChannelSMSStorageInfo(String channelName) {
        SMSStorageInfo smsStorageInfo = allChannelsSmsStorageInfoMap.get(channelName);
        // Covers both a missing channel and one mapped to null; in either case a single paragraph
        // stands in for the whole channel block.
        if (!allChannelsSmsStorageInfoMap.containsKey(channelName) || smsStorageInfo == null) {
            return new ContainerTag[]{p("Данные по каналу не найдены")};
        }
        List<Tag> allTagsList = new ArrayList<>();

        allTagsList.add(h2("Канал " + channelName));

        allTagsList.add(p(smsStorageInfo.getMemoryUsageTextInfo()));
        allTagsList.add(p("Разобранные SMS"));
        // Adds one paragraph per parsed message, in the order getAllSMS returns them.
        Arrays.stream(smsStorageInfo.getAllSMS())
                .forEach(sms -> allTagsList.add(p(sms)));
        allTagsList.add(br());
        // The links appear in this order: delete all, delete read, request read, request unread,
        // each followed by a line break.
        allTagsList.add(createClearAllSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createClearAllReadSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createGetAllReadedSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createGetAllUnReadedSMSLink(channelName));
        allTagsList.add(br());

        return allTagsList.toArray(new Tag[0]);
    }

    private static String escapeCommandValue(String value) {
        // Doubles every equals sign in the command, so a value of a=b is written into the link as
        // a==b; text with no equals sign is unchanged.
        return value.replace("=", "==");
    }

    private static Tag createClearAllReadSMSLink(String channelName) {
        // Builds a link with the same channel and command query keys that SendCommandHandler
        // reads; the channel name is concatenated as it is.
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue(ModemATCommands.DELETE_ALL_READ_SMS_COMMAND);
        return p(a("Удалить все прочитанные SMS").withHref(href));
    }

    private static Tag createClearAllSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue(ModemATCommands.DELETE_ALL_SMS_COMMAND);
        return p(a("Удалить все SMS").withHref(href));
    }

    private static Tag createGetAllReadedSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue(ModemATCommands.REQUEST_READ_SMS_COMMAND);
        return p(a("Получить все прочитанные SMS").withHref(href));
    }

    private static Tag createGetAllUnReadedSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue(ModemATCommands.REQUEST_UNREAD_SMS_COMMAND);
        return p(a("Получить все непрочитанные SMS").withHref(href));
    }

    private static Tag[] getAllSMSStorageInfo() {
        List<Tag> allContainerTags = new ArrayList<>();
        allChannelsSmsStorageInfoMap.keySet()
                .forEach(channelName -> Collections.addAll(allContainerTags, getChannelSMSStorageInfo(channelName)));
        return allContainerTags.toArray(new Tag[0]);
    }


    public static String createStatisticPage() {
        return TagCreator.document(
                TagCreator.html(
                        head(meta().attr("charset=\"utf-8\"")),
                        body(
                                p(a("На главную").withHref("/")),
                                h3("Информация по хранилищу SMS"),
                                br(),
                                div(getAllSMSStorageInfo())
                        )
                )
        );
    }


    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        writeAnswer(httpExchange, createStatisticPage());
    }


}
