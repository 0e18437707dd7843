/*
 * Sends the modem's SIM CCID request on one channel every 297 seconds; each timer run first sleeps
 * 3 seconds and only then sends the command.
 */
package dorneza.tasks;

import dorneza.at_commands.ModemATCommands;
import dorneza.prototypes.event_source.EventSourcePrototype;

public class CCIDRequestTask extends SendCommandScheduleTask {
    private static final long REQUEST_PERIOD = TIME(297, SEC);
    private static final String COMMAND = ModemATCommands.REQUEST_SIM_CCID;
    private static final long DELAY = 3 * SEC;


    public CCIDRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
