/*
 * Turns raw text read from modem channels into parsed AT commands and reacts to each one.
 * Reactions include queuing events through the shared IEventSender and
 * SendingEventsQueueController, sending follow-up commands through the channel's
 * EventSourcePrototype, and updating call, SMS-storage and supported-command state. processCommand
 * is the single entry point: it joins the channel's leftover text with the new read, parses it,
 * saves the new leftover, logs each command to the Terminal and dispatches it by exact class to a
 * private handler. Per-channel state lives in three maps keyed by channel name and created on
 * first use, while sms_regime is one field shared by all channels.
 */
package dorneza.controllers;

import dorneza.CallType;
import dorneza.at_command.ATCommandParser;
import dorneza.at_command.IATCommand;
import dorneza.at_command.ParseResult;
import dorneza.at_command.info.SmsStorageSize;
import dorneza.at_command.list.CCID_Command;
import dorneza.at_command.list.CLIP_Command;
import dorneza.at_command.list.CMGF_Command;
import dorneza.at_command.list.CMGL_Command;
import dorneza.at_command.list.CMTI_Command;
import dorneza.at_command.list.CPMS_Command;
import dorneza.at_command.list.CRC_Command;
import dorneza.at_command.list.CRING_Command;
import dorneza.at_command.list.CSQ_Command;
import dorneza.at_command.list.NoCarrier_Command;
import dorneza.at_command.list.format.CBST_FormatCommand;
import dorneza.at_command.list.format.CMGF_FormatCommand;
import dorneza.at_command.list.format.CMGL_FormatCommand;
import dorneza.at_command.list.format.CPMS_FormatCommand;
import dorneza.at_command.list.format.CRC_FormatCommand;
import dorneza.at_commands.ModemATCommands;
import dorneza.controllers.data_buffer.DataBuffer;
import dorneza.controllers.supported_commands.SupportedCommands;
import dorneza.event.Event;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.http_server.handlers.SupportedCommandsHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.received_command.ReceivedCommand;
import dorneza.sms.SMSFrame;
import dorneza.sms.SMSInfo;
import dorneza.sms.SMSParser;
import dorneza.sms.SMSStorageInfo;
import dorneza.terminal.Terminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class DeltaModemEventHandler implements IEventHandler {

    /**
     * Builds every event this handler queues; the constructor registers it with the
     * SendingEventsQueueController singleton.
     */
    private final IEventSender eventSender;
    /**
     * Unfinished text per channel between reads, created by getChannelBuffer the first time a
     * channel is seen.
     */
    Map<String, DataBuffer> bufferMap = new HashMap<>();
    /**
     * Call state per channel, filled in by CLIP and CRING commands and cleared by
     * NoCarrier_Command or after a voice call is reported.
     */
    Map<String, InputCallController> inputCallControllerMap = new HashMap<>();
    /**
     * Format commands each channel has reported; every change is also pushed to
     * SupportedCommandsHandler.
     */
    Map<String, SupportedCommands> supportedCommandsMap = new HashMap<>();
    /**
     * Last regime from a CMGF command, from whichever channel sent one last.
     */
    int sms_regime = 0;

    public DeltaModemEventHandler(IEventSender eventSender) {
        this.eventSender = eventSender;
        SendingEventsQueueController.getInstance().registerSender(eventSender);
    }

    /**
     * Creates and stores a fresh controller on a channel's first use, so later calls for that
     * channel get the same instance.
     */
    private InputCallController getChannelInputCallController(String channelName) {
        if (inputCallControllerMap.containsKey(channelName)) {
            return inputCallControllerMap.get(channelName);
        } else {
            InputCallController inputCallController = new InputCallController();
            inputCallControllerMap.put(channelName, inputCallController);
            return inputCallController;
        }
    }

    /**
     * Map.replace writes only when the key is present, so this cannot add a channel; callers first
     * fetch the controller through getChannelInputCallController, which ensures the entry exists.
     */
    private void updateInputCallController(String channelName, InputCallController inputCallController) {
        inputCallControllerMap.replace(channelName, inputCallController);
    }

    /**
     * Same create-on-first-use lookup as for call controllers, here for the channel's
     * leftover-text buffer.
     */
    private DataBuffer getChannelBuffer(String channelName) {
        if (bufferMap.containsKey(channelName)) {
            return bufferMap.get(channelName);
        } else {
            DataBuffer dataBuffer = new DataBuffer();
            bufferMap.put(channelName, dataBuffer);
            return dataBuffer;
        }
    }

    private void updateChannelBuffer(String channelName, DataBuffer dataBuffer) {
        bufferMap.replace(channelName, dataBuffer);
    }

    /**
     * Created on first use, so each flag setter below works on the one record stored for the
     * channel.
     */
    private SupportedCommands getSupportedCommands(String channelName) {
        if (supportedCommandsMap.containsKey(channelName)) {
            return supportedCommandsMap.get(channelName);
        } else {
            SupportedCommands supportedCommands = new SupportedCommands();
            supportedCommandsMap.put(channelName, supportedCommands);
            return supportedCommands;
        }
    }

    /**
     * Besides re-storing the record, publishes it to SupportedCommandsHandler under the channel
     * name, so each flag set here is visible there too.
     */
    private void updateSupportedCommands(String channelName, SupportedCommands supportedCommands) {
        supportedCommandsMap.replace(channelName, supportedCommands);
        SupportedCommandsHandler.updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Null or empty input returns an empty list without touching the buffer. Otherwise the result
     * holds every non-null parsed command converted by toReceiverCommand, whether or not its
     * handler succeeded.
     */
    @Override
    public List<ReceivedCommand> processCommand(String event, String channelName, EventSourcePrototype eventSource) throws Exception {
        if ((event == null) || event.isEmpty()) {
            return new ArrayList<>();
        }
        //check buffer, if Data already exists

        DataBuffer dataBuffer = getChannelBuffer(channelName);
        String buffer = dataBuffer.getBuffer();
        // Leftover text from the previous read goes first, so a command whose start ends one read
        // and whose end begins the next is parsed as one.
        event = buffer + event;

        //prepare event
        ParseResult parseResult = ATCommandParser.parseTextToResult(event);
        List<IATCommand> parsedCommands = parseResult.getParsedCommands();

        //set new buffer for end of command
        String textLeft = parseResult.getTextLeft();
        // Whatever the parser could not complete stays in the channel buffer for the next call;
        // the value updateBuffer returns is what the Terminal shows as the channel's buffer.
        textLeft = dataBuffer.updateBuffer(textLeft);
        //set buffer to save uncompleted commands
        updateChannelBuffer(channelName, dataBuffer);
        Terminal.getInstance().setBuffer(channelName, textLeft);

        //send commands to system
        parsedCommands
                .stream()
                .filter(Objects::nonNull)
                .forEach(t -> {
                    // Each command has its own try, so an exception in one handler is logged and
                    // the rest are still handled. Dispatch compares exact classes, so a subclass
                    // of a listed type matches no branch, and a command reaches at most one
                    // handler.
                    try {
                        //log command
                        Terminal.getInstance().addEventToTerminal(channelName, t.toReceiverCommand());

                        //send commands to system
                        if (t.getClass().equals(CSQ_Command.class)) {
                            CSQ_Command csq = (CSQ_Command) t;
                            processCSQCommand(csq, channelName, eventSource);
                        }
                        if (t.getClass().equals(CMGL_Command.class)) {
                            CMGL_Command cmgl = (CMGL_Command) t;
                            processCMGLCommand(cmgl, channelName, eventSource);
                        }
                        if (t.getClass().equals(CPMS_Command.class)) {
                            CPMS_Command cpms = (CPMS_Command) t;
                            processCPMSCommand(cpms, channelName, eventSource);
                        }
                        if (t.getClass().equals(CCID_Command.class)) {
                            CCID_Command ccid_c = (CCID_Command) t;
                            processCCIDCommand(ccid_c, channelName, eventSource);
                        }
                        if (t.getClass().equals(CMTI_Command.class)) {
                            CMTI_Command cmti = (CMTI_Command) t;
                            processCMTICommand(cmti, channelName, eventSource);
                        }
                        if (t.getClass().equals(CRC_Command.class)) {
                            CRC_Command crc = (CRC_Command) t;
                            processCRCCommad(crc, channelName, eventSource);
                        }
                        if (t.getClass().equals(CLIP_Command.class)) {
                            CLIP_Command clip = (CLIP_Command) t;
                            processCLIPCommand(clip, channelName, eventSource);
                        }
                        if (t.getClass().equals(CRING_Command.class)) {
                            CRING_Command cring = (CRING_Command) t;
                            processCRINGCommand(cring, channelName, eventSource);
                        }
                        if (t.getClass().equals(CMGF_Command.class)) {
                            CMGF_Command cmgf = (CMGF_Command) t;
                            processCMGFCommand(cmgf, channelName, eventSource);
                        }
                        if (t.getClass().equals(CMGL_FormatCommand.class)) {
                            CMGL_FormatCommand cmglfc = (CMGL_FormatCommand) t;
                            processCMGLFormatCommand(cmglfc, channelName, eventSource);
                        }
                        if (t.getClass().equals(CMGF_FormatCommand.class)) {
                            CMGF_FormatCommand cmgffc = (CMGF_FormatCommand) t;
                            processCMGFFormatCommand(cmgffc, channelName, eventSource);
                        }
                        if (t.getClass().equals(CBST_FormatCommand.class)) {
                            CBST_FormatCommand cbstfc = (CBST_FormatCommand) t;
                            processCBSTFormatCommand(cbstfc, channelName, eventSource);
                        }
                        if (t.getClass().equals(CRC_FormatCommand.class)) {
                            CRC_FormatCommand crcfc = (CRC_FormatCommand) t;
                            processCRCFormatCommand(crcfc, channelName, eventSource);
                        }
                        if (t.getClass().equals(CPMS_FormatCommand.class)) {
                            CPMS_FormatCommand cpmsfc = (CPMS_FormatCommand) t;
                            processCPMSFormatCommand(cpmsfc, channelName, eventSource);
                        }
                        // Clears number, type and ring count for the channel, so the next CRING
                        // counts from one again.
                        if (t.getClass().equals(NoCarrier_Command.class)) {
                            InputCallController inputCallController = getChannelInputCallController(channelName);
                            inputCallController.reset();
                            updateInputCallController(channelName, inputCallController);
                        }

                    } catch (Exception ex) {
                        Log.log("eventHandler", "processCommand").error(ex, ex);
                    }
                });
        // Built from the same parsed list, dropping nulls as the dispatch loop does;
        // toReceiverCommand runs a second time here.
        return parsedCommands.stream()
                .filter(Objects::nonNull)
                .map(it -> it.toReceiverCommand())
                .collect(Collectors.toList());
    }

    @Override
    public void processChannelFault(String channelName) throws Exception {
        // Nothing here catches exceptions, so a failure creating the fault event reaches the
        // caller and nothing is queued.
        Event faultEvent = eventSender.createFaultEvent(channelName);
        SendingEventsQueueController.getInstance().addEvent(faultEvent);
        Log.log("eventHandler", "processChannelFault").info(faultEvent.getInfo());
    }

    //TODO check equals for CSQ_command
    private void processCSQCommand(CSQ_Command csq, String channelName, EventSourcePrototype eventSource) {
        // Forwards the quality value from CSQ as a quality event; eventSource is not used.
        SendingEventsQueueController.getInstance().addEvent(eventSender.createQualityEvent(channelName, csq.getQuality()));
    }

    /**
     * Turns one listed message into an event and records it in the channel's SMS storage at its
     * index. The PDU is read twice: by SMSParser for sender and content, and by
     * ModemEventHandler.isPk4SMS. When that frame is an SMS, its value minus the head becomes a
     * PK4 event; otherwise the decoded content makes a plain SMS event. Exceptions are logged and
     * swallowed; one thrown after the event is queued leaves the storage record unchanged.
     */
    private void processCMGLCommand(CMGL_Command cmgl, String channelName, EventSourcePrototype eventSource) {
        try {
            SMSInfo smsInfo = SMSParser.parseSMSInfo(cmgl.getPDU());
            SMSFrame pk4SMSFrame = ModemEventHandler.isPk4SMS(cmgl.getPDU());
            int smsIndex = cmgl.getIndex();
            Event smsEvent;
            if (pk4SMSFrame.isSMS()) {
                String text = pk4SMSFrame.getSmsValue();
                Integer[] textWithoutHead = SMSParser.getTextWithoutHead(text);
                smsEvent = eventSender.createPK4SMSEvent(smsInfo.getSmsSender(), channelName, textWithoutHead, smsIndex);
            } else {
                smsEvent = eventSender.createSMSEvent(smsInfo.getSmsSender(), channelName, smsInfo.getSmsContent(), smsIndex);
            }
            SendingEventsQueueController.getInstance().addEvent(smsEvent);
            SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
            smsStorageInfo.setSMS(smsIndex, smsInfo);
            SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);
        } catch (Exception ex) {
            Log.log("eventHandler", "processCMGLCommand").error(ex, ex);
        }
    }

    /**
     * Sends DELETE_ALL_READ_SMS_COMMAND; a send failure is only logged, so the caller carries on.
     */
    private void sendClearBufferCommand(EventSourcePrototype eventSource) {
        try {
            eventSource.sendData(ModemATCommands.DELETE_ALL_READ_SMS_COMMAND);
        } catch (Exception ex) {
            Log.log("eventHandler", "sendClearBufferCommand").error(ex, ex);
        }
    }

    /**
     * REQUEST_UNREAD_SMS_COMMAND is sent first, even when the reply has no storage sizes. Only the
     * first SmsStorageSize is used: its current and maximum counts update the channel's
     * SMSStorageInfo and go out in a storage event. When cpms.smsStorageMoreThenPercent(0.5) is
     * true, read messages are deleted.
     */
    private void processCPMSCommand(CPMS_Command cpms, String channelName, EventSourcePrototype eventSource) {
        eventSource.sendData(ModemATCommands.REQUEST_UNREAD_SMS_COMMAND);
        List<SmsStorageSize> smsStorageSizeList = cpms.getSmsStorageSizeList();
        if (smsStorageSizeList.isEmpty()) {
            return;
        }
        SmsStorageSize smsStorageSize = smsStorageSizeList.get(0);
        SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
        smsStorageInfo.setCurrentSMSCount(smsStorageSize.getCurrentCapacity());
        smsStorageInfo.setMaxSMSCount(smsStorageSize.getMaxCapacity());
        SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);
        Event smsStorageEvent = eventSender.createSMSStorageEvent(channelName, smsStorageSize.getCurrentCapacity(), smsStorageSize.getMaxCapacity());
        SendingEventsQueueController.getInstance().addEvent(smsStorageEvent);
        if (cpms.smsStorageMoreThenPercent(0.5)) {
            Log.log("eventHandler", "processCPMSCommand").info("SMS storage overloaded");
            sendClearBufferCommand(eventSource);
        }
    }

    private void processCCIDCommand(CCID_Command ccid_c, String channelName, EventSourcePrototype eventSource) {
        // Queues the CCID string as a channel CCID event.
        String ccid = ccid_c.getCCID();
        SendingEventsQueueController.getInstance().addEvent(eventSender.createChannelCCIDEvent(channelName, ccid));
    }

    /**
     * A new-message notice only requests unread messages; each message becomes an event later,
     * when its CMGL line is parsed.
     */
    public void processCMTICommand(CMTI_Command cmti_c, String channelName, EventSourcePrototype eventSource) {
        eventSource.sendData(ModemATCommands.REQUEST_UNREAD_SMS_COMMAND);
    }

    /**
     * Only a CRC regime of 0 sends SET_INCOME_CALL_INFO; any other value sends nothing.
     */
    private void processCRCCommad(CRC_Command crc, String channelName, EventSourcePrototype eventSource) {
        if (crc.getCrcRegime() == 0) {
            eventSource.sendData(ModemATCommands.SET_INCOME_CALL_INFO);
        }
    }

    /**
     * The stored number is what processCRINGCommand reports once it handles a voice call.
     */
    private void processCLIPCommand(CLIP_Command clip, String channelName, EventSourcePrototype eventSource) {
        String phoneNumber = clip.getPhoneNumber();
        InputCallController inputCallController = getChannelInputCallController(channelName);
        inputCallController.onInputCall(phoneNumber);
        updateInputCallController(channelName, inputCallController);
    }

    /**
     * Stores the regime in the shared sms_regime. In text mode the modem is asked to switch to PDU
     * mode and then queried with AT+CMGF?; that reply comes back through this method, so the
     * request repeats for as long as text mode is reported.
     */
    public void processCMGFCommand(CMGF_Command cmgf_c, String channelName, EventSourcePrototype eventSource) {
        sms_regime = cmgf_c.getRegime();
        if (cmgf_c.isTextRegime()) {
            eventSource.sendData(ModemATCommands.REQUEST_CHANGE_TO_PDU_MODE);
            eventSource.sendData("AT+CMGF?");
        }
    }

    /**
     * Every CRING adds one ring to the count; REL_ASYNC sets the call type to CSD, VOICE to VOICE,
     * and other types leave it as it was. Only voice rings go further: from a reset state the
     * first VOICE ring gives count 1 and nothing is sent, the second gives 2 and the call is
     * handled. All waits run on the thread that called processCommand, so later commands from the
     * same read wait until this returns.
     */
    private void processCRINGCommand(CRING_Command cring, String channelName, EventSourcePrototype eventSource) {
        InputCallController inputCallController = getChannelInputCallController(channelName);
        inputCallController.increaseCringCount();
        CRING_Command.CRING_TYPE cring_type = cring.getCring_type();
        switch (cring_type) {
            case REL_ASYNC:
                inputCallController.onGetCallType(CallType.CSD);
                updateInputCallController(channelName, inputCallController);
                break;
            case VOICE:
                inputCallController.onGetCallType(CallType.VOICE);
                updateInputCallController(channelName, inputCallController);
                break;
        }

        if (cring_type.equals(CRING_Command.CRING_TYPE.VOICE)) {
            Log.log("eventHandler", "processCRINGCommand").info(channelName + ", CALL FROM " + inputCallController.getPhoneNumber() + ", CRING count: " + inputCallController.getCringCount());
            // A voice call is answered on its second ring and hung up about one second later. The
            // ATH send is retried every 500 ms until it succeeds or this thread is interrupted, as
            // when its channel is stopped; the call is reported either way.
            if (inputCallController.getCringCount() >= 2) {
                try {
                    inputCallController.dropCringCount();
                    eventSource.sendData(ModemATCommands.ANSWER_COMMAND);
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Log.log("eventHandler", "processCRINGCommand").error(ex, ex);
                    // Restoring the interrupt flag means the hang-up loop below is skipped
                    // entirely and the call is reported at once.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    Log.log("eventHandler", "processCRINGCommand").error("troubles with ATA message");
                    Log.log("eventHandler", "processCRINGCommand").error(ex, ex);
                }
                while (!Thread.currentThread().isInterrupted()) {
                    if (!eventSource.sendData(ModemATCommands.END_CALL_COMMAND)) {
                        try {
                            Log.log("eventHandler", "processCRINGCommand").error(channelName + ", CALL FROM " + inputCallController.getPhoneNumber() + "can't send stop call message");
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Log.log("eventHandler", "processCRINGCommand").error(ex, ex);
                            Thread.currentThread().interrupt();
                        } catch (Exception ex) {
                            Log.log("eventHandler", "processCRINGCommand").error(ex, ex);
                        }
                    } else {
                        break;
                    }
                }
                //send event. Send phoneNumber
                String phoneNumber = inputCallController.getPhoneNumber();
                // The number is whatever the last CLIP stored for this channel, or null if none
                // arrived since the last reset.
                SendingEventsQueueController.getInstance().addEvent(eventSender.createInputCallEvent(channelName, phoneNumber));
                // dropCringCount already ran, so the count logged here is 0.
                Log.log("eventHandler", "processCRINGCommand").info(channelName + ", CALL FROM " + inputCallController.getPhoneNumber() + ", CRING count will be changed to: " + inputCallController.getCringCount());
                // Clears number, type and ring count so the next call on this channel starts from
                // nothing.
                inputCallController.reset();
                updateInputCallController(channelName, inputCallController);
            }
        }
    }

    /**
     * A CMGL format reply marks CMGL as supported for the channel; this class only ever sets such
     * flags to true.
     */
    private void processCMGLFormatCommand(CMGL_FormatCommand cmglfc, String channelName, EventSourcePrototype eventSource) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCMGLSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Same as for CMGL, for the CMGF flag.
     */
    private void processCMGFFormatCommand(CMGF_FormatCommand cmgffc, String channelName, EventSourcePrototype eventSource) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCMGFSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Same as for CMGL, for the CBST flag.
     */
    private void processCBSTFormatCommand(CBST_FormatCommand cbstfc, String channelName, EventSourcePrototype eventSource) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCBSTSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Same as for CMGL, for the CRC flag.
     */
    private void processCRCFormatCommand(CRC_FormatCommand crcfc, String channelName, EventSourcePrototype eventSource) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCRCSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Same as for CMGL, for the CPMS flag.
     */
    private void processCPMSFormatCommand(CPMS_FormatCommand cpmsfc, String channelName, EventSourcePrototype eventSource) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCPMSSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }
}
