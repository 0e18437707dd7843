/*
 * Keeps a bounded in-memory log of processed events and renders it as an HTML statistics page,
 * together with the send-queue size and the latest send failures. Other code pushes events through
 * addEvent and the queue size through setSendQueueSize, and both land in static fields that every
 * request shares. On each request myHandle reads the limit and clear query parameters and may
 * empty the log. It then builds the page, which sorts a copy of the log newest first and takes
 * failures from the SendingEventsQueueController singleton.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import dorneza.controllers.SendingEventsQueueController;
import dorneza.event.Event;
import dorneza.prototypes.SendEventResult;
import dorneza.util.DateTimeFormatUtil;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static j2html.TagCreator.*;

public class ProcessedEventsHandler extends BaseHttpHandler {

    private static final String LIMIT_KEY = "limit";
    private static final int MAX_EVENT_COUNT = 100;
    private static final int DEFAULT_EVENT_COUNT = 20;
    private static final String CLEAR_KEY = "clear";


    /**
     * Kept in the order events were added, not by create time, and never longer than
     * MAX_EVENT_COUNT.
     */
    private static List<Event> lastEventList = new ArrayList<>(MAX_EVENT_COUNT);
    private static int sendQueueSize = 0;


    public static void addEvent(Event event) {
        // Removes entries from the front, the earliest added, until there is room, so the list
        // holds at most 100 items after the add; the 101st event pushes out the first one.
        while (lastEventList.size() >= MAX_EVENT_COUNT) {
            lastEventList.remove(0);
        }
        lastEventList.add(event);
    }

    public static void clearEventsList() {
        lastEventList.clear();
    }


    public static void setSendQueueSize(int sendQueueSize) {
        ProcessedEventsHandler.sendQueueSize = sendQueueSize;
    }

    public static int getSendQueueSize() {
        return sendQueueSize;
    }

    private static String getEventInfo(Event event) {
        String time = DateTimeFormatUtil.timeFirstFormat(new Timestamp(event.getCreateTime()));
        return time + "\t" + event.getInfo();
    }

    private static String getSendEventResult(SendEventResult sendEventResult) {
        return sendEventResult.asString();
    }


    /**
     * Sorts a new list by create time, newest first, and cuts it to eventLimit, leaving the stored
     * list as it was; with 30 stored events and a limit of 20 the 20 newest come back, a limit
     * above the stored count returns all of them, and 0 returns none.
     */
    public static List<Event> getLastEvents(int eventLimit) {
        return lastEventList.stream()
                .sorted((o1, o2) -> Long.compare(o2.getCreateTime(), o1.getCreateTime()))
                .limit(eventLimit)
                .collect(Collectors.toList());
    }

    public static List<SendEventResult> getLastFailEventsInfo() {
        return SendingEventsQueueController.getInstance().getLastFailEventSendResult();
    }

    private static ContainerTag[] createLastFailEventsList() {
        List<SendEventResult> lastFailEventsInfo = getLastFailEventsInfo();
        if (lastFailEventsInfo.isEmpty()) {
            return new ContainerTag[]{p("Ошибок по передаче данных нет")};
        }
        return lastFailEventsInfo.stream()
                .map(ProcessedEventsHandler::getSendEventResult)
                .map(TagCreator::i).map(it -> TagCreator.div(it, TagCreator.br()))
                .toArray(ContainerTag[]::new);
    }

    private static ContainerTag[] createLastEventsList(int eventLimit) {
        // This check looks at the whole log, so a non-empty log with a limit of 0 gives an empty
        // div instead of this message.
        if (lastEventList.isEmpty()) {
            return new ContainerTag[]{p("Переданных сообщений нет")};
        }
        return getLastEvents(eventLimit).stream()
                .map(ProcessedEventsHandler::getEventInfo).map(TagCreator::i)
                .map(it -> TagCreator.div(it, TagCreator.br()))
                .toArray(ContainerTag[]::new);
    }

    public static String createStatisticPage(int eventLimit) {
        return TagCreator.document(
                TagCreator.html(
                        head(meta().attr("charset=\"utf-8\"")),
                        body(
                                p(a("На главную").withHref("/")),
                                h3("Статистика по передаваемым событиям:"),
                                p("Размер очереди на отправку: " + sendQueueSize),
                                br(),
                                p("Последние " + eventLimit + " отправленных команд:"),
                                div(createLastEventsList(eventLimit)),
                                p("Ощибки передачи данных"),
                                div(createLastFailEventsList())
                        )
                )
        );
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Headers headers = httpExchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; utf-8");
        Map<String, String> queryParam = queryToMap(httpExchange.getRequestURI().getQuery());
        // Falls back to 20 when the parameter is absent.
        String limitParamText = queryParam.getOrDefault(LIMIT_KEY, String.valueOf(DEFAULT_EVENT_COUNT));
        // Clearing happens before the page is built, so the response to a clear request already
        // shows the empty-log message.
        if (queryParam.containsKey(CLEAR_KEY)) {
            clearEventsList();
        }
        int limitParam = DEFAULT_EVENT_COUNT;
        try {
            int parsedLimit = Integer.parseInt(limitParamText);
            // A negative or unparsable value, such as -5 or abc, leaves the limit at 20, while 0
            // is accepted.
            if (parsedLimit >= 0) limitParam = parsedLimit;
        } catch (Exception e) {
            // некорректный лимит: остаётся значение по умолчанию
        }

        writeAnswer(httpExchange, createStatisticPage(limitParam));
    }


}
