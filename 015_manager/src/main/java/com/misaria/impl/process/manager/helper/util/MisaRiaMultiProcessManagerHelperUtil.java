package com.misaria.impl.process.manager.helper.util;

import com.misaria.common.container.MisaRiaCommonProgrammingContainer;
import com.misaria.common.structures.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Builds class path strings for child JVMs from directories resolved against the parent of the
 * working directory.
 */
public class MisaRiaMultiProcessManagerHelperUtil {

    /**
     * Method iterates and inspect files looking in depth of files structure
     *
     * @param file physical file
     * @param commandBuffer command buffer for final command to execute
     * @throws Throwable
     */
    private static void inspectDirectoriesAndSetProperFiles(File file, StringBuilder commandBuffer) throws Throwable {
        // Walks depth first and adds every regular file, not only archives. Order follows
        // listFiles, which the platform does not guarantee.
        File files[] = file.listFiles();
        /**
         * A missing or unreadable directory is skipped without warning
         */
        if (files != null) {
            for (File childFile : files) {
                if (childFile.isDirectory()) {
                    inspectDirectoriesAndSetProperFiles(childFile, commandBuffer);
                } else {
                    appendToCommandBuffer(childFile, commandBuffer);
                }
            }
        }

    }

    /**
     * Method appends file to the command buffer
     *
     * @param file file physical on disk
     * @param commandBuffer command buffer
     * @throws Throwable
     */
    private static void appendToCommandBuffer(File file, StringBuilder commandBuffer) throws Throwable {
        String classPathFileSeparator = MisaRiaUtil.getClassPathFileSeparatorBasedOnOSType();
        String additionalLibPath = file.getParent();

        // Each entry ends with the OS class path separator, so entries concatenate directly and
        // the buffer ends with a trailing separator.
        commandBuffer.append(additionalLibPath + MisaRiaConstants.SYSTEM_FILE_SEP + file.getName() + classPathFileSeparator);
    }

    /**
     * Method adds to the command buffer as class path only the files
     * from the servlet server temp path of the microservice and
     * from server-lib/spring-boot-starter
     *
     * @param commandBuffer
     * @param microserviceName
     */
    public static void addOnlyForServletClassPathFilesToCommandBuffer(StringBuilder commandBuffer, String microserviceName) throws Throwable {
        /**
         * Files in the temp path are the microservice content copied
         * there before, they are added to command buffer as class path
         */
        MisaRiaCommonProgrammingContainer misaRiaCommonProgrammingContainer = MisaRiaCommonProgrammingContainer.getInstance();
        // Reads the configuration registered in the container, so it must have been added there
        // first and must have a servlet section.
        MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaCommonProgrammingContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
        String tempPath = misaRiaMicroserviceConfiguration.getServletServer().getTempPath();

        File tempPathAsFile = new File(tempPath);

        inspectDirectoriesAndSetProperFiles(tempPathAsFile, commandBuffer);

        // Resolved against the parent of the canonical working directory: working directory
        // <home>/start gives <home>/server-lib/spring-boot-starter.
        File file = new File(".");
        file = new File(file.getCanonicalPath());
        file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + "spring-boot-starter");

        inspectDirectoriesAndSetProperFiles(file, commandBuffer);
    }

    /**
     * For servlet server apps it is necessary to copy content of specific
     * microservices to temp folder in microservice.
     *
     * @param microserviceName
     * @throws Throwable
     */
    public static void createTempDirectoryAndCopyMicroserviceContent(String microserviceName) throws Throwable {
        MisaRiaCommonProgrammingContainer misaRiaCommonProgrammingContainer = MisaRiaCommonProgrammingContainer.getInstance();
        MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaCommonProgrammingContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
        String tempPath = misaRiaMicroserviceConfiguration.getServletServer().getTempPath();
        File tempPathFile = new File(tempPath);
        if (!tempPathFile.exists()) {
            tempPathFile.mkdirs();
        }
        // Must run before addOnlyForServletClassPathFilesToCommandBuffer, which only reads what
        // this copy put in the temp path.
        File microserviceDirectoryAsFile = MisaRiaFileUtil.getMicroserviceDirectory(microserviceName);
        MisaRiaFileUtil.copyFolder(microserviceDirectoryAsFile, tempPathFile);
    }

    /**
     * Method adds all server libraries and the application files
     * to the command buffer as class path
     *
     * @param commandBuffer command buffer reference
     * @param applicationName application name
     * @throws Throwable
     */
    public static void addAllClassPathFilesToCommandBuffer(StringBuilder commandBuffer, String applicationName) throws Throwable {
        // The order of classPathDirectoryNames is the class path order, and the JVM takes the
        // first match, so server libraries come before application classes.
        for (int i = 0; i < classPathDirectoryNames.length; i++) {
            File file = getProperFile(classPathDirectoryNames[i]);
            if (file != null) {
                inspectDirectoriesAndSetProperFiles(file, commandBuffer);
            }
        }
        File file = getProperFile("application" + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName);
        if (file != null) {
            inspectDirectoriesAndSetProperFiles(file, commandBuffer);
        }
    }

    /**
     * Names containing "server-lib" are read as "server-lib:<name>", so "server-lib:java" gives
     * <parent of working dir>/server-lib/java. Other names resolve directly under that parent.
     */
    private static File getProperFile(String directoryName) throws Throwable {
        File file = new File(".");
        file = new File(file.getCanonicalPath());
        if (directoryName.contains("server-lib")) {
            // "server-lib:<name>" resolves to server-lib/<name>
            directoryName = directoryName.substring("server-lib".length() + 1);
            if (file != null) {
                file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "server-lib" + MisaRiaConstants.SYSTEM_FILE_SEP + directoryName);
            }
        } else {
            if (file != null) {
                file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + MisaRiaConstants.SYSTEM_FILE_SEP + directoryName);
            }
        }
        return file;
    }

    /**
     * Returns true only when a TCP connection to address:port is accepted. Any IOException,
     * including an unresolved host, counts as not listening.
     */
    public static boolean isProcessAliveOnPort(String address, Integer port, PrintStream printStream) {
        boolean isListening = true;
        Socket localSocket = null;
        try {
            localSocket = new Socket();
            // A timeout of 0 makes connect wait without limit, so this call can block until the OS
            // gives up.
            localSocket.connect(new InetSocketAddress(address, port), 0);
        } catch (IOException ioe) {
            isListening = false;
        }
        // The probe socket is always closed. A failure while closing is only printed and does not
        // change the result.
        if (localSocket != null) {
            try {
                localSocket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace(printStream);
            }
        }
        return isListening;
    }

    private static String[] classPathDirectoryNames = {"server-lib:java", "server-lib:third-party-extension", "server-resources", "server-lib:self", "server-lib:common", "server-lib:patch", "server-lib:external"};
}
