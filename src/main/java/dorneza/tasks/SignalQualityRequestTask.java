/*
 * Sends the modem's signal-quality request on one channel every 179 seconds; each run first sleeps
 * one second (1000 ms) and then sends.
 */
package dorneza.tasks;

import dorneza.at_commands.ModemATCommands;
import dorneza.prototypes.event_source.EventSourcePrototype;

/**
 * Задание проверяет уровень сигнала
 */
public class SignalQualityRequestTask extends SendCommandScheduleTask {
    private static final long QUALITY_REQUEST_PERIOD = TIME(179, SEC);
    private static final String COMMAND = ModemATCommands.REQUEST_SIGNAL_QUALITY_COMMAND;
    private static final long DELAY = SEC;


    public SignalQualityRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(QUALITY_REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
