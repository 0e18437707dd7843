/*
 * Splits received text into pieces that each begin with one of the given commands, keeping the
 * command at the start of its piece. Each command found in the text re-splits every piece made so
 * far. The public list form then strips one trailing "+" from each piece.
 */
package dorneza.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CommandDataProcessor {
    
    /**
     * Uses a zero-width lookbehind and lookahead, so split cuts both before and after each match
     * and the delimiter comes out as its own element.
     */
    private static final String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";
        
    public static List<String> splitDataByCommand(String data, String[] commands) {
        return splitDataByCommand(data, Arrays.asList(commands));
    }
    
    
    /**
     * Joins each delimiter element to the element after it. For example, "abOKcd" with "OK" splits
     * into ab, OK, cd and returns ab, OKcd.
     */
    public static String[] splitWithDelemeter(String data, String delimetr) {
        String[] split = data.split(String.format(WITH_DELIMITER, delimetr));
        List<String> added = new ArrayList<>();
        int splitLength = split.length;
        for (int i = 0; i < splitLength; ++i) {
            String current = split[i];
            if (current.equals(delimetr)) {
                // A delimiter followed by another one stands alone, so the second keeps its piece.
                boolean isLast = (i >= (splitLength - 1)) || split[i + 1].equals(delimetr);
                String next = isLast ? "" : split[i + 1];
                added.add(current + next);
                // Skips the element just joined so it is not added a second time.
                if (!isLast) ++i;
            }
            else {
                added.add(current);
            }
        }
        
        return added.toArray(new String[0]);
    }
    
    private static String cutEndPlus(String text) {
        if (text.endsWith("+")) return text.substring(0, text.length() - 1);
        
        return text;
        
    }
    
    public static List<String> splitDataByCommand(String data, List<String> commands) {
        List<String> splitDataByCommand = splitDataByCommand(data, commands, 1);
        return splitDataByCommand.stream().map(t -> cutEndPlus(t)).collect(Collectors.toList());
    }
    
    private static List<String> splitDataByCommand(String data, List<String> commands, int stage) {
        // Only commands present in the original text are tried, in list order.
        List<String> foundCommands = commands.stream().filter(cmd -> data.contains(cmd)).collect(Collectors.toList());
        
        if (foundCommands.isEmpty()) {
            ArrayList<String> singleValue = new ArrayList<>();
            singleValue.add(data);

            return singleValue;            
        }
        
        List<String> lastResult = new ArrayList<>();
        lastResult.add(data);
        
        // With commands A then B, "xAyBz" becomes x, AyBz and then x, Ay, Bz.
        for (String command : foundCommands) {
            List<String> currentResult = new ArrayList<>();
             
            for (String result : lastResult) {
                String[] split = splitWithDelemeter(result, command);
                Collections.addAll(currentResult, split);
            }
            
            lastResult = currentResult;
        }

        return lastResult;           
    }
}
