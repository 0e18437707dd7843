package dorneza.com_port;

/**
 * Receives text read from the port in chunks of whatever size arrived.
 */
public interface IComPortEventListener {
    /**
     *  Событие получения команды с неопределенной длинной
     * @param data
     */
    void onReceiveEvent(String data);
}
