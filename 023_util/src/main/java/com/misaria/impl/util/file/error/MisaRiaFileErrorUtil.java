package com.misaria.impl.util.file.error;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File util which responds for specific methods with logs and internal server errors actions
 *
 */
public class MisaRiaFileErrorUtil {

    /*------------ HIDDEN CONSTRUCTOR ---------------------------*/

    private MisaRiaFileErrorUtil() {
    }

    /*------------ STATIC METHODS ---------------------------*/

    /**
     * method appends error content to file
     *
     * @param loggerContent content to store
     * @param fileName      name of error file
     * @throws MisaRiaFileUtilException if saving or closing fails
     */
    public static void saveLogError(String loggerContent, String fileName) throws MisaRiaFileUtilException {
        FileOutputStream fileOutputStream = null;
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "errors");
            // The errors directory sits under the working directory and is not created here, so a
            // missing directory fails when the stream opens. Append mode means repeated calls with
            // the same name add to one file.
            fileOutputStream = new FileOutputStream(new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + fileName + ".error"), true);
            // getBytes() uses the platform default charset.
            fileOutputStream.write(loggerContent.getBytes());
            fileOutputStream.flush();
        } catch (Throwable t) {
            // Throwable is caught, so Errors are also wrapped into the checked exception.
            throw new MisaRiaFileUtilException("can not save error log caused by:", t);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Throwable t) {
                // An exception thrown from finally replaces any exception already propagating from
                // the try block.
                throw new MisaRiaFileUtilException("can not close file output stream caused by:", t);
            }
        }
    }

    /**
     * method creates error log file name with nano time suffix
     *
     * @param name name of file as prefix
     * @return name of file
     */
    public static String getFileErrorName(String name) {
        // nanoTime is a monotonic counter, not wall-clock time. The suffix orders names within one
        // JVM run but does not encode a date.
        String timeStamp = String.valueOf(System.nanoTime());
        // A null prefix yields the bare number with no underscore. For example, "oom" gives
        // "oom_123456789", while null gives "123456789".
        if (name == null) {
            return timeStamp;
        }
        return name + "_" + timeStamp;
    }

    /**
     * method or short-cut to get memory manager restart log path
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getMemoryRestartLogPath() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            // Log directories are resolved under the parent of the working directory. For example,
            // /opt/misaria/start gives /opt/misaria/logs/memory_manager/restart.
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs" + MisaRiaConstants.SYSTEM_FILE_SEP + "memory_manager" + MisaRiaConstants.SYSTEM_FILE_SEP + "restart");
            // The method returns the File produced by createDirectoryIfNeeded, not the one built
            // above.
            file = MisaRiaFileCommonUtil.createDirectoryIfNeeded(file.getCanonicalPath());
            return file;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting memory restart log path caused by:", e);
        }
    }

    /**
     * method or short-cut to get process manager log path
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException if needed
     */
    public static File getProcessStartLogPath() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs" + MisaRiaConstants.SYSTEM_FILE_SEP + "process_manager");
            file = MisaRiaFileCommonUtil.createDirectoryIfNeeded(file.getCanonicalPath());
            return file;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting process manager log path caused by:", e);
        }
    }

    /**
     * method returns path for memory manager errors logs and creates it if needed
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException in case of errors
     */
    public static File getMemoryErrorsPathAndCreateIfDoesNotExits() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs" + MisaRiaConstants.SYSTEM_FILE_SEP + "memory_manager" + MisaRiaConstants.SYSTEM_FILE_SEP + "errors");
            file = MisaRiaFileCommonUtil.createDirectoryIfNeeded(file.getCanonicalPath());
            return file;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting memory errors log path caused by:", e);
        }
    }

    /**
     * method returns path for memory manager archive errors logs and creates it if needed
     *
     * @return instance of {@link File}
     * @throws MisaRiaFileUtilException in case of errors
     */
    public static File getMemoryErrorsArchivePathAndCreateIfDoesNotExits() throws MisaRiaFileUtilException {
        try {
            File file = MisaRiaFileCommonUtil.getFileFromPath(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs" + MisaRiaConstants.SYSTEM_FILE_SEP + "memory_manager" + MisaRiaConstants.SYSTEM_FILE_SEP + "archive");
            file = MisaRiaFileCommonUtil.createDirectoryIfNeeded(file.getCanonicalPath());
            return file;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting memory errors archive log path caused by:", e);
        }
    }
}
