/*
 * Sends the modem's unread-SMS request on one channel every 24 seconds; each run sleeps 500 ms
 * before sending.
 */
package dorneza.tasks;

import dorneza.at_commands.ModemATCommands;
import dorneza.prototypes.event_source.EventSourcePrototype;

public class UnreadSMSRequestTask extends SendCommandScheduleTask {
    private static final long UNREAD_SMS_REQUEST_PERIOD = TIME(24, SEC);
    private static final String COMMAND = ModemATCommands.REQUEST_UNREAD_SMS_COMMAND;
    private static final long DELAY = (long) (0.5 * SEC);


    public UnreadSMSRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(UNREAD_SMS_REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
