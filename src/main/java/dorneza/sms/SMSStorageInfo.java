/*
 * Gathers what is known about one channel's SIM storage. Setters record the used and total counts
 * and each decoded SMS under its storage index, and the getters turn that into display text.
 */
package dorneza.sms;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One channel's SIM message storage: used and total slots, and the decoded SMS by storage index.
 */
public class SMSStorageInfo {
    private int currentSMSCount;
    private int maxSMSCount;
    /**
     * The sorted concurrent map keeps keys in ascending index order and lets readers iterate while
     * another thread adds. Setting the same index again replaces its SMS.
     */
    private final Map<Integer, SMSInfo> smsByIndex = new ConcurrentSkipListMap<>();

    public void setCurrentSMSCount(int currentSMSCount) {
        this.currentSMSCount = currentSMSCount;
    }

    public void setMaxSMSCount(int maxSMSCount) {
        this.maxSMSCount = maxSMSCount;
    }

    public void setSMS(int index, SMSInfo smsInfo) {
        smsByIndex.put(index, smsInfo);
    }

    public String getMemoryUsageTextInfo() {
        return "Занято SMS: " + currentSMSCount + " из " + maxSMSCount;
    }

    /**
     * For example "5/20".
     */
    public String getShortMemoryUsageTextInfo() {
        // Both counts are 0 until they are set, which gives "0/0".
        return currentSMSCount + "/" + maxSMSCount;
    }

    /**
     * One line per decoded SMS, in index order: index, sender and text.
     */
    public String[] getAllSMS() {
        return smsByIndex.entrySet().stream()
                .map(entry -> entry.getKey() + "\t" + entry.getValue().getSmsSender() + "\t" + entry.getValue().getSmsContent())
                .toArray(String[]::new);
    }
}
