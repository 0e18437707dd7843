package dorneza.tasks;

import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.sms.SMSSender;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.util.List;
import java.util.TimerTask;

public class SendSMSCommandsTask extends ScheduleTask {
    private static final long REQUEST_PERIOD = 5 * SEC;

    public SendSMSCommandsTask(EventSourcePrototype eventSourcePrototype) {
        super(REQUEST_PERIOD, eventSourcePrototype);
    }

    @Override
    protected void initTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                setThreadName();
                // Every 5000 ms, each pending SMS command is handed to SMSSender over this
                // channel, which marks it sent or puts it back.
                List<TranslationCommand> smsCommands = TranslationCommandController.getInstance().getAllSMSCommands();
                smsCommands.forEach(cmd -> {
                    SMSSender.sendSMS(eventSourcePrototype, cmd);
                });
            }
        };
    }
}
