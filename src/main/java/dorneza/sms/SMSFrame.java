/*
 * An immutable holder whose only state is the PDU text, where null stands for "not an SMS frame".
 */
package dorneza.sms;

/**
 * Result of the PK4 check: an empty frame means a plain SMS, otherwise it carries the PDU text
 * that passed the check.
 */
public class SMSFrame {
    private final String smsValue;

    /**
     * The empty form, for which isSMS gives false and getSmsValue gives null.
     */
    public SMSFrame() {
        this(null);
    }

    public SMSFrame(String smsValue) {
        this.smsValue = smsValue;
    }

    public boolean isSMS() {
        return smsValue != null;
    }

    public String getSmsValue() {
        return smsValue;
    }
}
