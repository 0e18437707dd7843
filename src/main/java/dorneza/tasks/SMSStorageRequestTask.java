/*
 * Sends the modem's SMS-storage-state request on one channel every 88 seconds.
 */
package dorneza.tasks;

import dorneza.at_commands.ModemATCommands;
import dorneza.prototypes.event_source.EventSourcePrototype;

/**
 * Задание проверяет место доступное для хранения сообщений на сим-карте
 */
public class SMSStorageRequestTask extends SendCommandScheduleTask {
    private static final long SMS_STORAGE_STATE_REQUEST_PERIOD = TIME(88, SEC);
    private static final String COMMAND = ModemATCommands.REQUEST_SMS_STORAGE_STATE_COMMAND;
    /**
     * 1.25 * SEC is 1250.0, which the cast turns into a 1250 ms sleep before each send.
     */
    private static final long DELAY = (long) (1.25 * SEC);


    public SMSStorageRequestTask(EventSourcePrototype eventSourcePrototype) {
        super(SMS_STORAGE_STATE_REQUEST_PERIOD, COMMAND, eventSourcePrototype, DELAY);
    }
}
