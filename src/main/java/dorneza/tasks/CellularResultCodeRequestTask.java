/*
 * Sends "AT+CRC?" on one channel every 117 seconds; each run sleeps 2.5 seconds (2500 ms after the
 * long cast) before sending the command.
 */
package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;

public class CellularResultCodeRequestTask extends SendCommandScheduleTask {
    private static final long REQUEST_PERIOD = TIME(117, SEC);
    private static final String COMMAND = "AT+CRC?";
    private static final long DELAY = (long) (2.5 * SEC);


    public CellularResultCodeRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
