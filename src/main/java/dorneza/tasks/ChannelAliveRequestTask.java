/*
 * Sends a bare "AT" on one channel every 40 seconds to check that the channel still answers.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;

/**
 * Запрос состояния канала
 */
public class ChannelAliveRequestTask extends SendCommandScheduleTask {
    private static final long ALIVE_REQUEST_PERIOD = TIME(40, SEC);
    private static final String COMMAND = "AT";
    /**
     * Zero delay means the command goes out as soon as the timer fires.
     */
    private static final long DELAY = 0;


    public ChannelAliveRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(ALIVE_REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
