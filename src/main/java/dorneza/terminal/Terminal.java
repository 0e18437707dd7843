package dorneza.terminal;

import dorneza.received_command.ReceivedCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс для хранения сообщений от канала.
 */
public class Terminal {
    /**
     * Лимит по событиям.
     */
    private static final int EVENT_LIMIT = 120;

    private Terminal() {
    }

    /**
     * Holds each channel's event list. A list never grows past EVENT_LIMIT (120) entries, and the
     * oldest entry is dropped first.
     */
    private Map<String, List<ReceivedCommand>> terminalMap = new HashMap<>();
    private Map<String, String> bufferMap = new HashMap<>();


    /**
     * Метод генерирования списка с событием для канала.
     *
     * @param receivedCommand события.
     * @return ссылка на список событий.
     */
    private List<ReceivedCommand> createSingleEventList(ReceivedCommand receivedCommand) {
        List<ReceivedCommand> channelEventsList = new ArrayList<>();
        channelEventsList.add(receivedCommand);
        return channelEventsList;
    }

    /**
     * Метод, добавляющий событие в список.
     *
     * @param channelName     имя канала.
     * @param receivedCommand событие.
     */
    public void addEventToTerminal(String channelName, ReceivedCommand receivedCommand) {
        // A channel key that maps to null is handled like a new channel and gets a fresh
        // one-element list.
        if (terminalMap.containsKey(channelName)) {
            //имеется канал
            List<ReceivedCommand> channelEventsList = terminalMap.get(channelName);
            if (channelEventsList == null) {
                terminalMap.put(channelName, createSingleEventList(receivedCommand));
                return;
            }
            //проверка на сколько набрался список событий
            if (channelEventsList.size() >= EVENT_LIMIT) {
                //очистить первое событие
                channelEventsList.remove(0);
            }
            // The size check above keeps the list at 120. When it already holds 120 entries, entry
            // 0 is removed first, so it still holds 120 after this add.
            channelEventsList.add(receivedCommand);
        } else {

            terminalMap.put(channelName, createSingleEventList(receivedCommand));
        }
    }

    /**
     * Метод для получения терминала.
     *
     * @return ссылка на терминал.
     */
    public Map<String, List<ReceivedCommand>> getTerminalMap() {
        // Returns the live map, not a copy. A caller's changes to it or to its lists alter the
        // stored events.
        return terminalMap;
    }

    /**
     * Метод для установки буффера для канала.
     *
     * @param channelName имя канала.
     * @param buffer      буфер.
     */
    public void setBuffer(String channelName, String buffer) {
        // Both branches leave the same result: the channel's buffer is overwritten with the new
        // value.
        if (bufferMap.containsKey(channelName)) {
            bufferMap.replace(channelName, buffer);
        } else {
            bufferMap.put(channelName, buffer);
        }
    }

    /**
     * Метод для получения буфера канала.
     *
     * @param channelName имя канала.
     * @return буфер.
     */
    public String getBuffer(String channelName) {
        // An unknown channel yields an empty string, never null.
        return bufferMap.getOrDefault(channelName, "");
    }

    /**
     * Единственно возможный экземпляр.
     */
    public static Terminal getInstance() {
        return TerminalHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily and exactly once.
     */
    private static class TerminalHolder {
        private static final Terminal INSTANCE = new Terminal();
    }
}
