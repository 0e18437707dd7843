/*
 * Turns each line read from a modem channel into a ReceivedCommand by checking which modem answer
 * markers the line contains. Along the way it queues events (signal quality, SMS, CSD data,
 * incoming call, fault) on the SendingEventsQueueController singleton, updates per-channel SMS
 * storage info, and writes AT commands back through the event source. State carries over from one
 * line to the next: the call controller, the CSD byte buffer, the SMS parts buffer and the SMS
 * error counter. None of this state is keyed by channel name, so lines given to one instance must
 * arrive in the order the modem produced them. processCommand is the entry point; it parses a
 * line, echoes the result to Terminal and counts consecutive unknown lines.
 */
package dorneza.controllers;

import dorneza.CallType;
import dorneza.at_commands.ModemATCommands;
import dorneza.at_commands.ModemAnswers;
import dorneza.csd.CRC16;
import dorneza.csd.CSDByteBuffer;
import dorneza.csd.CSDPackage;
import dorneza.event.Event;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;
import dorneza.logger.Log;
import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.received_command.ReceivedCommand;
import dorneza.received_command.ReceivedCommandFactory;
import dorneza.received_command.ReceivedCommandType;
import dorneza.received_command.states.CSDParseState;
import dorneza.received_command.states.CallParseState;
import dorneza.received_command.states.SMSParseState;
import dorneza.sms.SMSFrame;
import dorneza.sms.SMSInfo;
import dorneza.sms.SMSParser;
import dorneza.sms.SMSPartsBuffer;
import dorneza.sms.SMSStorageInfo;
import dorneza.terminal.Terminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModemEventHandler implements IEventHandler {

    /**
     * Creates every event this handler produces; the constructor registers it with the queue
     * controller.
     */
    private IEventSender eventSender;

    /**
     * Markers are matched as substrings of a line. Which set wins is decided by the order of
     * checks in parseEvent, not by the sets themselves.
     */
    private Set<String> smsCommandsSet = new HashSet<>();
    private Set<String> inputCallCommandSet = new HashSet<>();
    private Set<String> serviceCommandSet = new HashSet<>();

    /**
     * Holds the current incoming call (number, type, whether it may be accepted) and whether a CSD
     * data session is running.
     */
    private InputCallController inputCallController = new InputCallController();
    /**
     * Collects raw CSD bytes across lines until whole packages can be taken out.
     */
    private CSDByteBuffer csdByteBuffer = new CSDByteBuffer();
    /**
     * Joins SMS listing lines that the modem splits over several events, so they can be parsed as
     * one text.
     */
    private SMSPartsBuffer smsPartsBuffer = new SMSPartsBuffer();
    /**
     * Nonzero means an SMS listing is incomplete or failed to parse, so parseEvent sends
     * unclassified lines to the parts buffer. It is reset by OK, by a successful parse, or after
     * repeated continuation failures.
     */
    private int lastHandleSMSErrorCount = 0;
    /**
     * Number of consecutive UNKNOWN results from processSingleCommand; any other result type
     * resets it to zero.
     */
    private int unparsedCommandsSequrenceCount = 0;

    public ModemEventHandler(IEventSender eventSender) {
        this.eventSender = eventSender;
        // The sender is registered with the shared queue before the marker sets are filled.
        SendingEventsQueueController.getInstance().registerSender(eventSender);
        init();
    }

    private void init() {

        smsCommandsSet.add(ModemAnswers.CMTI);
        smsCommandsSet.add(ModemAnswers.CMGL);
        smsCommandsSet.add(ModemAnswers.CPMS);
        smsCommandsSet.add(ModemAnswers.CMS_ERROR);

        inputCallCommandSet.add(ModemAnswers.BUSY);
        inputCallCommandSet.add(ModemAnswers.NO_ANSWER);
        inputCallCommandSet.add(ModemAnswers.NO_CARRIER);
        inputCallCommandSet.add(ModemAnswers.CLIP);
        inputCallCommandSet.add(ModemAnswers.RING);
        inputCallCommandSet.add(ModemAnswers.CRING);
        inputCallCommandSet.add(ModemAnswers.CONNECT_9600);

        serviceCommandSet.add(ModemAnswers.CREG);
        serviceCommandSet.add(ModemAnswers.CREG_ALT);
        serviceCommandSet.add(ModemAnswers.CCID);
        serviceCommandSet.add(ModemAnswers.CCID_ALT);

    }

    /**
     * Group 1 is read as rssi and group 2 as ber, and only rssi goes into the quality event. A
     * group that is not an integer throws NumberFormatException to the caller. A line without a
     * match returns an unknown command.
     */
    public ReceivedCommand processSignalQualityAnswer(String event, String channelName) throws Exception {
        Pattern pattern = Pattern.compile(ModemAnswers.SIGNAL_QUALITY_PATTERN);
        Matcher matcher = pattern.matcher(event);
        if (matcher.find()) {
            int groupCount = matcher.groupCount();
            // groupCount reflects the compiled pattern, not the input text, so this check depends
            // only on SIGNAL_QUALITY_PATTERN.
            if (groupCount < 2) {
                Exception exception = new WrongCommandParamsCountException("signal quality", 2, groupCount);
                Log.log("eventHandler", "processSignalQualityAnswer").error(exception, exception);
                throw exception;
            }
            int rssi = Integer.parseInt(matcher.group(1));
            int ber = Integer.parseInt(matcher.group(2));
            Event qualityEvent = eventSender.createQualityEvent(channelName, rssi);
            Log.log("eventHandler", "processSignalQualityAnswer").info(qualityEvent.getInfo());
            SendingEventsQueueController.getInstance().addEvent(qualityEvent);
            return new ReceivedCommand(ReceivedCommandType.SIGNAL_QUALITY, event, true);
        }
        return ReceivedCommandFactory.getUnknownCommand(event);
    }

    private boolean eventContainAnswer(Set<String> commandSet, String event) {
        // True when any marker is a substring of the line; an empty set gives false.
        return commandSet.stream().anyMatch(event::contains);
    }

    /**
     * The returned list always holds exactly one command, for the single line passed in.
     */
    @Override
    public List<ReceivedCommand> processCommand(String event, String channelName, EventSourcePrototype eventSource) throws Exception {
        List<ReceivedCommand> receivedCommands = new ArrayList<>();
        receivedCommands.add(processSingleCommand(event, channelName, eventSource));
        return receivedCommands;
    }

    private ReceivedCommand processSingleCommand(String event, String channelName, EventSourcePrototype eventSource) throws Exception {
        ReceivedCommand command = parseEvent(event, channelName, eventSource);
        // Every result goes to the terminal view, including EMPTY and UNKNOWN ones.
        Terminal.getInstance().addEventToTerminal(channelName, command);
        if (command.getReceivedCommandType().equals(ReceivedCommandType.UNKNOWN)) {
            unparsedCommandsSequrenceCount++;
        } else {
            unparsedCommandsSequrenceCount = 0;
        }
        return command;
    }

    /**
     * The checks run in a fixed priority order, and the first one that matches decides the result.
     * For example, a line containing both a service marker and an SMS marker is handled as a
     * service command.
     */
    private ReceivedCommand parseEvent(String event, String channelName, EventSourcePrototype eventSource) throws Exception {

        // Empty lines return before the CSD flag is passed to the event source.
        if (event.isEmpty()) {
            return new ReceivedCommand(ReceivedCommandType.EMPTY, event, true);
        }

        // The flag is read once here, so the whole method uses the state as it was when the line
        // arrived, even after the OK branch resets the controller.
        boolean csdStart = inputCallController.isCSDStart();
        eventSource.setCSD(csdStart);

        if (event.contains(ModemAnswers.CPIN)) {
            return new ReceivedCommand(ReceivedCommandType.PIN_STATE, event, true);
        } else if (event.contains(ModemAnswers.CSQ)) {
            return processSignalQualityAnswer(event, channelName);
        } else if (eventContainAnswer(serviceCommandSet, event)) {
            return proccessServiceCommand(event, channelName, eventSource);
        } else if (eventContainAnswer(smsCommandsSet, event)) {
            return processNewSMS(event, channelName, eventSource);
        } else if (eventContainAnswer(inputCallCommandSet, event)) {
            return processInputCall(event, channelName, eventSource);
        } else if (ModemAnswers.isEndCallAnswer(event)) {
            return processInputCall(event, channelName, eventSource);

        } else if (event.equals(ModemAnswers.OK)) {
            //reset error sms
            lastHandleSMSErrorCount = 0;

            // During a CSD session a bare OK ends the call. "+++" switches the modem back to
            // command mode before the hang-up command, and then the controller is cleared so later
            // lines are no longer treated as CSD data.
            if (csdStart) {
                // end call
                eventSource.sendControlCommand("+++");
                eventSource.sendData(ModemATCommands.END_CALL_COMMAND, true);

                inputCallController.onCallEnd();
                inputCallController.reset();
            }
            return new ReceivedCommand(ReceivedCommandType.OK, event, true);
        } else if (csdStart) {
            // csd data
            csdByteBuffer.addCSDData(event.getBytes());
            // Captured before the loop drains the buffer, so it records whether this line
            // completed at least one package.
            boolean hasPackage = csdByteBuffer.hasNextCSDPackage();
            while (csdByteBuffer.hasNextCSDPackage()) {
                byte[] nextCSDPackage = csdByteBuffer.getNextCSDPackage();
                CSDPackage csdPackage = CSDPackage.createPackage(nextCSDPackage);
                String unpackMessage = csdPackage.getData();
                // Each data package is queued as an event and answered with an OK package. A
                // package whose payload is exactly "OK" instead makes the handler hang up.
                if (!unpackMessage.equals("OK")) {
                    Event csdEvent = eventSender.createCSDEvent(inputCallController.getPhoneNumber(), channelName, unpackMessage);
                    SendingEventsQueueController.getInstance().addEvent(csdEvent);
                    Log.log("eventHandler", "parseEvent").info(csdEvent.getInfo());
                    CSDPackage okCsdPackage = CSDPackage.createOKCSDPackage();
                    eventSource.sendCSDData(okCsdPackage.pack());
                } else {
                    // end csd call
                    eventSource.sendControlCommand("+++");
                    eventSource.sendData(ModemATCommands.END_CALL_COMMAND, true);
                }
            }
            // If no package was completed, the line falls through to the unknown result at the
            // end.
            if (hasPackage) {
                ReceivedCommand receivedCommand = new ReceivedCommand(ReceivedCommandType.CSD, event, true);
                receivedCommand.setCsdParseState(CSDParseState.GET_PACKAGE);
                return receivedCommand;
            }
        } else if (lastHandleSMSErrorCount > 0) {
            // sms parts
            try {
                // The line is appended and the whole joined buffer is parsed again. parseSMS
                // catches its own errors, so exceptions here come from the header checks, such as
                // a too-short split or a non-numeric SMS index.
                smsPartsBuffer.addPart(event);
                return parseALL_SMS_AT_Answer(smsPartsBuffer.getAllSMSParts(), channelName);

            } catch (Exception e) {
                // Trace starting from 1: the first failure raises it to 2, the second to 3, and
                // the third clears the buffer and resets to 0, ending continuation.
                if (lastHandleSMSErrorCount > 2) {
                    // clear buffer
                    smsPartsBuffer.clearBuffer();
                    lastHandleSMSErrorCount = 0;
                } else {
                    lastHandleSMSErrorCount++;
                }
                return new ReceivedCommand(ReceivedCommandType.UNKNOWN, event, false);
            }
        }

        return ReceivedCommandFactory.getUnknownCommand(event);
    }

    /**
     * Checks run in order: send error, storage state, new-SMS notice, then SMS listing text.
     * Storage and listing results can both apply to one line.
     */
    public ReceivedCommand processNewSMS(String event, String channelName, EventSourcePrototype eventSource) throws Exception {

        Pattern errorPattern = Pattern.compile(ModemAnswers.SMS_SEND_ERROR_PATTERN);
        Matcher errorMatcher = errorPattern.matcher(event);

        // A send-error match returns immediately and leaves the parts buffer untouched.
        if (errorMatcher.find()) {
            int groupCount = errorMatcher.groupCount();
            if (groupCount < 1) {
                Exception exception = new WrongCommandParamsCountException("sms send", 1, groupCount);
                Log.log("eventHandler", "processNewSMS").error(exception, exception);
                throw exception;
            }
            return new ReceivedCommand(ReceivedCommandType.SMS_SEND_ERROR, event, true);
        }

        Pattern pattern = Pattern.compile(ModemAnswers.SMS_STORAGE_STATE_PATTERN);
        Matcher matcher = pattern.matcher(event);

        Pattern patternAlt = Pattern.compile(ModemAnswers.SMS_SHORT_STORAGE_STATE_PATTERN);
        Matcher matcherAlt = patternAlt.matcher(event);

        ReceivedCommand smsReceivedCommand = null;
        boolean needRemoveReadSMS = false;

        // The short storage pattern is tried only when the full one fails, because ||
        // short-circuits.
        boolean fullMatch = matcher.find();
        if (fullMatch || matcherAlt.find()) {

            if(!fullMatch){
                matcher = matcherAlt;
            }

            int groupCount = matcher.groupCount();

            // Groups are read in pairs (current, max). Each pair overwrites the same channel's
            // storage info, so the last pair is what stays stored, but any pair at half capacity
            // or more triggers cleanup. For example, 25 of 50 gives 25 >= 25.0, so cleanup runs;
            // 50 of 50 also logs the overload. A max of 0 always triggers cleanup.
            for (int i = 0; i < groupCount; i += 2) {
                int currentValue = Integer.parseInt(matcher.group(i + 1));
                int maxValue = Integer.parseInt(matcher.group(i + 2));
                SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
                smsStorageInfo.setMaxSMSCount(maxValue);
                smsStorageInfo.setCurrentSMSCount(currentValue);
                SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);

                if (currentValue >= (0.5 * maxValue)) {
                    if(currentValue >= maxValue){
                        Log.log("eventHandler", "processNewSMS").warn("SMS storage overloaded");
                    }
                    needRemoveReadSMS = true;
                }
            }

            smsReceivedCommand = new ReceivedCommand(ReceivedCommandType.SMS_STORAGE, event, true);
            // Records how much SMS text is still waiting in the parts buffer.
            smsReceivedCommand.setSMSBufferSize(smsPartsBuffer.getAllSMSParts().length());
        }

        if (needRemoveReadSMS) {
            // Unread messages are requested before read ones are deleted.
            eventSource.sendData(ModemATCommands.REQUEST_UNREAD_SMS_COMMAND);
            eventSource.sendData(ModemATCommands.DELETE_ALL_READ_SMS_COMMAND);
        }

        pattern = Pattern.compile(ModemAnswers.NEW_SMS_PATTERN);
        matcher = pattern.matcher(event);
        // A new-SMS notice only asks the modem for the unread listing; the listing lines then come
        // back through parseEvent.
        if (matcher.find()) {
            int groupCount = matcher.groupCount();
            if (groupCount < 1) {
                Exception exception = new WrongCommandParamsCountException("new sms", 1, groupCount);
                Log.log("eventHandler", "processNewSMS").error(exception, exception);
                throw exception;
            }
            eventSource.sendData(ModemATCommands.REQUEST_UNREAD_SMS_COMMAND);
            return new ReceivedCommand(ReceivedCommandType.NEW_SMS_RECEIVED, event, true);
        }

        // Storage answers stay out of the parts buffer; any other line reaching here is appended
        // as listing text.
        if (smsReceivedCommand == null) {
            smsPartsBuffer.addPart(event);
        }

        // This runs even for storage answers, so a listing already complete in the buffer is still
        // parsed and reported. The storage result is returned only when the listing parse gives
        // UNKNOWN.
        ReceivedCommand parseResult = parseALL_SMS_AT_Answer(smsPartsBuffer.getAllSMSParts(), channelName);
        if (smsReceivedCommand == null) {
            return parseResult;
        }

        if (parseResult.getReceivedCommandType().equals(ReceivedCommandType.UNKNOWN)) {
            return smsReceivedCommand;
        } else {
            return parseResult;
        }
    }

    /**
     * Works on the joined parts buffer rather than a single line. Text without the CMGL marker
     * returns UNKNOWN and leaves the error counter unchanged.
     */
    private ReceivedCommand parseALL_SMS_AT_Answer(String smsAtAnswer, String channelName) throws Exception {

        if (smsAtAnswer.contains(ModemAnswers.CMGL)) {
            Pattern pattern = Pattern.compile(ModemAnswers.ALL_SMS_PATTERN);
            Matcher matcher = pattern.matcher(smsAtAnswer);
            if (matcher.find()) {
                int groupCount = matcher.groupCount();
                // Field 0, without its "CMGL: " prefix, is the storage index; for example, a match
                // starting "CMGL: 7," gives 7. Field 3 is handed on as the raw SMS content, and
                // any text after a further comma is not part of it.
                String[] split = matcher.group(0).split("[,]");
                if (split.length < 4) {
                    Exception exception = new WrongCommandParamsCountException("all sms", 4, groupCount);
                    Log.log("eventHandler", "parseALL_SMS_AT_Answer").error(exception, exception);
                    throw exception;
                }

                String smsNumberText = split[0];
                smsNumberText = smsNumberText.replace("CMGL: ", "");
                int smsNumber = Integer.parseInt(smsNumberText);
                String smsRawContent = split[3];

                // The index is stored in the buffer before parsing, and parseSMS stores it with
                // the SMS info as well.
                smsPartsBuffer.setSmsNumber(smsNumber);
                ReceivedCommand receivedCommand = parseSMS(smsRawContent, channelName, smsNumber);
                receivedCommand.setValue(smsAtAnswer);
                return receivedCommand;


            } else {
                // The line is already in the parts buffer, which smsAtAnswer joins. A header
                // without complete content raises the counter so that following lines
                // take the continuation branch in parseEvent.
                lastHandleSMSErrorCount++;
                ReceivedCommand receivedCommand = new ReceivedCommand(ReceivedCommandType.SMS, smsAtAnswer, true);
                receivedCommand.setSmsParseState(SMSParseState.SMS_PART);
                receivedCommand.setSMSBufferSize(smsPartsBuffer.getAllSMSParts().length());
                return receivedCommand;
            }
        }

        return ReceivedCommandFactory.getUnknownCommand(smsAtAnswer);

    }


    /**
     * Prints in Arrays.toString form, for example [72, 105], both to the log and to standard
     * output.
     */
    public static void printSMSBytes(byte[] smsTextBytes) {

        String bytesText = Arrays.toString(smsTextBytes);
        Log.log("eventHandler", "printSMS").info(bytesText);
        System.out.println(bytesText);
    }

    /**
     * Tries dropping 0 to 3 leading characters. The first offset whose remainder passes the PK4
     * check gives a frame built from that substring; for example, success at offset 2 wraps
     * text.substring(2). If no offset passes, an empty frame is returned.
     */
    public static SMSFrame isPk4SMS(String text) {
        for (int i = 0; i < 4; i++) {
            if (isPk4SMS(text, i)) {
                return new SMSFrame(text.substring(i));
            }
        }
        return new SMSFrame();
    }

    /**
     * Any exception during head stripping or the CRC check counts as "not a PK4 package".
     */
    public static boolean isPk4SMS(String text, int cutCount) {
        text = text.substring(cutCount);
        try {
            Integer[] textWithoutHead = SMSParser.getTextWithoutHead(text);
            return CRC16.checkIsPK4Package(textWithoutHead);
        } catch (NumberFormatException e) {
            return false;
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * On success the SMS is queued, recorded in the channel storage at its index, the parts buffer
     * is cleared and the error counter is reset. On any exception the buffer is kept and the
     * counter is raised, so following lines are appended as continuation.
     */
    private ReceivedCommand parseSMS(String text, String channelName, int smsNumber) {
        Event smsEvent;
        try {
            SMSInfo smsInfo = SMSParser.parseSMSInfo(text);
            SMSFrame pk4SMSFrame = isPk4SMS(text);
            if (pk4SMSFrame.isSMS()) {

                // The text is replaced by the trimmed frame, so the returned command carries the
                // PK4 payload rather than the raw content.
                text = pk4SMSFrame.getSmsValue();

                Integer[] textWithoutHead = SMSParser.getTextWithoutHead(text);
                smsEvent = eventSender.createPK4SMSEvent(smsInfo.getSmsSender(), channelName, textWithoutHead, smsNumber);

            } else {
                smsEvent = eventSender.createSMSEvent(smsInfo.getSmsSender(), channelName, smsInfo.getSmsContent(), smsNumber);
            }
            SendingEventsQueueController.getInstance().addEvent(smsEvent);
            SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
            smsStorageInfo.setSMS(smsNumber, smsInfo);
            SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);
            Log.log("eventHandler", "parseSMS").info(smsEvent.getInfo());
            smsPartsBuffer.clearBuffer();
            lastHandleSMSErrorCount = 0;

            ReceivedCommand receivedCommand = new ReceivedCommand(ReceivedCommandType.SMS, text, true);
            // The buffer was just cleared, so the size reported here is 0.
            receivedCommand.setSMSBufferSize(smsPartsBuffer.getAllSMSParts().length());
            receivedCommand.setSmsParseState(SMSParseState.SMS_PARSED);
            receivedCommand.setParsedSMS(smsInfo.getSmsContent());

            return receivedCommand;
        } catch (Exception e) {
            lastHandleSMSErrorCount++;
            ReceivedCommand receivedCommand = new ReceivedCommand(ReceivedCommandType.SMS, text, false);
            receivedCommand.setSMSBufferSize(smsPartsBuffer.getAllSMSParts().length());
            receivedCommand.setSmsParseState(SMSParseState.SMS_PARSE_ERROR);
            return receivedCommand;
        }


    }

    public ReceivedCommand processInputCall(String event, String channelName, EventSourcePrototype eventSource) throws Exception {

        // Only an exact RING line is handled here; it asks the modem for caller info. Other ring
        // variants such as CRING go to the pattern checks below.
        if (event.equals(ModemAnswers.RING)) {

            eventSource.sendData(ModemATCommands.SET_INCOME_CALL_INFO);
            return new ReceivedCommand(ReceivedCommandType.CALL, event, true);
        } else {
            // A line can match both the call-type and the number pattern. If both match, the
            // number result replaces the type result.
            Pattern pattern = Pattern.compile(ModemAnswers.INPUT_CALL_TYPE_PATTERN);
            Matcher matcher = pattern.matcher(event);
            ReceivedCommand receivedCommand = null;
            if (matcher.find()) {
                int groupCount = matcher.groupCount();
                if (groupCount < 1) {
                    Exception exception = new WrongCommandParamsCountException("input call type", 1, groupCount);
                    Log.log("eventHandler", "processInputCall").error(exception, exception);
                    throw exception;
                }
                String inputCallType = matcher.group(1);
                // Call types other than voice and REL ASYNC leave the controller unchanged.
                switch (inputCallType) {
                    case ModemAnswers.VOICE:
                        inputCallController.onGetCallType(CallType.VOICE);
                        break;
                    case ModemAnswers.REL_ASYNC:
                        inputCallController.onGetCallType(CallType.CSD);
                        break;
                    default:
                        break;
                }
                receivedCommand = new ReceivedCommand(ReceivedCommandType.CALL, event, true);
                receivedCommand.setCallParseState(CallParseState.CALL_TYPE);
                receivedCommand.setCanAnswer(inputCallController.isCanAcceptCall());
            }
            pattern = Pattern.compile(ModemAnswers.INPUT_CALL_NUMBER_PATTERN);
            matcher = pattern.matcher(event);

            if (matcher.find()) {
                int groupCount = matcher.groupCount();
                if (groupCount < 1) {
                    Exception exception = new WrongCommandParamsCountException("input call phone number", 1, groupCount);
                    Log.log("eventHandler", "processInputCall").error(exception, exception);
                    throw exception;
                }
                String inputCallPhoneNumber = matcher.group(1);
                inputCallController.onInputCall(inputCallPhoneNumber);
                receivedCommand = new ReceivedCommand(ReceivedCommandType.CALL, event, true);
                receivedCommand.setCallParseState(CallParseState.CALL_NUMBER);
                receivedCommand.setCanAnswer(inputCallController.isCanAcceptCall());
            }

            // Accepted voice calls are answered and then hung up after 100 ms, and the call is
            // reported as an input call event. Accepted non-voice calls are answered and left up,
            // waiting for CONNECT 9600.
            if (inputCallController.isCanAcceptCall()) {
                boolean isVoiceCall = inputCallController.getCallType().equals(CallType.VOICE);

                eventSource.sendData(ModemATCommands.ANSWER_COMMAND);
                if (isVoiceCall) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                        // An interrupted wait returns before hanging up or queuing the event, and
                        // the controller state is left as it was.
                        return receivedCommand;
                    }
                    // The hang-up is sent once more only if the first send returns false.
                    if (!eventSource.sendData(ModemATCommands.END_CALL_COMMAND)) {
                        eventSource.sendData(ModemATCommands.END_CALL_COMMAND);
                    }

                    Event inputCallEvent = eventSender.createInputCallEvent(channelName, inputCallController.getPhoneNumber());
                    SendingEventsQueueController.getInstance().addEvent(inputCallEvent);
                    Log.log("eventHandler", "processInputCall").info(inputCallEvent.getInfo());

                    inputCallController.onCallEnd();
                    inputCallController.reset();
                    return receivedCommand;
                }
            }

            if (event.contains(ModemAnswers.CONNECT_9600)) {
                // From now on parseEvent treats lines that are not OK and match no other marker as
                // CSD data.
                inputCallController.onCSDStart();
                return ReceivedCommandFactory.getConnectedCSDCommand();
            }

            // End-call answers clear the call state so a new call starts from scratch.
            if (ModemAnswers.isEndCallAnswer(event)) {
                inputCallController.onCallEnd();
                inputCallController.reset();
                ReceivedCommand endCallReceivedCommand = new ReceivedCommand(ReceivedCommandType.CALL, event, true);
                endCallReceivedCommand.setCallParseState(CallParseState.CALL_END);
                return endCallReceivedCommand;
            }


            // Neither pattern matched and no call state change applied.
            if (receivedCommand == null) {
                return ReceivedCommandFactory.getUnknownCommand(event);
            }

            // The answer flag is read again at return time from the controller.
            receivedCommand.setCanAnswer(inputCallController.isCanAcceptCall());
            return receivedCommand;
        }
    }

    @Override
    public void processChannelFault(String channelName) throws Exception {
        // The fault event is only queued here; nothing about the handler's call or SMS state
        // changes.
        Event faultEvent = eventSender.createFaultEvent(channelName);
        SendingEventsQueueController.getInstance().addEvent(faultEvent);
        Log.log("eventHandler", "processInputCall").info(faultEvent.getInfo());
    }

    /**
     * From parseEvent this is reached only when one of the four service markers is present, so the
     * final unknown return applies only to direct callers.
     */
    public ReceivedCommand proccessServiceCommand(String event, String channelName, EventSourcePrototype eventSource) throws Exception {
        if (event.contains(ModemAnswers.CCID) || event.contains(ModemAnswers.CCID_ALT)) {
            Pattern pattern = Pattern.compile(ModemAnswers.CCID_INFO_PATTERN);
            Matcher matcher = pattern.matcher(event);
            if (matcher.find()) {
                // The CCID event goes straight through sendEvent instead of the queue. The command
                // counts as successful whenever the pattern matches, even without a group.
                if (matcher.groupCount() >= 1) {
                    String ccid = matcher.group(1);
                    eventSender.sendEvent(eventSender.createChannelCCIDEvent(channelName, ccid));
                }
                return new ReceivedCommand(ReceivedCommandType.SERVICE, event, true);
            } else {
                return new ReceivedCommand(ReceivedCommandType.SERVICE, event, false);
            }
        } else if (event.contains(ModemAnswers.CREG) || event.contains(ModemAnswers.CREG_ALT)) {
            // Registration answers are only checked against the pattern; no event is produced.
            Pattern pattern = Pattern.compile(ModemAnswers.CREG_INFO_PATTERN);
            Matcher matcher = pattern.matcher(event);
            if (matcher.find()) {
                return new ReceivedCommand(ReceivedCommandType.SERVICE, event, true);
            } else {
                return new ReceivedCommand(ReceivedCommandType.SERVICE, event, false);
            }
        }
        return ReceivedCommandFactory.getUnknownCommand(event);
    }
}
