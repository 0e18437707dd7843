package dorneza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Утилитный класс для получения информации о системе.
 */
public class SystemUtil {
    /**
     * Получить имя ОС.
     *
     * @return имя ОС.
     */
    public static String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * Разрядность ОС
     *
     * @return строка
     */
    public static String getOSArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Получить данные о системе.
     *
     * @return информация о ОС.
     */
    public static String getSystemInfo() {
        // Each call starts an external process through getUName.
        return getOSName() + "(" + getOSArch() + ")" + "\n" + getUName();
    }


    /**
     * Запущена ли система на Windows.
     *
     * @return true - если имя системы содержит win.
     */
    public static boolean isOSWindows() {
        // Plain substring checks, independent of each other. An unusual OS name could satisfy more
        // than one of them, or none.
        return getOSName().toLowerCase().contains("win");
    }

    /**
     * Запущена ли система на Linux/Unix.
     *
     * @return true - если имя системы содержит nix или linux.
     */
    public static boolean isOSLinux() {
        String osName = getOSName();
        // "nix" covers names like "Unix". Names such as "SunOS" or "FreeBSD" match neither check.
        return osName.toLowerCase().contains("nix") || osName.toLowerCase().contains("linux");
    }

    /**
     * Запущена ли система на Mac-ах
     *
     * @return true - если имя системы содержит mac.
     */
    public static boolean isOSMac() {
        return getOSName().toLowerCase().contains("mac");
    }

    /**
     * Прочитать вывод процесса в одну строку.
     *
     * @param process процесс.
     * @return вывод без переводов строк или пустая строка при ненулевом коде выхода.
     */
    private static String getProcessOutput(Process process) throws InterruptedException, IOException {
        if (process == null)
            return "";
        StringBuilder output = new StringBuilder();
        // Decodes with the platform default charset. Only stdout is read, and it is read to the
        // end before waitFor.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }

        int exitVal = process.waitFor();
        process.getOutputStream().close();
        process.getErrorStream().close();
        if (exitVal == 0) {
            // Lines are joined with no separator, so output lines "a" and "b" become "ab". A
            // non-zero exit code discards all output.
            return output.toString().replace("\n", "");
        }
        return "";
    }

    /**
     * Получить данные о системе согласно uname.
     *
     * @return строка или ?, если не удалось получить.
     */
    public static String getUName() {
        try {
            Process process = null;
            ProcessBuilder processBuilder = null;
            // Linux uses bash and Windows uses cmd. If a name matched both, the Windows command
            // wins because it is set last. Any other OS gives "?".
            if (isOSLinux()) {
                processBuilder = new ProcessBuilder();
                processBuilder.command("bash", "-c", "uname -a");
            }
            if (isOSWindows()) {
                processBuilder = new ProcessBuilder();
                processBuilder.command("cmd", "/c", "ver");
            }
            if (processBuilder == null)
                return "?";
            process = processBuilder.start();

            return getProcessOutput(process);
        } catch (Exception ex) {
            // Failures, for example a missing shell, return "error:" plus the exception message,
            // which may be "null".
            return "error:" + ex.getMessage();
        }
    }

    /**
     * Получить информацию о текущем пользователе.
     *
     * @return информация.
     */
    public static String getUserInfo() {
        try {
            Process process = null;
            ProcessBuilder processBuilder = null;
            // Same selection and fallbacks as getUName: bash on Linux, cmd on Windows, "?"
            // otherwise.
            if (isOSLinux()) {
                processBuilder = new ProcessBuilder();
                processBuilder.command("bash", "-c", "whoami");
            }
            if (isOSWindows()) {
                processBuilder = new ProcessBuilder();
                processBuilder.command("cmd", "/c", "whoami");
            }
            if (processBuilder == null)
                return "?";
            process = processBuilder.start();

            return getProcessOutput(process);
        } catch (Exception ex) {
            return "error:" + ex.getMessage();
        }
    }
}
