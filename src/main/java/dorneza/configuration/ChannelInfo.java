/*
 * Holds one configured channel: its phone, channel type and port text, plus an optional SIM CCID
 * and server address set after construction. The port is kept as a string so names and numbers
 * share one field, and asString gives a one-line summary.
 */
package dorneza.configuration;

import dorneza.channel.ChannelType;

public class ChannelInfo {

    private String phone;
    
    private ChannelType channelType;
    
    private String port;
    
    /**
     * Starts as an empty string rather than null, so reads before setServerAddress return "";
     * simCCID has no default and stays null until set.
     */
    private String serverAddress = "";
    
    private String simCCID;

    public ChannelInfo(String phone, ChannelType channelType, String port) {
        this.phone = phone;
        this.channelType = channelType;
        this.port = port;
    }    
    
    public ChannelInfo(String phone, ChannelType channelType, int port) {
        this(phone, channelType, String.valueOf(port));
    }

    public String getPhone() {
        return phone;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getPort() {
        return port;
    }

    public String getSimCCID() {
        return simCCID;
    }

    public void setSimCCID(String simCCID) {
        this.simCCID = simCCID;
    }   
    
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
    
    public void setPort(String port) {
        this.port = port;
    }    
    
    public String asString() {
        return "c: " + channelType.name() + ", p: " + port + ", n:" + phone;
    }
}
