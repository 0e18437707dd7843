/*
 * Serves a small control page for each channel's timer tasks. With no channel parameter it lists
 * links to every registered channel. With a channel parameter it lists that channel's tasks and
 * can switch one on or off. Controllers are registered through addTaskController into a shared
 * concurrent map. A task is addressed by its class simple name, and the page sent after a toggle
 * is built from the same task list, so it already shows the new state.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.tasks.ScheduleTask;
import dorneza.tasks.ScheduleTaskController;

import j2html.TagCreator;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import static j2html.TagCreator.*;

/**
 * класс для обработки запросов для управления задачами запланированными по таймеру:
 * показывает задачи канала, их состояние (включено/выключено) и ссылку для включения/выключения
 */
public class ScheduledTaskHandler extends BaseHttpHandler {

    /**
     * статическая мапа с контроллерами всех каналов
     */
    public static Map<String, ScheduleTaskController> channelTaskMap = new ConcurrentHashMap<>();


    /**
     * Registering a second controller under the same name replaces the first.
     */
    public static void addTaskController(String channelName, ScheduleTaskController controller) {
        channelTaskMap.put(channelName, controller);
    }


    private Tag createTaskLastActionInfo(ScheduleTask task) {
        // Prints the task period in seconds after p: and the last send time after lp:, as the task
        // reports them.
        return div("p:"+task.getTaskPeriodSec() + ", lp:" + task.getLastSendTime());
    }

    private Tag createTaskControl(ScheduleTask task, String channel) {
        boolean enable = task.isEnable();
        String simpleName = task.getClass().getSimpleName();
        String status = enable ? "enable now" : "disable now";
        Tag control;
        // The link always offers the opposite state: an enabled task gets [0] with control=off,
        // and a disabled one gets [1] with control=on.
        if (enable) {
            control = a("[0]")
                    .withHref("/task?channel=" + channel + "&taskName=" + simpleName + "&control=off");
        } else {
            control = a("[1]")
                    .withHref("/task?channel=" + channel + "&taskName=" + simpleName + "&control=on");
        }
        Tag taskInfo = createTaskLastActionInfo(task);

        return p(div(simpleName + " " + status), control, taskInfo);
    }

    private Tag[] createTaskTagList(ScheduleTask[] tasks, String channel) {
        // Each task becomes a paragraph holding its name and status, the toggle link and the
        // timing line, wrapped in a div followed by a line break.
        return Stream.of(tasks)
                .map((task) -> createTaskControl(task, channel))
                .map(tag -> TagCreator.div(tag, TagCreator.br()))
                .toArray(Tag[]::new);
    }

    private String getTaskList(List<ScheduleTask> taskList, String channel) {
        Tag[] taskTag = createTaskTagList(taskList.toArray(new ScheduleTask[0]), channel);
        return TagCreator.document(
                html(
                        head(meta().attr("charset=\"utf-8\"")),
                        body(
                                div(
                                        div(taskTag)
                                )
                        )
                )
        );
    }

    private String getChannelList(Set<String> channelList) {
        // The anchors sit side by side in one div, with no separator between them.
        Tag[] channelTags = channelList.stream()
                .map(it -> getChannelTerminalRef(it))
                .toArray(Tag[]::new);
        return TagCreator.document(
                html(
                        head(meta().attr("charset=\"utf-8\"")),
                        body(
                                div(
                                        div(channelTags)
                                )
                        )
                )
        );
    }


    public static Tag getChannelTerminalRef(String channelName) {
        return a(channelName).withHref("/task?channel=" + channelName);
    }


    @Override
    public void myHandle(HttpExchange he) throws IOException {
        Map<String, String> params = queryToMap(he);
        if (params.containsKey("channel")) {
            String channelName = params.get("channel");
            ScheduleTaskController taskController = channelTaskMap.getOrDefault(channelName, null);
            // An unknown channel gets a plain-text answer instead of a page.
            if (taskController == null) {
                writeAnswer(he, "channel not found");
                return;
            }
            List<ScheduleTask> taskList = taskController.getTaskList();
            if (params.containsKey("taskName")) {
                String taskName = params.get("taskName");
                // Because tasks are matched by simple class name, if two tasks share a class only
                // the first in the controller's list can be found and toggled.
                ScheduleTask foundTask = taskList.stream()
                        .filter(it -> it.getClass().getSimpleName().equals(taskName))
                        .findFirst()
                        .orElse(null);
                if (foundTask == null) {
                    writeAnswer(he, "task not found");
                    return;
                }
                if (params.containsKey("control")) {
                    String control = params.get("control");
                    // Only on or enable and off or disable change the task; any other control
                    // value, or none, just shows the list again.
                    if (control.equals("on") || control.equals("enable")) {
                        foundTask.setEnable(true);
                    }
                    if (control.equals("off") || control.equals("disable")) {
                        foundTask.setEnable(false);
                    }

                }

            }
            writeAnswer(he, getTaskList(taskList, channelName));
            return;
        }
        // Reached only when there is no channel parameter; the names come from the map's key set,
        // so their order is not fixed.
        Set<String> keySet = channelTaskMap.keySet();
        writeAnswer(he, getChannelList(keySet));


    }
}
