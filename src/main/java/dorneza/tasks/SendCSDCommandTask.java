package dorneza.tasks;

import dorneza.CallType;
import dorneza.at_commands.ModemATCommands;
import dorneza.csd.CSDPackage;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.util.List;

public class SendCSDCommandTask extends ScheduleTask {

    private static final long REQUEST_PERIOD = 5 * SEC;

    public SendCSDCommandTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, eventSourcePrototype);
    }

    @Override
    protected void initTask() {
        // All of this runs once, inside the constructor and on the constructing thread, which
        // setThreadName renames. timerTask stays null, so startTask schedules nothing.
        setThreadName();
        List<TranslationCommand> csdCommands = TranslationCommandController.getInstance().getAllCSDCommands();
        csdCommands.forEach(cmd -> {
            final String devicePhoneNumber = cmd.getDevicePhoneNumber();
            final String sendingContent = cmd.getSendingContent();
            boolean sendResult = eventSourcePrototype.sendData(ModemATCommands.createCallCommand(devicePhoneNumber, CallType.CSD));
            if (sendResult) {
                // Polls every 100 ms, with no time limit, until the channel reports CSD mode. An
                // interrupt is logged and polling continues.
                while (!eventSourcePrototype.isCSD()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Log.log("tasks", "initTask").error(ex, ex);
                    }
                }
                CSDPackage csdPackage = new CSDPackage(sendingContent);
                final boolean sendCSDData = eventSourcePrototype.sendCSDData(csdPackage.pack());
                final boolean sendOKCSDData = eventSourcePrototype.sendCSDData(CSDPackage.createOKCSDPackage().pack());
                // The command counts as sent only if both the content package and the OK package
                // succeed. Otherwise it is put back through addTranslations.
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
}
