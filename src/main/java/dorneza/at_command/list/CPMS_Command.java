/*
 * Turns a +CPMS storage reply into SmsStorageSize entries that are later checked against a fill
 * limit. getRegExp gives the pattern for the reply as a whole, and parseCommand pulls each "SM"
 * used/total pair from the text into one shared list. smsStorageMoreThenPercent asks every entry
 * for its capacity percent. clear resets the base state and the list, so that the next reply
 * starts from no entries.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.at_command.info.SmsStorageSize;
import dorneza.received_command.ReceivedCommandType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a storage report into one entry per "SM",used,total triple. Entries pile up across
 * parseCommand calls until clear() runs.
 */
public class CPMS_Command extends BaseATCommand {


    /**
     * Reply +CPMS: "SM",5,50,"SM",5,50 matches twice and adds two entries of 5 used out of 50.
     */
    private static final String INNER_REG_EXP = "\"SM\",([0-9]+),([0-9]+)";

    /**
     * Only parseCommand adds to this list and only clear empties it; the percent check reads it,
     * and the getter hands it out as it is.
     */
    private List<SmsStorageSize> smsStorageSizeList = new ArrayList<>();

    public CPMS_Command() {
    }

    @Override
    public String getRegExp() {
        // The capture group takes everything after "CPMS:" and optional spaces, but only the
        // characters S, M, E, T, quotes, digits, commas and spaces, so +CPMS: "SM",5,50 fits.
        return "CPMS:[\\s]*([SMET\"0-9, ]+)";
    }



    @Override
    public boolean parseCommand(String text) {

        // The inner pattern is compiled on every call, and find walks the "SM" triples from left
        // to right; storages with any other quoted name never match.
        Pattern pattern = Pattern.compile(INNER_REG_EXP);
        Matcher matcher = pattern.matcher(text);
        boolean foundInfo = false;
        while(matcher.find()) {

            if (matcher.groupCount() < 2) {
                continue;
            }

            String currentAsText = matcher.group(1);
            String maxAsText = matcher.group(2);

            try {

                int current = Integer.parseInt(currentAsText);
                int max = Integer.parseInt(maxAsText);
                smsStorageSizeList.add(new SmsStorageSize(current, max));
            } catch (NumberFormatException ex) {
            }

            // A triple makes the result true even if its numbers don't fit an int and no entry is
            // added.
            foundInfo = true;
        }

        return foundInfo;
    }



    /**
     * Returns the live list, so clear() also empties what a caller holds.
     */
    public List<SmsStorageSize> getSmsStorageSizeList() {

        return smsStorageSizeList;
    }


    /**
     * True when any entry's capacity percent is strictly above the limit. An empty list gives
     * false.
     */
    public boolean smsStorageMoreThenPercent(double percent) {

        if (smsStorageSizeList.isEmpty()) {
            return false;
        }
        // anyMatch stops at the first entry above the limit, so one full storage among several is
        // enough for true.
        return smsStorageSizeList
                .stream()
                .anyMatch(t -> t.getCapacityPercent() > percent);
    }

    @Override
    public void clear() {

        // Both the inherited state and the entries are reset, which stops the list from growing
        // across replies.
        super.clear();
        smsStorageSizeList.clear();
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        // The type under which this parsed reply is reported.
        return ReceivedCommandType.SMS_STORAGE;
    }
}
