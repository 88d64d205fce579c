package com.misaria.impl.util.file.microservice;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.error.MisaRiaFileErrorUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.file.zip.MisaRiaFileZipUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Microservice files under the server home (the parent of the working directory):
 * application/&lt;name&gt; holds each microservice, archive/&lt;name&gt; its zipped copies,
 * distributed_storage the disk queues; under the working directory, temp/&lt;sessionId&gt; holds
 * uploads and temp/microservices/&lt;name&gt; a microservice's run-time copy (running) and stray
 * logs (logs). Memory errors go to &lt;memory errors path&gt;/&lt;name&gt;.
 */
public class MisaRiaFileMicroserviceUtil {

    /**
     * The memory errors a microservice reports to the main server's memory keeper.
     */
    public enum MEMORY_ERROR_TYPE {
        OUT_OF_MEMORY_ERROR,
        STACK_OVER_FLOW_ERROR
    }

    private static final String RUNNING_DIRECTORY = "running";
    private static final String BAD_LOG_DIRECTORY = "logs";

    private MisaRiaFileMicroserviceUtil() {
    }

    public static File[] getMicroservicesNamesAsFileArray() throws MisaRiaFileUtilException {
        File applicationDirectory = getApplicationDirectory();
        if (!applicationDirectory.isDirectory()) {
            return new File[0];
        }
        File[] directories = MisaRiaFileCommonUtil.getOnlySubdirectoriesFromDirectoryAsFileArray(applicationDirectory);
        if (directories == null) {
            return new File[0];
        }
        Arrays.sort(directories);
        return directories;
    }

    public static File[] getAllMicroservicesDirectoryFileList() throws MisaRiaFileUtilException {
        File[] files = getApplicationDirectory().listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static File getMicroserviceDirectoryBeforeStartApplicationContainer(String microserviceName)
            throws MisaRiaFileUtilException {
        return getMicroserviceDirectory(microserviceName);
    }

    /**
     * Microservice JVMs keep the main server's working directory, so this is the same directory as
     * before the application container starts.
     */
    public static File getMicroserviceDirectoryAfterStartApplicationContainer(String microserviceName)
            throws MisaRiaFileUtilException {
        return getMicroserviceDirectory(microserviceName);
    }

    public static File getMicroserviceDirectoryAndCreateItIfDoesNotExists(String microserviceName)
            throws MisaRiaFileUtilException {
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded(getMicroserviceDirectory(microserviceName));
    }

    public static File getMicroserviceDirectoryAndCreateIfDoesNotExistsBasedOnGivenPath(String basePath,
            String microserviceName) throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        if (basePath == null || basePath.equals("")) {
            throw new MisaRiaFileUtilException("base path for microservice:" + microserviceName + " is empty");
        }
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded(new File(basePath, microserviceName));
    }

    /**
     * Returns null when the file does not exist.
     */
    public static Map getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(String microserviceName,
            String fileName) throws MisaRiaFileUtilException {
        return getMapFromMicroserviceFile(getMicroserviceDirectoryBeforeStartApplicationContainer(microserviceName), fileName);
    }

    /**
     * Returns null when the file does not exist.
     */
    public static Map getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(String microserviceName,
            String fileName) throws MisaRiaFileUtilException {
        return getMapFromMicroserviceFile(getMicroserviceDirectoryAfterStartApplicationContainer(microserviceName), fileName);
    }

