/*
 * Channel lifecycle states, each paired with a Russian display text that getDescription returns.
 */
package dorneza.channel;

public enum ChannelState {
    Unknown("Неизвестно"),
    Initalizing("Инициализация"),
    Working("Активен"),
    Fault("Неисправность"),
    Restore("Восстановлен");

    private final String description;
    private ChannelState(String description){
        this.description = description;
    }
    public String getDescription(){
        return description;
    }
}
