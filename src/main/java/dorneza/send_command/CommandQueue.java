/*
 * Keeps pending send commands in one shared list behind a singleton that is created lazily. Every
 * method locks the same instance, so one thread's add and another thread's check-then-take never
 * see a half-changed list.
 */
package dorneza.send_command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Process-wide queue of commands typed on the /send page. HTTP threads add, and each channel's
 * IncomeCommandsSenderTask takes only its own channel's commands.
 */
public class CommandQueue {

    private final List<SendCommand> commands = new ArrayList<>();

    private CommandQueue() {
    }

    public static CommandQueue getInstance() {
        return CommandQueueHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the queue is created exactly
     * once without explicit locking.
     */
    private static class CommandQueueHolder {
        private static final CommandQueue INSTANCE = new CommandQueue();
    }

    public synchronized void add(SendCommand command) {
        commands.add(command);
    }

    public synchronized boolean hasNextToChannel(String channel) {
        return commands.stream().anyMatch(command -> command.getChannel().equals(channel));
    }

    /**
     * Removes and returns the channel's first command in SendCommand order; commands that compare
     * equal leave in the order they were added. Null when the channel has none.
     */
    public synchronized SendCommand getNextToChannel(String channel) {
        // Each call scans all queued commands, but only the given channel's commands compete for
        // the minimum.
        SendCommand next = commands.stream()
                .filter(command -> command.getChannel().equals(channel))
                .min(Comparator.naturalOrder())
                .orElse(null);
        // When no command matched, next is null and the remove call finds nothing to take out.
        commands.remove(next);
        return next;
    }
}
