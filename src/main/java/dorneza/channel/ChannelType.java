/*
 * How a channel is connected: serial port, incoming IP or outgoing IP.
 */
package dorneza.channel;

public enum ChannelType {
    COM,
    IP,
    IP_OUT;
}
