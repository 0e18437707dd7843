/*
 * Immutable record of something that happened on a channel: its type, a string value, the channel
 * name and the creation time. getInfo gives a tab-separated line with everything but the time,
 * while toString returns only the value.
 */
package dorneza.event;

import java.util.Calendar;

public class Event {
	
	private EventType eventType;
	private String value;
	private Long createTime;
	private String channelName;
	
	public Event(EventType eventType, String value, String channelName) {
		this.eventType = eventType;
		this.value = value;
		// Creation time in milliseconds since the epoch, taken when the object is built.
		this.createTime = Calendar.getInstance().getTime().getTime();  
		this.channelName = channelName;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getValue() {
		return value;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public String getChannelName() {
		return channelName;
	}
	
	public String getInfo() {
		return "t:\t" + eventType.name() + ", channel:" + channelName + ":\t" + value; 
	}
	
	@Override
	public String toString() {
		return value;
	}
}
