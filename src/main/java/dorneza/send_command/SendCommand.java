/*
 * Holds outgoing command text for a named channel, sorted by priority and then by age.
 */
package dorneza.send_command;

public class SendCommand implements Comparable<SendCommand> {
    public static int DEFAULT_PRIORITY = 2;

    private String channel;
    private String commandValue;

    private int priority;
    private long timestamp;

    /**
     * Package-private, so commands are created only inside dorneza.send_command.
     */
    SendCommand(String channel, String commandValue, int priority, long timestamp) {
        this.channel = channel;
        this.commandValue = commandValue;
        this.priority = priority;
        this.timestamp = timestamp;
    }

    /**
     * Lower priority numbers sort first and equal priorities fall back to timestamp: priority 1
     * comes before 2, and two commands at priority 2 stamped 100 and 200 keep that order.
     */
    @Override
    public int compareTo(SendCommand command) {
        if (priority != command.priority) {
            return Integer.compare(priority, command.priority);
        }

        return Long.compare(timestamp, command.timestamp);
    }

    public String getCommandValue() {
        return commandValue;
    }

    public String getChannel() {
        return channel;
    }
}
