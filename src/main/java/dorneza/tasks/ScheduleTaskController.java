/*
 * Keeps every task it has started. addChannel starts a fixed set of ten tasks for one channel.
 * stopAllTasks stops the tasks but leaves them in the list.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTaskController {
    private List<ScheduleTask> taskList = new ArrayList<>();

    public void addTask(ScheduleTask task) {
        // The task is scheduled before it enters the list, so every listed task has already been
        // started.
        task.startTask();
        taskList.add(task);
    }


    public void addChannel(EventSourcePrototype eventSourcePrototype) {
        addTask(new SignalQualityRequestTask(eventSourcePrototype));
        addTask(new NetRegistrationRequestTask(eventSourcePrototype));
        addTask(new ChannelAliveRequestTask(eventSourcePrototype));
        addTask(new UnreadSMSRequestTask(eventSourcePrototype));
        addTask(new SMSStorageRequestTask(eventSourcePrototype));
        addTask(new CCIDRequestTask(eventSourcePrototype));
        addTask(new IncomeCommandsSenderTask(eventSourcePrototype));
        addTask(new CellularResultCodeRequestTask(eventSourcePrototype));
        addTask(new SMSRegimeRequestTask(eventSourcePrototype));
        addTask(new SendSMSCommandsTask(eventSourcePrototype));
    }

    public void stopAllTasks() {
        taskList.forEach(ScheduleTask::stopTask);
    }

    /**
     * Only empties the list and does not stop anything; a task removed while still running keeps
     * its Timer alive.
     */
    public void clearTasks() {
        taskList.clear();
    }

    public List<ScheduleTask> getTaskList() {
        return taskList;
    }
}
