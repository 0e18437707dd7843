/*
 * Records how many COM ports were found and which configured channels matched one of them, then
 * decides whether the configuration needs redoing.
 */
package dorneza.configuration;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationCheckResult {
    
    private int comportCount = 0;
    
    private List<ChannelInfo> availableChannels = new ArrayList<>();
    
    private List<ChannelInfo> notAvailableChannels = new ArrayList<>();    
    
    public void setComportCount(int comportCount) {
        this.comportCount = comportCount;
    }
    
    public int getComportCount() {
        return comportCount;
    }

    public void addAvailableChannel(ChannelInfo channelInfo) {
        availableChannels.add(channelInfo);
    }
    
    public void addNotAvailableChannel(ChannelInfo channelInfo) {
        notAvailableChannels.add(channelInfo);
    }
    
    public List<ChannelInfo> getAvailableChannels() {
        return availableChannels;
    }

    public List<ChannelInfo> getNotAvailableChannels() {
        return notAvailableChannels;
    }
    
    /**
     * False when every channel matched and at least one exists. True only when at least one port
     * was found and the number of unmatched channels equals the port count. With 3 ports, 3
     * unmatched channels gives true and 2 gives false; no channels gives false.
     */
    public boolean isNeedReconfigure() {
        if (notAvailableChannels.isEmpty() && availableChannels.size() > 0) return false;
        
        if (comportCount > 0 && notAvailableChannels.size() == comportCount) return true;
        
        return false;
    }    
}
