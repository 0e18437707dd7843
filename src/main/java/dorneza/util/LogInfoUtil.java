package dorneza.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Класс для работы с информацией по работе приложения для логов.
 */
@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted", "unused"})
public class LogInfoUtil {

    /**
     * Название папки с логами.
     */
    private static final String LOGS_FOLDER = "/logs";

    /**
     * Метод для получения размера папки.
     *
     * @param folder папка.
     * @return размер папки в байтах.
     */
    private static long getFolderSize(File folder) {
        // Recursive sum of file sizes. A missing folder, or one whose listing is null or empty,
        // counts as 0.
        long length = 0;
        if (!folder.exists())
            return 0;

        File[] files = folder.listFiles();

        if (files == null || files.length == 0)
            return 0;

        int count = files.length;

        for (int i = 0; i < count; i++) {
            if (files[i].isFile()) {
                length += files[i].length();
            } else {
                length += getFolderSize(files[i]);
            }
        }
        return length;
    }

    // True when the logs folder exists and the temp folder probe inside it throws no exception.
    public static boolean hasAccessToCommonLogFolder() {
        File logFolder = getLogFolder();
        if (!logFolder.exists()) {
            // папки нет
            return false;
        }

        //папка есть, проверяем - можем ли мы что-то туда записать
        return tryCreateFolder(logFolder, "temp");
    }

    /**
     * Метод для проверки доступа к папке с логами.
     *
     * @return true - если такая папка есть, имеется доступ к ней и папка root имеет по крайней мере одну подпапку.
     */
    public static boolean hasAccessToReceiveDataLogFolder() {
        // A null listing (missing or unreadable folder) and an empty one both give false.
        File logFolder = getLogFolder();

        File[] listFiles = logFolder.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            // папка не имеет подпапок или файлов
            return false;
        }

        //получаем первую подходящую папку
        File dataLogFolder = Stream.of(listFiles)
                .filter(file1 -> isDataLogFolder(file1))
                .findFirst().orElse(null);
        if (dataLogFolder == null) {
            return false;
        }


        //находим любую папку внутри
        File[] subFoldersList = dataLogFolder.listFiles();
        // isDataLogFolder already required a non-empty listing. The first subdirectory found
        // triggers the write probe, which creates "temp" and "data.txt" in dataLogFolder itself,
        // not in the subdirectory.
        for (File file : subFoldersList) {
            //если внутри папку есть папка
            if (file.isDirectory()) {

                //делаем попытку создать временную папку
                return tryCreateFolder(dataLogFolder, "temp") &&
                        tryCreateEmptyFile(dataLogFolder, "data.txt", true);
            }
        }

        return false;
    }

    /**
     * Получить папку с логами приложения.
     *
     * @return папка с логами.
     */
    public static File getLogFolder() {
        // Resolved against the working directory. The leading slash in LOGS_FOLDER does not make
        // the path absolute here: the child is appended to the parent, giving <cwd>/./logs.
        File currentFolder = new File(".");
        return new File(currentFolder.getAbsolutePath(), LOGS_FOLDER);
    }

    /**
     * Метод для проверки папки на подходят ли их имена под шаблон.
     *
     * @return true - подходит.
     */
    private static boolean isDataLogFolder(File file) {
        if (file == null)
            return false;

        if (file.isFile())
            return false;

        // find matches anywhere in the name, and the unescaped dot matches any character. Names
        // such as "1234.5", "1234-56" or "ab1234x5" all pass.
        Pattern pattern = Pattern.compile("([0-9]{4}.[0-9]{1,2})");
        Matcher matcher = pattern.matcher(file.getName());
        if (!matcher.find()) {
            return false;
        }

        // Empty folders are rejected, as are folders whose listing is null.
        File[] listFiles = file.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Попытаться создать папку и удалить её.
     *
     * @param parentfolder родительская папка.
     * @param folderName   создаваемая папка.
     * @return true-если папка создана.
     */
    public static boolean tryCreateFolder(File parentfolder, String folderName) {
        File tempFolder = null;
        try {
            tempFolder = new File(parentfolder, folderName);
            return tempFolder.mkdir();
        } catch (Exception ex) {
            return false;
        } finally {
            // Runs whether or not mkdir succeeded. A pre-existing empty folder with this name is
            // deleted too; a non-empty one stays, because delete cannot remove it.
            deleteFileOrFolder(tempFolder);
        }
    }

    /**
     * Удалить папку или файл.
     *
     * @param file файл или папка.
     * @return true - папка или файл был удален, или его нет.
     */
    public static boolean deleteFileOrFolder(File file) {
        try {
            if (file == null || !file.exists())
                return true;

            // File.delete returns false for a directory that is not empty.
            return file.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Попытаться создать пустой файл.
     *
     * @param parentfolder родительская папка.
     * @param fileName     создаваемый файл.
     * @param deleteAfter  удалить файл после создания.
     * @return true-если удалось создать файл.
     */
    public static boolean tryCreateEmptyFile(File parentfolder, String fileName, boolean deleteAfter) {
        File tempFile = new File(parentfolder, fileName);
        // Appends zero bytes, so an existing file of that name keeps its content. With
        // deleteAfter, only a file made here is removed.
        boolean createdHere = !tempFile.exists();
        try {
            Files.write(Paths.get(tempFile.getAbsolutePath()), "".getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (deleteAfter && createdHere) {
                deleteFileOrFolder(tempFile);
            }
        }
    }

    /**
     * Получить информацию о размере логов.
     */
    public static String getLogFolderSize() {
        // The byte total is formatted with MemoryUtil's 1024-based units.
        long folderSize = getFolderSize(getLogFolder());
        return MemoryUtil.calcMemoryInfo(folderSize);
    }

}
