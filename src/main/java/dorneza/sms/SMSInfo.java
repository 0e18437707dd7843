/*
 * An immutable pair of sender and text, produced by SMSParser and stored by index in
 * SMSStorageInfo.
 */
package dorneza.sms;

/**
 * One decoded SMS: who sent it and its text.
 */
public class SMSInfo {
    private final String smsSender;
    private final String smsContent;

    public SMSInfo(String smsSender, String smsContent) {
        this.smsSender = smsSender;
        this.smsContent = smsContent;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public String getSmsContent() {
        return smsContent;
    }
}
