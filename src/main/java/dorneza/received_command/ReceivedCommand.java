/*
 * Records one modem answer: its type, raw text, success flag and creation time. It also holds the
 * call, SMS and CSD parse stages and any parsed SMS or CSD text. ReceivedCommandFactory builds it,
 * and parsing code advances the stage fields through the setters. getShortInfo and getTimestamp
 * turn it into display text.
 */
package dorneza.received_command;

import dorneza.received_command.states.CSDParseState;
import dorneza.received_command.states.CallParseState;
import dorneza.received_command.states.SMSParseState;
import dorneza.util.DateTimeFormatUtil;

import java.sql.Timestamp;
import java.util.Calendar;

public class ReceivedCommand {
    /**
     * Creation time in milliseconds since the epoch, read from the clock in the constructor.
     */
    private long timestamp;
    private ReceivedCommandType receivedCommandType;
    private String value;
    /**
     * Fixed at construction; the value, stages, buffer sizes, parsed texts and canAnswer can still
     * change later.
     */
    private boolean isSuccess;
    /**
     * Each stage starts at its NO_ value, so a command whose stages are never set reports no call,
     * SMS or CSD in progress.
     */
    private CallParseState callParseState = CallParseState.NO_CALL;
    private SMSParseState smsParseState = SMSParseState.NO_SMS;
    private CSDParseState csdParseState = CSDParseState.NO_CSD;
    private boolean canAnswer = false;
    /**
     * Null until a parser stores the decoded text.
     */
    private String parsedSMS = null;
    private String parsedCSD = null;
    /**
     * Zero until set; the class only stores these sizes and does not check them.
     */
    private int SMSBufferSize = 0;
    private int CSDBufferSize = 0;

    public ReceivedCommand(ReceivedCommandType receivedCommandType, String value, boolean isSuccess) {
        this.receivedCommandType = receivedCommandType;
        this.value = value;
        this.isSuccess = isSuccess;
        timestamp = Calendar.getInstance().getTime().getTime();
    }

    /**
     * Replaces all three stages together; the single setters below change one each.
     */
    public void setStates(CallParseState callParseState, SMSParseState smsParseState, CSDParseState csdParseState) {
        this.callParseState = callParseState;
        this.smsParseState = smsParseState;
        this.csdParseState = csdParseState;
    }

    public void setCallParseState(CallParseState callParseState) {
        this.callParseState = callParseState;
    }

    public void setSmsParseState(SMSParseState smsParseState) {
        this.smsParseState = smsParseState;
    }

    public void setCsdParseState(CSDParseState csdParseState) {
        this.csdParseState = csdParseState;
    }

    public void setSMSBufferSize(int SMSBufferSize) {
        this.SMSBufferSize = SMSBufferSize;
    }

    public void setCSDBufferSize(int CSDBufferSize) {
        this.CSDBufferSize = CSDBufferSize;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParsedSMS(String parsedSMS) {
        this.parsedSMS = parsedSMS;
    }

    public void setParsedCSD(String parsedCSD) {
        this.parsedCSD = parsedCSD;
    }

    public void setCanAnswer(boolean canAnswer) {
        this.canAnswer = canAnswer;
    }

    public ReceivedCommandType getReceivedCommandType() {
        return receivedCommandType;
    }

    public String getValue() {
        return value;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public CallParseState getCallParseState() {
        return callParseState;
    }

    public SMSParseState getSmsParseState() {
        return smsParseState;
    }

    public CSDParseState getCsdParseState() {
        return csdParseState;
    }

    public int getSMSBufferSize() {
        return SMSBufferSize;
    }

    public int getCSDBufferSize() {
        return CSDBufferSize;
    }

    public String getParsedSMS() {
        return parsedSMS;
    }

    public String getParsedCSD() {
        return parsedCSD;
    }

    public boolean isCanAnswer() {
        return canAnswer;
    }

    /**
     * Appends the stage that matches the type, for example an SMS at SMS_PARSED gives
     * "SMS-SMS_PARSED"; any other type gives just its name, such as "OK". A null type makes the
     * switch throw NullPointerException.
     */
    public String getShortInfo() {
        switch(receivedCommandType) {
            case SMS:
                return receivedCommandType + "-" + smsParseState.name();
            case CSD:
                return receivedCommandType + "-" + csdParseState.name();
            case CALL:
                return receivedCommandType + "-" + callParseState.name();
        }

        return receivedCommandType.name();
    }

    public String getTimestamp() {
        // Wraps the stored milliseconds in a java.sql.Timestamp for the shared formatter, so the
        // text shows the creation time and not the time of this call.
        return DateTimeFormatUtil.timeFirstFormat(new Timestamp(timestamp));
    }
}
