package dorneza.translation_command;

import java.util.Arrays;
import java.util.List;

/**
 * Контроллер по управлению командами.
 */
public class TranslationCommandController {

    /**
     * Created eagerly when the class loads. All callers share this one command list.
     */
    private static TranslationCommandController ourInstance = new TranslationCommandController();

    /**
     * Список команд.
     */
    private TranslationCommandList translationCommandList = new TranslationCommandList();

    /**
     * Единственно возможный экземпляр.
     *
     * @return ссылка на объект.
     */
    public static TranslationCommandController getInstance() {
        return ourInstance;
    }

    private TranslationCommandController() {
    }

    /**
     * Метод для добавления команд.
     *
     * @param translationCommands массив команд.
     */
    public void addTranslations(TranslationCommand[] translationCommands) {
        translationCommandList.addTranslationCommands(translationCommands);
    }

    /**
     * Метод для получения массива команд.
     *
     * @return массив команд.
     */
    public TranslationCommand[] getAllTranslationCommandsArray() {
        // Returns an array snapshot; later list changes do not show in it.
        return translationCommandList.getTranslationCommandArray();
    }

    /**
     * Метод для получения списка команд.
     *
     * @return список команд.
     */
    public List<TranslationCommand> getAllTranslationCommandsList() {
        // Returns the underlying list itself, so edits go straight into the controller's commands.
        return translationCommandList.getTranslationCommandList();
    }

    /**
     * Метод для добавления отправленной команды.
     *
     * @param translationCommand команда.
     */
    public void addSendedCommand(TranslationCommand translationCommand) {
        // Marks the command as Send and moves it to the end of the list.
        translationCommandList.addSendedCommand(translationCommand);
    }

    /**
     * Метод для удаления списка команд.
     */
    public void clear() {
        translationCommandList.clear();
    }

    /**
     * Метод для получения размера списка команд.
     *
     * @return размер списка команд.
     */
    public int getSize() {
        return translationCommandList.size();
    }

    /**
     * Matching commands are removed from the shared list as they are returned. A second call
     * returns only InQueue commands of that type added since the first. The list from
     * Arrays.asList has a fixed size: add and remove throw UnsupportedOperationException.
     */
    private List<TranslationCommand> getAllTypeCommands(TranslationCommandType commandType) {
        return Arrays.asList(translationCommandList.getAllUnsendCommandByType(commandType));
    }

    /**
     * Метод для получения списка СМС команд.
     *
     * @return список СМС команд.
     */
    public List<TranslationCommand> getAllSMSCommands() {
        // Only InQueue SMS commands are returned, and they leave the shared list.
        return getAllTypeCommands(TranslationCommandType.SMS_COMMAND);
    }

    /**
     * Метод для получения списка CSD команд.
     *
     * @return список CSD команд.
     */
    public List<TranslationCommand> getAllCSDCommands() {
        return getAllTypeCommands(TranslationCommandType.CSD_COMMAND);
    }

    /**
     * Метод для получения списка команд вызова.
     *
     * @return список команд вызова.
     */
    public List<TranslationCommand> getAllCallCommands() {
        return getAllTypeCommands(TranslationCommandType.CALL_COMMAND);
    }


}
