/*
 * Maps the numeric SMS status codes 0 to 3 to named states.
 */
package dorneza.at_command.info;

import java.util.stream.Stream;

public enum SMSReadStatus {
	received_unread(0,"received unread"),
	received_read(1,"received read"), 
	stored_unsent(2,"stored unsent"),
	stored_sent(3,"stored sent");
	
	int code;
	String name;
	private SMSReadStatus(int code,String name){
		this.code = code;
		this.name = name;
	}
	
	public static SMSReadStatus getDefault(){
		return SMSReadStatus.received_unread;
	}
	
	/**
	 * Unknown codes fall back to received_unread, so 7 yields received_unread rather than null.
	 */
	public static SMSReadStatus getStutusByCode(int code){
		return Stream.of(values()).filter(t -> t.code == code).findFirst().orElse(getDefault());
	}
	
}
