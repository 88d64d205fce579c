/*
 * Static helpers for sizing the JVMs of managed microservice processes and for the folders that
 * hold their memory error output. The -Xmx helpers read a maximum heap in megabytes from a
 * parameter string and write a new value back. The probe helpers grow the settings' current
 * maximum by a percentage until a limit of attempts is reached. The path helpers build folders
 * under the canonical working directory, keeping live output under errors then memory apart from
 * time-stamped archives under errors_archive then memory. The last method prints a process's ports
 * and id.
 */
package com.misaria.impl.process.manager.util;

import com.misaria.impl.process.manager.configuration.memory.MisaRiaMemoryOverFlowBehaviourSettings;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.interfaces.common.enums.MicroserviceType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class MisaRiaProcessManagerUtil {

    protected static final String PATH_TO_MEMORY_ERROR = "errors" + MisaRiaConstants.SYSTEM_FILE_SEP + "memory";

    protected static final String PATH_TO_ARCHIVE_MEMORY_ERROR = "errors_archive" + MisaRiaConstants.SYSTEM_FILE_SEP + "memory";

    public static int getIntValueFromMaxMemoryAllocation(String jvmParams) {
        if(jvmParams == null){
            jvmParams = "";
        }

        int xMX;
        // Only the first -Xmx occurrence is read; null input and text without -Xmx both give the
        // default of 256.
        int indexOfStartXmx = jvmParams.indexOf("-Xmx");
        if (indexOfStartXmx == -1) {
            xMX = 256;
        } else {
            try {
                // The value token runs from just after -Xmx to the first whitespace, so "-Xmx2g
                // -Xms1g" yields "2g".
                String subStr = jvmParams.substring(indexOfStartXmx + "-Xmx".length()).split("\\s")[0];
                // The suffix is read as the JVM reads it: k, m or g in either case, and a plain
                // number in bytes. A missing or wrong value is wrapped below.
                int indexOfStopXmx = subStr.length() - 1;
                int unitIndex = "KMG".indexOf(Character.toUpperCase(subStr.charAt(indexOfStopXmx)));
                long value = Long.parseLong(unitIndex < 0 ? subStr : subStr.substring(0, indexOfStopXmx));
                // The unit index picks the shift: 0 bits for no unit, 10 for k, 20 for m and 30
                // for g; division by 2^20 then gives megabytes. Example: "2g" gives
                // (2<<30)/1048576 = 2048, "512M" gives 512, and "1048576" bytes gives 1. Anything
                // under 1 MB truncates to 0.
                xMX = (int) ((value << (10 * (unitIndex + 1))) / (1024 * 1024));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                // An -Xmx with no value leaves an empty token, and reading its last character
                // throws StringIndexOutOfBoundsException, which ends up here.
                throw new RuntimeException("an error occurred during parsing jvm params:" + jvmParams + " to search -Xmx$M parameter caused by:",e);
            }
        }
        return xMX;
    }

    /**
     * Applies the same counter test as increaseJVMMemorySettingAndCounter, so true means the next
     * increase call on unchanged settings will grow the memory. A maximum of 0 or less makes it
     * always false.
     */
    public static boolean isAvailablePercentageIncrease(MisaRiaMemoryOverFlowBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings){
        int currentCounter = misaRiaMemoryOverFlowBehaviourSettings.getProbeCounter();
        int maxCount = misaRiaMemoryOverFlowBehaviourSettings.getMaxProbeCount();
        if(currentCounter >= maxCount){
            return false;
        }
        return true;
    }

    /**
     * Once the counter reaches the maximum it returns false and leaves the settings unchanged;
     * otherwise it raises the current maximum and the counter together. Only the settings object
     * changes, and no parameter string is rebuilt here.
     */
    public static boolean increaseJVMMemorySettingAndCounter(MisaRiaMemoryOverFlowBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings) {
        int currentCounter = misaRiaMemoryOverFlowBehaviourSettings.getProbeCounter();
        int maxCount = misaRiaMemoryOverFlowBehaviourSettings.getMaxProbeCount();
        if(currentCounter >= maxCount){
            return false;
        }
        double currentlyMemoryMax = misaRiaMemoryOverFlowBehaviourSettings.getCurrentMaxMemoryInMB();
        int percentage = misaRiaMemoryOverFlowBehaviourSettings.getPercentageIncrease();
        double realPercentage = (double)percentage/100;
        // Example: 1000 MB at 25 percent grows by 250 to 1250. 1001 MB at 10 percent gives 1101.1,
        // which is stored as 1101 because the int cast truncates.
        double percentageGrowth = currentlyMemoryMax * realPercentage;
        currentlyMemoryMax += percentageGrowth;
        currentCounter ++;
        misaRiaMemoryOverFlowBehaviourSettings.setCurrentMaxMemoryInMB((int)currentlyMemoryMax);
        misaRiaMemoryOverFlowBehaviourSettings.setProbeCounter(currentCounter);
        return true;
    }

    public static String getNewMemoryAllocationAsJVMDefinition(String oldJVMParams, int newXMX, MisaRiaLogger misaRiaLogger) {
        try {
            if(oldJVMParams == null){
                oldJVMParams = "";
            }
            int indexOfStartXmx = oldJVMParams.indexOf("-Xmx");
            String xMX = "";
            StringBuilder sb = new StringBuilder();
            if (indexOfStartXmx == -1) {
                // Without an existing -Xmx the new one is prepended with a space. Empty or null
                // input therefore gives "-Xmx512M " for 512, trailing space included.
                xMX = "-Xmx" + newXMX + "M";
                sb.append(xMX);
                sb.append(" ");
                sb.append(oldJVMParams);
                return sb.toString();
            } else {
                String subStr = oldJVMParams.substring(indexOfStartXmx);
                // The replaced range covers the -Xmx digits and any unit letter right after them,
                // and the new value is written with an M suffix.
                int indexOfStopXmx = "-Xmx".length();
                while (indexOfStopXmx < subStr.length() && Character.isDigit(subStr.charAt(indexOfStopXmx))) {
                    indexOfStopXmx++;
                }
                if (indexOfStopXmx < subStr.length() && Character.isLetter(subStr.charAt(indexOfStopXmx))) {
                    indexOfStopXmx++;
                }
                sb.append(oldJVMParams);
                // indexOfStopXmx is an offset inside subStr, which starts at indexOfStartXmx, so
                // the sum is the end position in the full string. Example: "-Xms64m -Xmx2g
                // -server" with 3072 becomes "-Xms64m -Xmx3072M -server".
                sb.replace(indexOfStartXmx, indexOfStartXmx + indexOfStopXmx, "-Xmx" + String.valueOf(newXMX) + "M");
                return sb.toString();
            }
        }catch(Throwable th){
            // Any parsing failure is logged, and the input comes back
            // unchanged; null input comes back as an empty string.
            misaRiaLogger.log(3, LogMode.ERROR,"an error occurred during parsing jvm params (original):"+oldJVMParams+ " caused by:",th);
        }
        return oldJVMParams;
    }

    /**
     * Adds the heap-dump-on-out-of-memory flag and a dump path, each only where it is absent; an
     * existing -XX:HeapDumpPath is kept as is. Whenever a path is appended, the stack folder is
     * created as a side effect, and if that fails the path value is empty. Null input yields both
     * flags with a leading space. Input that already holds both comes back as the same string.
     */
    public static String getDumpStackJVMParam(String originalJVMParam, String applicationName, MisaRiaLogger misaRiaLogger){
        if(originalJVMParam != null){
            if(!originalJVMParam.contains("-XX:+HeapDumpOnOutOfMemoryError")){
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(originalJVMParam);
                stringBuilder.append(" -XX:+HeapDumpOnOutOfMemoryError");
                if(!originalJVMParam.contains("-XX:HeapDumpPath")){
                    stringBuilder.append(" -XX:HeapDumpPath=");
                    stringBuilder.append(computeMemoryStackDumpDirectoryAndCreateIfNoExists(applicationName, misaRiaLogger));
                }
                return stringBuilder.toString();
            }else{
                if(!originalJVMParam.contains("-XX:HeapDumpPath")){
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(originalJVMParam);
                    stringBuilder.append(" -XX:HeapDumpPath=");
                    stringBuilder.append(computeMemoryStackDumpDirectoryAndCreateIfNoExists(applicationName, misaRiaLogger));
                    return stringBuilder.toString();
                }else{
                    return originalJVMParam;
                }
            }
        }else{
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=");
            stringBuilder.append(computeMemoryStackDumpDirectoryAndCreateIfNoExists(applicationName, misaRiaLogger));
            return stringBuilder.toString();
        }
    }

    /**
     * Builds the path working directory, errors, memory, application name, stack, and creates any
     * missing folders; the mkdirs result is not checked. If resolving the canonical path throws
     * IOException, it logs and returns an empty string. A null name becomes the text null in the
     * path.
     */
    public static String computeMemoryStackDumpDirectoryAndCreateIfNoExists(String applicationName, MisaRiaLogger misaRiaLogger) {
        try {
            File file = new File(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + PATH_TO_MEMORY_ERROR + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName
                    + MisaRiaConstants.SYSTEM_FILE_SEP + "stack");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getCanonicalPath();
        } catch (IOException e) {
            misaRiaLogger.log(8, LogMode.ERROR, "an error occurred during computing memory stack dump path caused by:", e);
        }
        return "";
    }

    /**
     * Same path as the creating variant, but nothing is made on disk, so the returned folder may
     * not exist.
     */
    public static String computeMemoryStackDumpDirectory(String applicationName, MisaRiaLogger misaRiaLogger) {
        try {
            File file = new File(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + PATH_TO_MEMORY_ERROR + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName
                    + MisaRiaConstants.SYSTEM_FILE_SEP + "stack" );
            return file.getCanonicalPath();
        } catch (IOException e) {
            misaRiaLogger.log(8, LogMode.ERROR, "an error occurred during computing memory stack dump path caused by:", e);
        }
        return "";
    }

    /**
     * Archive directory ending in a subfolder named by MisaRiaConstants.DATE_TIME_FORMAT for the
     * current time. Two calls within the same formatted time share one folder.
     */
    public static String computeMemoryStackDumpArchiveDirectoryAndCreateIfNoExists(String applicationName, MisaRiaLogger misaRiaLogger) {
        try {
            Date now = new Date();
            String date = MisaRiaConstants.DATE_TIME_FORMAT.format(now);
            File file = new File(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + PATH_TO_ARCHIVE_MEMORY_ERROR + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName
                    + MisaRiaConstants.SYSTEM_FILE_SEP + "stack" + MisaRiaConstants.SYSTEM_FILE_SEP + date);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getCanonicalPath();
        } catch (IOException e) {
            // As with the other creating helpers, a failure is logged and an empty string is
            // returned instead of a path.
            misaRiaLogger.log(5, LogMode.ERROR, "an error occurred during computing stack dump archive path caused by:", e);
        }
        return "";
    }

    /**
     * Returns the type folder under errors then memory without creating it. Unlike the other path
     * helpers, an IOException from canonical resolution reaches the caller instead of being
     * logged.
     */
    public static File computeMemoryErrorTypePath(String applicationName) throws Exception{
        try{
            File file = new File(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + PATH_TO_MEMORY_ERROR + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName
                    + MisaRiaConstants.SYSTEM_FILE_SEP + "type");
            return file;
        }catch(IOException e){
            throw e;
        }
    }

    /**
     * Archive counterpart for the type folder: errors_archive, memory, application name, type,
     * then a folder named from the current time. Missing folders are created; on IOException it
     * logs and returns an empty string.
     */
    public static String computeMemoryTypeArchiveDirectoryAndCreateIfNoExists(String applicationName, MisaRiaLogger misaRiaLogger) {
        try {
            Date now = new Date();
            String date = MisaRiaConstants.DATE_TIME_FORMAT.format(now);
            File file = new File(".");
            file = new File(file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + PATH_TO_ARCHIVE_MEMORY_ERROR + MisaRiaConstants.SYSTEM_FILE_SEP + applicationName
                    + MisaRiaConstants.SYSTEM_FILE_SEP + "type" + MisaRiaConstants.SYSTEM_FILE_SEP + date);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getCanonicalPath();
        } catch (IOException e) {
            misaRiaLogger.log(6, LogMode.ERROR, "an error occurred during computing memory policytype archive error path caused by:", e);
        }
        return "";
    }

    /**
     * Prints the header, then a type line, ports and process id on separate lines. Native services
     * show service, queue and transmission ports. Servlet services show the service port as the
     * http port plus the transmission port. Any other type prints only the header line.
     * microserviceType must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static void printMicroserviceInformation(String headerMessage,
                                                    MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails,
                                                    MicroserviceType microserviceType,
                                                    PrintStream printStream){
        String message;
        message = headerMessage+"\n";

        switch (microserviceType) {
            case YML_NATIVE:
                message += "type:native\n"
                        + "jlrmc        port:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort()+"\n"
                        + "queue        port:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort()+"\n"
                        + "transmission port:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort()+"\n"
                        + "process        id:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getProcessId()
                ;
                break;
            case YML_SERVLET:
                message += "type:servlet\n"
                        + "http         port:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort()+"\n"
                        + "transmission port:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort()+"\n"
                        + "process        id:"+misaRiaOSProcessAsMicroserviceRuntimeDetails.getProcessId()
                ;
                break;
        }
        println(printStream, message);
    }

    private static void println(PrintStream printStream, String message) {
        printStream.println(message);
    }
}
