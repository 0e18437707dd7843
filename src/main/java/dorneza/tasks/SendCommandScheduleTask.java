/*
 * Shared body for tasks that send one fixed command per period. On each run, if enable is set, it
 * sleeps commandDelay, sends the command on the channel and stamps the time with onAction.
 */
package dorneza.tasks;

import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;

import java.util.TimerTask;

/**
 * Задача отправки команды
 */
public abstract class SendCommandScheduleTask extends ScheduleTask {
    String command;
    //Задержка перед отправкой команды
    long commandDelay;

    public SendCommandScheduleTask(long taskPeriod, String command, EventSourcePrototype eventSourcePrototype, long commandDelay) {
        super(taskPeriod, eventSourcePrototype);
        this.command = command;
        this.commandDelay = commandDelay;
    }

    @Override
    protected void initTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setThreadName();
                try {
                    // enable is false until startTask sets it and false again after stopTask, so
                    // runs outside that window send nothing.
                    if (enable) {
                        try {
                            // An interrupted sleep is ignored and the command is sent right away.
                            Thread.sleep(commandDelay);
                        } catch (InterruptedException e) {

                        }
                        eventSourcePrototype.sendData(command);
                        onAction();
                    }
                } catch (Exception ex) {
                    // Catching here keeps an exception from escaping run(), where it would end the
                    // Timer's thread and every later run.
                    Log.log("tasks", "initTask").error(ex, ex);
                }
            }
        };
        setEnable(enable);
    }
}
