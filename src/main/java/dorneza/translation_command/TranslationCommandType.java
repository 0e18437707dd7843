package dorneza.translation_command;

import java.util.stream.Stream;

/**
 * Список команд для отправки.
 */
public enum TranslationCommandType {
    /**
     * Отправка смс сообщения.
     */
    SMS_COMMAND("SMS"),
    /**
     * Отправка CSD сообщения.
     */
    CSD_COMMAND("CSD"),
    /**
     * Вызов абонента.
     */
    CALL_COMMAND("CALL");
    /**
     * Описание типа команды.
     */
    private final String description;

    /**
     * Конструктор по умолчанию.
     *
     * @param description описание.
     */
    TranslationCommandType(String description) {
        this.description = description;
    }

    /**
     * Метод для получения описания типа команды.
     *
     * @return описание типа команды.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Поиск типа по описанию, затем по имени константы, без учёта регистра.
     *
     * @param value строка для разбора.
     * @return найденный тип или null.
     */
    public static TranslationCommandType parse(String value) {
        // Matching ignores case, and description wins over constant name. "call" gives
        // CALL_COMMAND by description, and "csd_command" gives CSD_COMMAND by name. No match
        // returns null. A null value throws NullPointerException.
        TranslationCommandType found = Stream.of(values())
                .filter(type -> type.getDescription().toLowerCase().equals(value.toLowerCase()))
                .findFirst().orElse(null);
        if (found != null)
            return found;

        found = Stream.of(values())
                .filter(type -> type.name().toLowerCase().equals(value.toLowerCase()))
                .findFirst().orElse(null);
        return found;
    }
}
