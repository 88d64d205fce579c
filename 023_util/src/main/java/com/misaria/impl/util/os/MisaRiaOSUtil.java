package com.misaria.impl.util.os;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;
import com.misaria.impl.util.process.MisaRiaProcessUtil;
import com.misaria.impl.util.process.exception.MisaRiaProcessUtilException;
import com.misaria.impl.util.process.output.MisaRiaProcessOutput;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.management.VMManagement;

public class MisaRiaOSUtil {

    private MisaRiaOSUtil() {}

    /**
     * pidStr is placed into the command text as is. An unsupported OS makes getOSType throw before
     * any command runs.
     */
    public static boolean isProcessAliveById(String pidStr, int responseOSTimeToCheckProcessAliveInMillis) throws MisaRiaOSUtilException {
        //check OS
        String command = null;

        OSType osType = getOSType();
        switch (osType) {
            case WINDOWS:
                command = "cmd /c tasklist /FI \"PID eq " + pidStr + "\"";
                break;
            case LINUX:
                // Lists /proc/<pid> only when that directory exists, so non-empty output means the
                // process is alive.
                command = "find /proc -maxdepth 1 -type d -name " + pidStr;
                break;
            default:
                break;
        }
        return isProcessAliveByIdInternal(pidStr, command, responseOSTimeToCheckProcessAliveInMillis);
    }

    public static void terminateProcessByPid(String pid) throws MisaRiaOSUtilException {
        // check OS
        String command = null;

        OSType osType = getOSType();
        switch (osType) {
            case WINDOWS:
                // Unlike the Linux branch, this sends no force flag.
                command = "taskkill /PID " + pid;
                break;
            case LINUX:
                command = "kill -9 " + pid;
                break;
            default:
                break;
        }
        try {
            // The kill command is given 500 ms.
            MisaRiaProcessUtil.executeInnerOSProcessAndCloseOpenedStreams(command, 500);
        } catch (MisaRiaProcessUtilException e) {
            throw new MisaRiaOSUtilException("can not terminate process by pid:" + pid + " caused by:", e);
        }
    }

    /**
     * If getSystemProcessId returns its error text instead of a pid, no kill command is run and
     * the text is reported in the thrown exception.
     */
    public static void terminateThisProcess() throws MisaRiaOSUtilException {
        String pid = getSystemProcessId();
        try {
            Long.parseLong(pid);
        } catch (NumberFormatException e) {
            throw new MisaRiaOSUtilException("can not terminate this process caused by:" + pid);
        }

        terminateProcessByPid(pid);
    }

    public static String getAllProcessOnOS() throws MisaRiaOSUtilException {
        // check OS
        String command = null;

        OSType osType = getOSType();
        switch (osType) {
            case WINDOWS:
                command = "cmd /c tasklist";
                break;
            case LINUX:
                command = "ps";
                break;
            default:
                break;
        }
        try {
            MisaRiaProcessOutput misaRiaProcessOutput = MisaRiaProcessUtil.executeInnerOSProcessAndCloseOpenedStreams(command, 2000);
            return misaRiaProcessOutput.getOutput();
        } catch (MisaRiaProcessUtilException e) {
            throw new MisaRiaOSUtilException("can not getting all processes caused by:", e);
        }
    }

    private static boolean isProcessAliveByIdInternal(String pid, String command, int readTimeoutInMillis) throws MisaRiaOSUtilException {
        try {
            MisaRiaProcessOutput misaRiaProcessOutput = MisaRiaProcessUtil.executeInnerOSProcessAndCloseOpenedStreams(command, readTimeoutInMillis);
            String output = misaRiaProcessOutput.getOutput();

            // No output is treated as "not alive" rather than as an error.
            if (output == null) {
                return false;
            }

            OSType osType = getOSType();
            switch (osType) {
                case WINDOWS:
                    // The pid must be surrounded by spaces in the tasklist output, so that pid 12
                    // does not match a row for pid 123.
                    if (output.contains(" " + pid + " ")) {
                        return true;
                    }
                    return false;
                case LINUX:
                    return output.contains(pid);
                default:
                    return false;
            }
        } catch (Exception ex) {
            throw new MisaRiaOSUtilException("can not establish os process by pid:" + pid + " caused by:", ex);
        }
    }

    /**
     * AIX and any name containing "nix" or "nux" are reported as LINUX. Names matched only by
     * "mac" or "sunos" throw here, although the executable and separator helpers below accept
     * them.
     */
    public static OSType getOSType() throws MisaRiaOSUtilException {
        String osName = System.getProperty("os.name").toLowerCase();
        if ((osName.indexOf("nix") >= 0) || (osName.indexOf("nux") >= 0) ||
                (osName.indexOf("aix") >= 0)) {
            return OSType.LINUX;
        } else if (osName.indexOf("win") >= 0) {
            return OSType.WINDOWS;
        }

        throw new MisaRiaOSUtilException("can not establish OS type by name:" + osName);
    }

