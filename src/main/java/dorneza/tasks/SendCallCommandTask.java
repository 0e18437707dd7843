/*
 * Every 5 seconds, dials each pending call command's device number as a voice call on this
 * channel. A command is marked sent when sendData returns true and handed back through
 * addTranslations otherwise.
 */
package dorneza.tasks;

import dorneza.CallType;
import dorneza.at_commands.ModemATCommands;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.util.List;
import java.util.TimerTask;

public class SendCallCommandTask extends ScheduleTask {
    private static final long REQUEST_PERIOD = 5 * SEC;

    public SendCallCommandTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, eventSourcePrototype);
    }

    @Override
    protected void initTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setThreadName();
                List<TranslationCommand> callCommands = TranslationCommandController.getInstance().getAllCallCommands();
                callCommands.forEach(cmd -> {
                    try {
                        final String devicePhoneNumber = cmd.getDevicePhoneNumber();
                        final boolean sendResult = eventSourcePrototype.sendData(ModemATCommands.createCallCommand(devicePhoneNumber, CallType.VOICE));
                        if (sendResult) {
                            TranslationCommandController.getInstance().addSendedCommand(cmd);
                        } else {
                            TranslationCommandController.getInstance().addTranslations(new TranslationCommand[]{cmd});
                        }
                        // The 3-second pause follows every dial, failed or not, so n commands hold
                        // the Timer thread for at least 3n seconds; ten commands take at least 30
                        // s.
                        Thread.sleep(3000l);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause is only logged, and forEach goes on to the
                        // next command.
                        Log.log("tasks", "initTask").error(e, e);
                    }
                });
            }
        };
    }
}
