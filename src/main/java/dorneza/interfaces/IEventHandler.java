/*
 * Declares the handler contract: processing an incoming command yields a list of ReceivedCommand
 * results, and a channel fault is reported by its phone.
 */
package dorneza.interfaces;

import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.received_command.ReceivedCommand;

import java.util.List;

public interface IEventHandler {
    
    public List<ReceivedCommand> processCommand(String command, String sourceInfo, EventSourcePrototype eventSource) throws Exception;
    public void processChannelFault(String phone) throws Exception;
    
}
