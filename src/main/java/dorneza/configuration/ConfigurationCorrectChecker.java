/*
 * Sorts each configured channel into available or not available by whether its port text exactly
 * equals the name of one of the given COM ports, and records how many ports were given.
 */
package dorneza.configuration;

import dorneza.com_port.ComPort;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConfigurationCorrectChecker {
    
    /**
     * The array must not be null, since its length is read first. An empty array marks every
     * channel unavailable and sets a count of 0, which isNeedReconfigure answers with false.
     */
    public static ConfigurationCheckResult isConfirationCorrect(Configuration configuration, ComPort[] availableComPorts)  {
        ConfigurationCheckResult configurationCheckResult = new ConfigurationCheckResult();
        configurationCheckResult.setComportCount(availableComPorts.length);
                
        List<String> comPortList = Stream.of(availableComPorts)
                .map(comPort -> comPort.getName())
                .collect(Collectors.toList());
        
        ChannelInfo[] channelInfoArray = configuration.getChannelInfo();
        for (ChannelInfo channelInfo : channelInfoArray) {
            if (comPortList.contains(channelInfo.getPort())) {
                configurationCheckResult.addAvailableChannel(channelInfo);
            }
            else {
                configurationCheckResult.addNotAvailableChannel(channelInfo);
            }
        }        
                     
        return configurationCheckResult;
    }
}
