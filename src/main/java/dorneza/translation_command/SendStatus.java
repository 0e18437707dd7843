package dorneza.translation_command;

/**
 * Класс содержит статусы по отправке команды.
 */
public enum SendStatus {
    /**
     * Declaration order matters. TranslationCommand.compareTo uses enum order, so InQueue sorts
     * before Processing, and Processing before Send.
     */
    InQueue("Ожидает отправки"),
    Processing("Обрабатывается"),
    Send("Отправлено");
    /**
     * Описание.
     */
    final String description;

    /**
     * Конструктор.
     *
     * @param description описание.
     */
    SendStatus(String description) {
        this.description = description;
    }

    /**
     * Метод для получения описание.
     *
     * @return определение.
     */
    public String getDescription() {
        return description;
    }
}
