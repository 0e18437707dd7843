package dorneza.translation_command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Класс, содержащий в себе перечень всех заданий на отправку.
 */
public class TranslationCommandList {
    /**
     * Keeps insertion order, except that sent commands are moved to the end.
     */
    private List<TranslationCommand> translationCommandList = new ArrayList<>();

    /**
     * Метод добавления заданий на отправки.
     *
     * @param translationCommand объект с командой на отправку.
     */
    public synchronized void addTranslationCommand(TranslationCommand translationCommand) {
        translationCommandList.add(translationCommand);
    }

    /**
     * Метод добавления заданий на отправки.
     *
     * @param translationCommands объекты с командами на отправку.
     */
    public synchronized void addTranslationCommands(TranslationCommand[] translationCommands) {
        // A null array throws NullPointerException. Duplicates are kept.
        Collections.addAll(translationCommandList, translationCommands);
    }

    /**
     * Добавление отправленной команды в список.
     *
     * @param translationCommand - полученная команда на отправку.
     */
    public synchronized void addSendedCommand(TranslationCommand translationCommand) {
        // remove relies on equals, which is identity here, so only this exact object is removed.
        // If it was absent, it is simply appended.
        translationCommand.setSendStatus(SendStatus.Send);
        translationCommandList.remove(translationCommand);
        translationCommandList.add(translationCommand);
    }

    /**
     * Метод всех заданий на отправки с определённым типом.
     *
     * @param translationCommandType тип команды.
     * @return массив команд с определённым типом.
     */
    public synchronized TranslationCommand[] getAllUnsendCommandByType(TranslationCommandType translationCommandType) {
        // Every method that changes or copies the list is synchronized on it as well.
        List<TranslationCommand> unSendCommands = new ArrayList<>();
        try {
            // Matches are gathered first and removed afterwards; removing inside the stream would
            // break the iteration. Any exception is swallowed; whatever was gathered is returned,
            // and removed from the list, even if the filtering stopped partway.
            translationCommandList.stream()
                    .filter(translationCommand -> translationCommand.getTranslationCommandType().equals(translationCommandType))
                    .filter(translationCommand -> translationCommand.getSendStatus().equals(SendStatus.InQueue))
                    .forEach(unSendCommands::add);
        } catch (Exception ex) {
            //ошибка игнорируется
        } finally {
            //удалить найденные команды из общего списка
            unSendCommands.forEach(translationCommand -> translationCommandList.remove(translationCommand));
        }
        // Returns an empty array when nothing matches, never null.
        return unSendCommands.toArray(new TranslationCommand[0]);
    }

    public synchronized void clear() {
        translationCommandList.clear();
    }


    /**
     * Метод для получения массива команд.
     *
     * @return массив команд.
     */
    public synchronized TranslationCommand[] getTranslationCommandArray() {
        return translationCommandList.toArray(new TranslationCommand[0]);
    }

    /**
     * Метод для получения списка команд.
     *
     * @return список команд.
     */
    public List<TranslationCommand> getTranslationCommandList() {
        // Returns the live list, not a copy.
        return translationCommandList;
    }

    public synchronized int size() {
        return translationCommandList.size();
    }

}
