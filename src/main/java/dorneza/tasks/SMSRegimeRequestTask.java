/*
 * Sends "AT+CMGF?" on one channel every 118 seconds; each run sleeps 1.5 seconds (1500 ms) before
 * sending.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;

public class SMSRegimeRequestTask extends SendCommandScheduleTask {
    private static final long REQUEST_PERIOD = TIME(118, SEC);
    private static final String COMMAND = "AT+CMGF?";
    private static final long DELAY = (long) (1.5 * SEC);


    public SMSRegimeRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
