package dorneza.prototypes.event_source;

import dorneza.interfaces.IEventHandler;

/**
 * Base for serial-port sources. It adds only the check that the port is still listed by the
 * system.
 */
public abstract class CommonComPortEventSource extends EventSourcePrototype {

    public CommonComPortEventSource(String channelName, IEventHandler eventHandler) {
        super(channelName, eventHandler);
    }

    /**
     * for checking that COM port is in the system port list
     */
    protected abstract boolean hasInComPortList();
}
