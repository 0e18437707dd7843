/*
 * Stores raw lines in the order they arrive. getAllSMSParts builds a new string on each call and
 * leaves the parts in place, so only clearBuffer empties them before the next listing.
 */
package dorneza.sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines of one multi-line +CMGL listing until they parse as a whole.
 */
public class SMSPartsBuffer {
    private final List<String> parts = new ArrayList<>();
    private int smsNumber;

    public void addPart(String part) {
        parts.add(part);
    }

    /**
     * The parts joined by newlines, so a header and its PDU line read as one listing.
     */
    public String getAllSMSParts() {
        return String.join("\n", parts);
    }

    public void clearBuffer() {
        parts.clear();
    }

    public void setSmsNumber(int smsNumber) {
        this.smsNumber = smsNumber;
    }
}
