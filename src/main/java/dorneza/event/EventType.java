/*
 * The kinds of event an Event carries; getInfo prints the constant's name.
 */
package dorneza.event;

public enum EventType {
	INPUT_CALL, SMS, FAULT, RECONFIGURE, READY, CSD, PK4_SMS, QUALITY, CCID, SMS_STORAGE;
}
