/*
 * Declares factories that build Event objects for channel quality, readiness, faults, incoming
 * calls, SMS and CSD content, SIM CCID, SMS storage use and reconfiguration requests. It also
 * declares sendEvent, which delivers an Event and reports the outcome as a SendEventResult.
 * Callers build an Event with one of the factories and then pass it to sendEvent.
 */
package dorneza.interfaces;

import dorneza.event.Event;
import dorneza.prototypes.SendEventResult;

public interface IEventSender {
    
    public Event createQualityEvent(String phone, int quality);
    public Event createReadyEvent(String phone);
    public Event createFaultEvent(String phone);
    public Event createInputCallEvent(String phone, String callerNumber);
    public Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId);
    public Event createCSDEvent(String callPhone, String channelName, String content);
    public Event createChannelCCIDEvent(String phone, String ccid);
    public Event createSMSStorageEvent(String phone, int used, int total);
    public Event createNeedChannelReconfigure(String phone, String messageText);
    public Event createNeedConfingReconfigure(String message);
    public SendEventResult sendEvent(Event event);
    /**
     * Because data is a boxed Integer array, its elements may be null.
     */
    public Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId);
    
}
