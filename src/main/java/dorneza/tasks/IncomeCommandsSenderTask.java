/*
 * Every 10 seconds, drains the shared CommandQueue of the commands addressed to this channel and
 * writes each command's value to the channel.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.send_command.CommandQueue;
import dorneza.send_command.SendCommand;

import java.util.TimerTask;

/**
 * Таск выполняет отправку команд из очереди {@link CommandQueue}
 */
public class IncomeCommandsSenderTask extends ScheduleTask {
    private static final long REQUEST_PERIOD = 10 * SEC;


    public IncomeCommandsSenderTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, eventSourcePrototype);
    }


    @Override
    protected void initTask() {
        // The name is captured once, when the TimerTask is built, so a running task keeps the old
        // name until restartTask calls initTask again.
        final String channelName = eventSourcePrototype.getChannelName();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setThreadName();
                // Loops until the queue reports nothing left for this channel; a null from
                // getNextToChannel is skipped and the loop asks again.
                while (CommandQueue.getInstance().hasNextToChannel(channelName)) {
                    SendCommand sendCommand = CommandQueue.getInstance().getNextToChannel(channelName);
                    if (sendCommand != null) {
                        eventSourcePrototype.sendData(sendCommand.getCommandValue());
                    }
                }
            }
        };
    }
}