    /**
     * Reads the pid through the private "jvm" field of the runtime MXBean by reflection. On any
     * failure it returns an error message instead of a number, so callers should check that the
     * result parses.
     */
    public static String getSystemProcessId() {
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

            Field jvmField = runtimeMXBean.getClass().getDeclaredField("jvm");

            jvmField.setAccessible(true);
            VMManagement vmManagement = (VMManagement) jvmField.get(runtimeMXBean);

            Method getProcessIdMethod = vmManagement.getClass().getDeclaredMethod("getProcessId");
            getProcessIdMethod.setAccessible(true);

            Integer processId = (Integer) getProcessIdMethod.invoke(vmManagement);

            return String.valueOf(processId);
        } catch (Throwable th) {
            return "an unexpected error occurred during get microservice id from JVM, microservice id can not be find, caused by:" + MisaRiaUtil.getStringFromThrowable(th);
        }
    }

    /**
     * Gets java executable path from java home, looking for executable file type based on OS type
     *
     * @return a java executable file path based on java home value
     * @throws MisaRiaOSUtilException when OS is not supported
     * @throws MisaRiaOSUtilException when JAVA_HOME is not set in OS environment variables
     */
    public static String getJavaExecutableFileBasedOnJAVA_HOME() throws MisaRiaOSUtilException {
        /*get JAVA_HOME variable*/
        String java_home = System.getenv("JAVA_HOME");
        // An empty JAVA_HOME is rejected the same way as an unset one.
        if (java_home == null || java_home.equals("")) {
            throw new MisaRiaOSUtilException("JAVA_HOME environment variable was NO defined, set JAVA_HOME variable into operation system");
        }

        /*get java executable file name based on operation system type*/
        String java_executable_file = java_home + MisaRiaConstants.SYSTEM_FILE_SEP + "bin" + MisaRiaConstants.SYSTEM_FILE_SEP +
            getJavaExecutableFileNameBasedOnOSType();

        return java_executable_file;
    }

    /**
     * Gets java executable file name based on operation system type
     *
     * @return a java executable file name based on operation system type
     * @throws MisaRiaOSUtilException when OS is not supported
     */
    public static String getJavaExecutableFileNameBasedOnOSType() throws MisaRiaOSUtilException {
        String OS = System.getProperty("os.name").toLowerCase();
        // "win" is tested first, so any name containing it gets "java.exe".
        if (OS.indexOf("win") >= 0) {
            return "java.exe";
        } else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) ||
            (OS.indexOf("aix") >= 0)) {
            return "java";
        } else if (OS.indexOf("sunos") >= 0) {
            return "java";
        } else if (OS.indexOf("mac") >= 0) {
            return "java";
        } else {
            throw new MisaRiaOSUtilException("operation system:" + OS + " is not supported for JVM");
        }
    }

    /**
     * Get file separator for building of classpath parameter based on operation system type by which JVM in running now
     *
     * @return a file separator for building of classpath parameter based on operation system type by which JVM in running now
     * @throws MisaRiaUtilException when OS does not supported
     */
    public static String getClassPathFileSeparatorBasedOnOSType() throws MisaRiaUtilException {
        String OS = System.getProperty("os.name").toLowerCase();

        if (OS.indexOf("win") >= 0) {
            return ";";
        } else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) ||
            (OS.indexOf("aix") >= 0)) {
            return ":";
        } else if (OS.indexOf("sunos") >= 0) {
            return ":";
        } else if (OS.indexOf("mac") >= 0) {
            return ":";
        } else {
            throw new MisaRiaUtilException("operation system:" + OS + " is not supported for JVM");
        }
    }

    /**
     * Gets separator for separate multiple jar files
     *
     * @return separator for separate multiple jar files
     * @throws MisaRiaUtilException if OS is not supported
     */
    public static String getJarsSeparatorBasedOnOsType() throws MisaRiaUtilException {
        String OS = System.getProperty("os.name").toLowerCase();

        if (OS.indexOf("win") >= 0) {
            return ";";
        } else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) ||
            (OS.indexOf("aix") >= 0)) {
            return ":";
        } else if (OS.indexOf("sunos") >= 0) {
            return ":";
        } else if (OS.indexOf("mac") >= 0) {
            return ":";
        } else {
            throw new MisaRiaUtilException("operating system:" + OS + " is not supported by JVM");
        }
    }

    /**
     * Handles both version styles: "1.8" gives 8 from the part after the dot, and "17" gives 17.
     */
    public static Integer getJavaMajorVersion() {
        String version = System.getProperty("java.specification.version");

        if (version.contains(".")) {
            String[] javaVersionElements = version.split("\\.");
            return Integer.parseInt(javaVersionElements[1]);
        } else {
            return Integer.parseInt(version);
        }
    }
}
