package dorneza.translation_command;

import dorneza.interfaces.IEventSource;

/**
 * Объект с не верно-отправленным сообщением.
 */
public class WrongSendedTranslationCommand {
    /**
     * Команда на отправку.
     */
    private TranslationCommand translationCommand;
    /**
     * Последний канал, отправивший команду.
     */
    IEventSource lastSender;

    /**
     * Конструктор.
     *
     * @param translationCommand команда на отправку.
     * @param lastSender         последний канал, отправивший команду.
     */
    public WrongSendedTranslationCommand(TranslationCommand translationCommand, IEventSource lastSender) {
        this.translationCommand = translationCommand;
        // lastSender has package access. translationCommand has no accessor, so it is reachable
        // only inside this class.
        this.lastSender = lastSender;
    }
}
