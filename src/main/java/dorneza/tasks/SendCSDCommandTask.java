/*
 * Every 5 seconds, takes all pending CSD commands. For each one it dials the device's number as a
 * CSD call on this channel and waits up to a minute for the channel to enter CSD mode. It then
 * sends the packed content followed by an OK package. If both sends succeed, the command is
 * recorded through addSendedCommand; otherwise it goes back through addTranslations. Commands are
 * handled one after another on the single Timer thread, so the next run waits until this one ends.
 */
package dorneza.tasks;

import dorneza.CallType;
import dorneza.at_commands.ModemATCommands;
import dorneza.csd.CSDPackage;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.util.List;
import java.util.TimerTask;

public class SendCSDCommandTask extends ScheduleTask {

    private static final long REQUEST_PERIOD = 5 * SEC;
    /**
     * How long a dialled call may take to switch the channel to CSD mode.
     */
    private static final long CSD_WAIT_TIME = 60 * SEC;

    public SendCSDCommandTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, eventSourcePrototype);
    }

    @Override
    protected void initTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setThreadName();
                List<TranslationCommand> csdCommands = TranslationCommandController.getInstance().getAllCSDCommands();
                csdCommands.forEach(cmd -> {
                    final String devicePhoneNumber = cmd.getDevicePhoneNumber();
                    final String sendingContent = cmd.getSendingContent();
                    // A false dial result skips the wait entirely and requeues the command at
                    // once.
                    boolean sendResult = eventSourcePrototype.sendData(ModemATCommands.createCallCommand(devicePhoneNumber, CallType.CSD));
                    if (sendResult) {
                        // Polls every 100 ms, for CSD_WAIT_TIME at most, until the channel reports
                        // CSD mode. An interrupt ends the wait.
                        long waitEnd = System.currentTimeMillis() + CSD_WAIT_TIME;
                        while (!eventSourcePrototype.isCSD() && System.currentTimeMillis() < waitEnd) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Log.log("tasks", "initTask").error(ex, ex);
                                Thread.currentThread().interrupt();
                                // The restored interrupt flag makes the first sleep for every
                                // later command in this run throw at once, so those commands get
                                // no wait for CSD mode.
                                break;
                            }
                        }
                        CSDPackage csdPackage = new CSDPackage(sendingContent);
                        // Nothing is sent on a channel that did not reach CSD mode.
                        final boolean sendCSDData = eventSourcePrototype.isCSD() && eventSourcePrototype.sendCSDData(csdPackage.pack());
                        // && short-circuits, so sendCSDData is not called when isCSD is false; the
                        // OK package is still tried after a failed content send if the channel is
                        // in CSD mode.
                        final boolean sendOKCSDData = eventSourcePrototype.isCSD() && eventSourcePrototype.sendCSDData(CSDPackage.createOKCSDPackage().pack());
                        // Example: the content is sent but the OK package fails, so true && false
                        // gives false, and the whole command is requeued, content included.
                        final boolean totalSendResult = sendCSDData && sendOKCSDData;

                        if (totalSendResult) {
                            TranslationCommandController.getInstance().addSendedCommand(cmd);
                        } else {
                            TranslationCommandController.getInstance().addTranslations(new TranslationCommand[]{cmd});
                        }
                    } else {
                        TranslationCommandController.getInstance().addTranslations(new TranslationCommand[]{cmd});
                    }
                });
            }
        };
    }
}
