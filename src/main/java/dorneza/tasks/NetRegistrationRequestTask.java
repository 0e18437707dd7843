/*
 * Sends the modem's network-registration request on one channel every 118 seconds; each run sleeps
 * 2 seconds before sending.
 */
package dorneza.tasks;

import dorneza.at_commands.ModemATCommands;
import dorneza.prototypes.event_source.EventSourcePrototype;

public class NetRegistrationRequestTask extends SendCommandScheduleTask {
    private static final long REQUEST_PERIOD = TIME(118, SEC);
    private static final String COMMAND = ModemATCommands.REQUEST_NET_REGISTRATION_COMMAND;
    private static final long DELAY = 2 * SEC;


    public NetRegistrationRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
