/*
 * A fluent builder: each setter stores its value and returns the same builder, and createCommand
 * turns the stored values into a SendCommand.
 */
package dorneza.send_command;

/**
 * Builds a command for one channel with the default priority and the current time.
 */
public class SendCommandBuilder {
    private String channel;
    private String commandValue;

    public SendCommandBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public SendCommandBuilder setCommandValue(String commandValue) {
        this.commandValue = commandValue;
        return this;
    }

    /**
     * Fields that were never set reach the command as null; the timestamp is taken at this call,
     * not when the setters ran.
     */
    public SendCommand createCommand() {
        return new SendCommand(channel, commandValue, SendCommand.DEFAULT_PRIORITY, System.currentTimeMillis());
    }
}
