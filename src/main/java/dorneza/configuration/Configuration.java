package dorneza.configuration;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
    
    /**
     * Keyed by phone, so adding a second channel with the same phone replaces the first.
     */
    private Map<String, ChannelInfo> channelInfoMap = new HashMap<>();  
    
    private ServerInfo serverInfo;    

    public void addChannel(ChannelInfo channelInfo) {
        channelInfoMap.put(channelInfo.getPhone(), channelInfo);
    }
    
    /**
     * Order follows HashMap iteration, which is not tied to the order channels were added.
     */
    public ChannelInfo[] getChannelInfo() {
        return channelInfoMap.values().toArray(new ChannelInfo[channelInfoMap.size()]);
    }
    
    /**
     * Returns the live map, so changes made through it alter this configuration.
     */
    public Map<String, ChannelInfo> getChannelInfoMap() {
        return channelInfoMap;
    }    

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }   
    
    public static Configuration getDefaultConfiguration() {
        Configuration configuration = new Configuration();
        configuration.setServerInfo(createDefaultServerInfo());
        return configuration;
    }
    
    private static ServerInfo createDefaultServerInfo() {
        return new ServerInfo("127.0.0.1", 7101);
    }
    
    /**
     * Needs serverInfo to be set first, because a bare new Configuration() leaves it null and this
     * would throw. A channel without a CCID prints as "null".
     */
    public String getInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Server:\t").append(getServerInfo().getServerAddress())
                .append(":").append(getServerInfo().getServerPort()).append("\n");
        for (ChannelInfo channelInfo : getChannelInfo()) {
            stringBuilder.append(channelInfo.getPhone()).append(":\t")
                    .append(channelInfo.getChannelType().name()).append(" ")
                    .append(channelInfo.getPort()).append("\t")
                    .append(channelInfo.getSimCCID()).append("\n");
        }
        return stringBuilder.toString();
    }
}