    public static void saveMicroserviceConfigurationMapAsFile(String microserviceName, Map configurationFileAsMap,
            String fileName) throws MisaRiaFileUtilException {
        checkName(fileName, "configuration file name");
        File file = new File(getMicroserviceDirectoryAndCreateItIfDoesNotExists(microserviceName), fileName);
        DumperOptions options = new DumperOptions();
        options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
        String content = new Yaml(options).dumpAsMap(configurationFileAsMap);
        // FileWriter, like the YAML reader's FileReader, uses the platform charset.
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("can not save configuration file:" + file.getAbsolutePath() + " caused by:", e);
        }
    }

    /**
     * Deletes the NATIVE and the SERVLET configuration file, whichever exist.
     */
    public static void deleteMicroserviceConfigurationFile(String microserviceName) throws MisaRiaFileUtilException {
        File microserviceDirectory = getMicroserviceDirectory(microserviceName);
        for (MisaRiaCommonMicroserviceType type : MisaRiaCommonMicroserviceType.values()) {
            File file = new File(microserviceDirectory, type.getConfigurationFileName());
            if (file.isFile() && !file.delete()) {
                throw new MisaRiaFileUtilException("can not delete configuration file:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Zips the application directory to archive/&lt;name&gt;/&lt;name&gt;_&lt;date&gt;.zip; the zip
     * has the single top folder &lt;name&gt;, as a distribution has.
     */
    public static void archiveMicroservice(String microserviceName) throws MisaRiaFileUtilException {
        File microserviceDirectory = getMicroserviceDirectory(microserviceName);
        if (!microserviceDirectory.isDirectory()) {
            throw new MisaRiaFileUtilException("microservice directory:" + microserviceDirectory.getAbsolutePath() + " does not exist");
        }
        File archiveDirectory = MisaRiaFileCommonUtil.createDirectoryIfNeeded(
                new File(getHomeDirectory(), "archive" + MisaRiaConstants.SYSTEM_FILE_SEP + microserviceName));
        String date = ThreadSafeDateFormat.format(new Date(), "yyyy_MM_dd_HH_mm_ss_SSS");
        File zipFile = new File(archiveDirectory, microserviceName + "_" + date + ".zip");
        MisaRiaFileZipUtil.zipFolder(microserviceDirectory.getAbsolutePath(), zipFile.getAbsolutePath());
    }

    /**
     * Replaces the content of the given directory (created if needed) with a copy of the
     * microservice's application directory.
     */
    public static void copyMicroserviceContentToDirectory(String microserviceName, String directory)
            throws MisaRiaFileUtilException {
        File microserviceDirectory = getMicroserviceDirectory(microserviceName);
        if (!microserviceDirectory.isDirectory()) {
            throw new MisaRiaFileUtilException("microservice directory:" + microserviceDirectory.getAbsolutePath() + " does not exist");
        }
        File destination = MisaRiaFileCommonUtil.createDirectoryIfNeeded(directory);
        deleteDirectoryContent(destination, null);
        MisaRiaFileCommonUtil.copyDirectoryContent(microserviceDirectory.getAbsolutePath(), destination.getAbsolutePath());
    }

    /**
     * The directory a microservice runs from (its tempRunningClassPath): temp/microservices/&lt;name&gt;/running.
     */
    public static File getMicroserviceStartTempDirectory(String microserviceName) throws MisaRiaFileUtilException {
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded(new File(getMicroserviceTempDirectory(microserviceName), RUNNING_DIRECTORY));
    }

    public static void deleteMicroserviceTempDirectoryContent(String microserviceName) throws MisaRiaFileUtilException {
        deleteDirectoryContent(getMicroserviceTempDirectory(microserviceName), null);
    }

    /**
     * After a restart the new process runs from the running directory, so everything else in the
     * microservice's temp directory is left over from before.
     */
    public static void deleteOldMicroserviceTempDirectoriesContent(String microserviceName) throws MisaRiaFileUtilException {
        deleteDirectoryContent(getMicroserviceTempDirectory(microserviceName), RUNNING_DIRECTORY);
    }

    public static void deleteMicroserviceBadLogDirectoryContent(String microserviceName) throws MisaRiaFileUtilException {
        deleteDirectoryContent(new File(getMicroserviceTempDirectory(microserviceName), BAD_LOG_DIRECTORY), null);
    }

    /**
     * Empties the application directory, which itself stays; each removed entry is printed.
     */
    public static void deleteMicroserviceContent(String microserviceName, PrintStream printStream)
            throws MisaRiaFileUtilException {
        File microserviceDirectory = getMicroserviceDirectory(microserviceName);
        File[] files = microserviceDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (printStream != null) {
                printStream.println("deleting:" + file.getAbsolutePath());
            }
            deleteFileOrDirectory(file);
        }
    }

    public static void deleteMicroserviceDirectoryAndContent(String microserviceName) throws MisaRiaFileUtilException {
        File microserviceDirectory = getMicroserviceDirectory(microserviceName);
        if (microserviceDirectory.exists()) {
            deleteFileOrDirectory(microserviceDirectory);
        }
    }

    /**
     * temp/&lt;sessionId&gt;/&lt;name&gt;.zip; its directory is created, the file is not.
     */
    public static File getTempMicroserviceZipFile(String sessionId, String microserviceName) throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        File sessionDirectory = MisaRiaFileCommonUtil.createDirectoryIfNeeded(getSessionTempDirectory(sessionId));
        return new File(sessionDirectory, microserviceName + ".zip");
    }

    public static void deleteTempDirectoryBasedOnSessionId(String sessionId) throws MisaRiaFileUtilException {
        File sessionDirectory = getSessionTempDirectory(sessionId);
        if (sessionDirectory.exists()) {
            deleteFileOrDirectory(sessionDirectory);
        }
    }

    /**
     * The root of the disk queues, distributed_storage in the server home, created if needed.
     */
    public static File getMainServerStorageDirectoryFromMicroserviceDirectory(String microserviceName)
            throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        return MisaRiaFileCommonUtil.createDirectoryIfNeeded(new File(getHomeDirectory(), "distributed_storage"));
    }

    /**
     * Runs in the microservice JVM. The file goes to the microservice's memory errors directory that
     * the main server sent, else to &lt;default memory errors path&gt;/&lt;name&gt;; the memory keeper
     * restarts the microservice when that directory is not empty.
     */
    public static void saveMicroserviceMemoryErrorContentToProperFile(String microserviceName,
            MEMORY_ERROR_TYPE memoryErrorType, Throwable th) throws MisaRiaFileUtilException {
        File directory = MisaRiaFileCommonUtil.createDirectoryIfNeeded(getMemoryErrorsDirectory(microserviceName));
        String typeName = memoryErrorType == null ? "MEMORY_ERROR" : memoryErrorType.name();
        File file = new File(directory, MisaRiaFileErrorUtil.getFileErrorName(typeName.toLowerCase()) + ".error");
        String content = typeName + " in microservice:" + microserviceName + " at:"
                + ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss") + MisaRiaConstants.SYSTEM_LINE_SEP
                + (th == null ? "" : MisaRiaUtil.getStringFromThrowable(th));
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("can not save memory error file:" + file.getAbsolutePath() + " caused by:", e);
        }
    }

    private static File getMemoryErrorsDirectory(String microserviceName) throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration();
        if (configuration != null && microserviceName.equals(configuration.getMicroserviceName())) {
            MisaRiaMicroserviceAdditionalConfigurationFromMainServer additional =
                    configuration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
            if (additional != null && additional.getMemoryErrorsPath() != null && !additional.getMemoryErrorsPath().equals("")) {
                return new File(additional.getMemoryErrorsPath());
            }
        }
        return new File(MisaRiaFileErrorUtil.getMemoryErrorsPathAndCreateIfDoesNotExits(), microserviceName);
    }

    private static Map getMapFromMicroserviceFile(File microserviceDirectory, String fileName) throws MisaRiaFileUtilException {
        checkName(fileName, "configuration file name");
        File file = new File(microserviceDirectory, fileName);
        if (!file.isFile()) {
            return null;
        }
        return MisaRiaFileCommonUtil.getMapFromYmlFile(file);
    }

    /**
     * Deletes every entry of the directory except the one named keep (null keeps none).
     */
    private static void deleteDirectoryContent(File directory, String keep) throws MisaRiaFileUtilException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keep == null || !file.getName().equals(keep)) {
                deleteFileOrDirectory(file);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its content, without following symbolic links.
     */
    private static void deleteFileOrDirectory(File file) throws MisaRiaFileUtilException {
        Path start = file.toPath();
        if (!Files.exists(start, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException e) throws IOException {
                    if (e != null) {
                        throw e;
                    }
                    Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("can not delete:" + file.getAbsolutePath() + " caused by:", e);
        }
    }

    private static File getMicroserviceDirectory(String microserviceName) throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        return new File(getApplicationDirectory(), microserviceName);
    }

    private static File getMicroserviceTempDirectory(String microserviceName) throws MisaRiaFileUtilException {
        checkName(microserviceName, "microservice name");
        return new File(getWorkingDirectory(), "temp" + MisaRiaConstants.SYSTEM_FILE_SEP + "microservices"
                + MisaRiaConstants.SYSTEM_FILE_SEP + microserviceName);
    }

    private static File getSessionTempDirectory(String sessionId) throws MisaRiaFileUtilException {
        checkName(sessionId, "session id");
        return new File(getWorkingDirectory(), "temp" + MisaRiaConstants.SYSTEM_FILE_SEP + sessionId);
    }

    private static File getApplicationDirectory() throws MisaRiaFileUtilException {
        return new File(getHomeDirectory(), "application");
    }

    private static File getHomeDirectory() throws MisaRiaFileUtilException {
        File homeDirectory = getWorkingDirectory().getParentFile();
        if (homeDirectory == null) {
            throw new MisaRiaFileUtilException("the working directory has no parent to be the server home");
        }
        return homeDirectory;
    }

    private static File getWorkingDirectory() throws MisaRiaFileUtilException {
        try {
            return MisaRiaFileCommonUtil.getFileFromPath(".").getCanonicalFile();
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during getting working directory caused by:", e);
        }
    }

    /**
     * Names come from remote commands, so each must be a single path element.
     */
    private static void checkName(String name, String what) throws MisaRiaFileUtilException {
        if (name == null || name.equals("") || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new MisaRiaFileUtilException("invalid " + what + ":" + name);
        }
    }
}
