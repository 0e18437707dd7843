package dorneza.translation_command;

/**
 * Объект передачи данных (команды).
 */
public class TranslationCommand implements Comparable<TranslationCommand> {
    /**
     * Тип команды.
     */
    private TranslationCommandType translationCommandType;
    /**
     * Целевой номер телефона.
     */
    private String devicePhoneNumber;
    /**
     * Содержимое команды.
     */
    private String sendingContent;
    /**
     * Статус команды.
     */
    private SendStatus sendStatus = SendStatus.InQueue;

    /**
     * Конструктор.
     *
     * @param translationCommandType тип.
     * @param devicePhoneNumber      целевой номер телефона.
     * @param sendingContent         содержимое команды.
     */
    public TranslationCommand(TranslationCommandType translationCommandType, String devicePhoneNumber, String sendingContent) {
        this.translationCommandType = translationCommandType;
        this.devicePhoneNumber = devicePhoneNumber;
        this.sendingContent = sendingContent;
    }

    /**
     * Метод для получения типа команды.
     *
     * @return тип команды.
     */
    public TranslationCommandType getTranslationCommandType() {
        return translationCommandType;
    }

    /**
     * Метод для получения номера телефона;
     *
     * @return номер телефона;
     */
    public String getDevicePhoneNumber() {
        return devicePhoneNumber;
    }

    /**
     * Метод для получения содержимого команды.
     *
     * @return содержимое команды.
     */
    public String getSendingContent() {
        return sendingContent;
    }

    /**
     * Метод для проверки отправлена ли команда.
     *
     * @return состояние.
     */
    public boolean isSend() {
        return sendStatus.equals(SendStatus.Send);
    }

    /**
     * Метод для проверки статуса отправки команды.
     *
     * @return статус отправки.
     */
    public SendStatus getSendStatus() {
        return sendStatus;
    }

    /**
     * Метод для получения описания команды.
     */
    public String getCommandInfo() {
        // Joins four fields with tabs: the type description (e.g. "SMS"), the phone number, the
        // content and the status description.
        return translationCommandType.getDescription() + "\t"
                + getDevicePhoneNumber() + "\t" + getSendingContent() + "\t" + sendStatus.getDescription();
    }

    /**
     * Метод для установки статуса отправки.
     *
     * @param sendStatus статус отправки.
     */
    public void setSendStatus(SendStatus sendStatus) {
        // The status is part of compareTo. Changing it while the command is in a sorted collection
        // changes its sort key in place.
        this.sendStatus = sendStatus;
    }

    /**
     * Метод для получения позиции объекта.
     *
     * @param translationCommand объект для сравнения.
     * @return позиция.
     */
    @Override
    public int compareTo(TranslationCommand translationCommand) {
        // Orders by status first (enum order), then type, then phone number, then content, each
        // compared lexicographically. A null phone number or content throws NullPointerException.
        // A result of 0 does not make equals true, because equals is the inherited identity check.
        if (sendStatus.equals(translationCommand.sendStatus)) {
            if (translationCommandType == translationCommand.translationCommandType) {
                if (devicePhoneNumber.equals(translationCommand.devicePhoneNumber)) {
                    return sendingContent.compareTo(translationCommand.sendingContent);
                }
                return devicePhoneNumber.compareTo(translationCommand.devicePhoneNumber);
            }
            return translationCommandType.compareTo(translationCommand.translationCommandType);
        }
        return sendStatus.compareTo(translationCommand.sendStatus);
    }
}
