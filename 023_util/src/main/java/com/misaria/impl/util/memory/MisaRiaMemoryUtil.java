package com.misaria.impl.util.memory;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.memory.exception.MisaRiaMemoryUtilException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;
import com.misaria.impl.util.process.MisaRiaProcessUtil;
import com.misaria.impl.util.process.exception.MisaRiaProcessUtilException;
import com.misaria.impl.util.process.output.MisaRiaProcessOutput;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory.MisaRiaMemoryErrorBehaviourSettings;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;

/**
 * Helpers for reading and rewriting -Xmx in JVM parameter strings, OS memory sizes and readable
 * memory sizes.
 */
public class MisaRiaMemoryUtil {

    /**
     * The cast to the com.sun.management interface gives access to physical memory sizes; a JVM
     * without it fails during class initialisation.
     */
    private static OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private static int KB = 1024;

    private static int MB = 1024 * 1024;

    /**
     * 1073741824 still fits in an int; it is multiplied by a long below, so the product does not
     * overflow.
     */
    private static int GB = 1024 * 1024 * 1024;

    /**
     * 256 * 1048576 = 268435456 bytes, returned when no -Xmx can be found.
     */
    private static int DEFAULT_MEMORY_ALLOCATION = 256 * MB;

    /**
     * Size returned by computeMaxSizeByteArray when the computation throws.
     */
    private static int DEFAULT_MAX = 1024;

    private static BigDecimal kB = new BigDecimal(1024);

    /**
     * Index is the number of times a value was divided by 1024. A long tops out near 8 exabytes,
     * so index 6 is the highest reached.
     */
    private static String[] memorySizeDesc = new String[]{"bytes", "kilobytes",
            "megabytes", "gigabytes", "terabytes",
            "petabytes", "exabytes", "zettabytes",
            "yottabytes"};

    private MisaRiaMemoryUtil() {

    }

    /**
     * <p>This method extract a parameter -Xmx from jvm params and return number in bytes
     * of max memory allocation for jvm (-Xmx).
     * If there are no jvm params or no -Xmx, method returns default memory
     * allocation of 256 MB. </p>
     *
     * @param jvmParams
     *         jvm parameters
     * @return a value in byte equals value specified by -Xmx
     */
    public static long getValueInBytesFromMaxMemoryAllocation(String jvmParams) throws MisaRiaMemoryUtilException {
        //if we have not jvm params we return default memory for jvm max allocation
        if (jvmParams == null) {
            // A null string is not an error here; only a -Xmx with no digits is.
            return DEFAULT_MEMORY_ALLOCATION;
        }

        //try get a index of first -Xmx
        int indexOfStartXmx = jvmParams.indexOf("-Xmx");

        //simply check is -Xmx in String or not
        if (indexOfStartXmx == -1) {
            return DEFAULT_MEMORY_ALLOCATION;
        }

        // Only the first -Xmx is read. Digits are collected up to the first non-digit; k, m or g
        // (any case) sets the multiplier, any other character leaves it at 1. Example: "-Xms64m
        // -Xmx4g" gives 4 * 1073741824 = 4294967296. "-Xmx" with no digits leaves an empty string,
        // and Long.valueOf throws, which is wrapped below.
        try {
            //setting multiplier (depends on k, m, g) default is 1
            int multiplier = 1;

            //helper string builder for number representing a memory for -Xmx
            StringBuilder digitRepresentOfMemoryAllocation = new StringBuilder();

            //trying get a number representing a memory for -Xmx
            String subStr = jvmParams.substring(indexOfStartXmx + "-Xmx".length());
            int i = 0;
            while (i < subStr.length()) {
                //if char is digit we adds number to number representation for memory allocation (example 256)
                if (Character.isDigit(subStr.charAt(i))) {
                    digitRepresentOfMemoryAllocation.append(subStr.charAt(i));
                } else {
                    //if char is a unit char definition we sets multiplier
                    char letter = subStr.charAt(i);
                    if (String.valueOf(letter).equalsIgnoreCase("k")) {
                        multiplier = KB;
                    } else if (String.valueOf(letter).equalsIgnoreCase("m")) {
                        multiplier = MB;
                    } else if (String.valueOf(letter).equalsIgnoreCase("g")) {
                        multiplier = GB;
                    }
                    break;
                }
                i++;
            }

            //parsing a string representing a number
            //example from 256 to final long value
            long finalValueInBytes = Long.valueOf(digitRepresentOfMemoryAllocation.toString());

            //know when get number representing memory allocation and know multiplier we can sets a final jvm param
            finalValueInBytes = finalValueInBytes * multiplier;

            //returns final value
            return finalValueInBytes;
        } catch (Exception e) {
            //if something happened we throws exception
            throw new MisaRiaMemoryUtilException("an error occurred during parsing configuration params:" +
                    jvmParams + " to search -Xmx parameter caused by:", e);
        }
    }

    /**
     * <p>This method makes a new jvm definition parameters for final jvm that will
     * be started by using a original jvm parameters and heapDumpPath.
     *
     * @param originalJVMParam
     *         a original parameters for jvm
     * @param heapDumpPath
     *         a path for heap dump
     * @return new jvm parameters for current jvm to define this jvm with
     * -XX:+HeapDumpOnOutOfMemoryError and -XX:HeapDumpPath
     */
    public static String getDumpStackJVMParam(String originalJVMParam, String heapDumpPath) {
        //simply check if original parameters are not null
        if (originalJVMParam != null) {

            //check if -XX:+HeapDumpOnOutOfMemoryError is not exists in original params
            if (!originalJVMParam.contains("-XX:+HeapDumpOnOutOfMemoryError")) {
                // Both flags are added only when the dump flag is missing; an existing
                // -XX:HeapDumpPath is kept and not overridden by heapDumpPath.
                StringBuilder stringBuilder = new StringBuilder();

                //adds to string builder original params
                stringBuilder.append(originalJVMParam);

                //append next param.
                stringBuilder.append(" -XX:+HeapDumpOnOutOfMemoryError");

                //if -XX:HeapDumpPath not exists in original jvm param we add it too
                if (!originalJVMParam.contains("-XX:HeapDumpPath")) {
                    stringBuilder.append(" -XX:HeapDumpPath=").append(heapDumpPath);
                }

                //return new complete jvm parameters
                return stringBuilder.toString();

            } else {
                //if jvm parameter has -XX:+HeapDumpOnOutOfMemoryError but has not XX:HeapDumpPath
                if (!originalJVMParam.contains("-XX:HeapDumpPath")) {
                    //we append path
                    StringBuilder stringBuilder = new StringBuilder();
                    // The dump flag is already present but has no path, so only the path is
                    // appended.
                    stringBuilder.append(originalJVMParam);
                    stringBuilder.append(" -XX:HeapDumpPath=").append(heapDumpPath);

                    //return new complete jvm parameters
                    return stringBuilder.toString();
                }
                //if already has all params
                return originalJVMParam;
            }

        } else {
            //if has not original parameters
            StringBuilder stringBuilder = new StringBuilder();
            //append whole jvm parameter
            stringBuilder.append(" -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=").append(heapDumpPath);

            //return new complete jvm parameters
            return stringBuilder.toString();
        }
    }

    /**
     * <p>This method computes a total memory in bytes dependent on OS
     * and returns this memory in bytes for current OS.
     *
     * @return a memory in bytes for current given OS
     */
    public static long getTotalOSMemory() throws MisaRiaMemoryUtilException {
        try {
            //get OS type
            OSType osType = MisaRiaOSUtil.getOSType();
            // Only Windows and Linux are supported; any other type throws directly, and only OS
            // detection failures are wrapped by the catch.
            switch (osType) {
                case WINDOWS:
                    return getWindowsTotalMemory();
                case LINUX:
                    return getLinuxTotalMemory();
                default:
                    throw new MisaRiaMemoryUtilException("can not compute total os memory for os type:" +
                            osType);
            }
        } catch (MisaRiaOSUtilException e) {
            throw new MisaRiaMemoryUtilException("can not compute total os memory caused by:", e);
        }
    }

    /**
     * <p>This method computes a free memory in bytes dependent on OS
     * and returns this memory in bytes for current OS.
     *
     * @return a free memory in bytes for current given OS
     */
    public static long getFreeOSMemory() throws MisaRiaMemoryUtilException {
        try {
            //get OS type
            OSType osType = MisaRiaOSUtil.getOSType();
            // Same OS split as getTotalOSMemory, and the same errors.
            switch (osType) {
                case WINDOWS:
                    return getWindowsFreeMemory();
                case LINUX:
                    return getLinuxFreeMemory();
                default:
                    throw new MisaRiaMemoryUtilException("can not compute free os memory for os type:" +
                            osType);
            }
        } catch (MisaRiaOSUtilException e) {
            throw new MisaRiaMemoryUtilException("can not compute free os memory caused by:", e);
        }
    }

    /**
     * <p>This method increases jvm memory settings (-Xmx) by configured percentage and increases
     * a memory setting change counter.</p>
     *
     * @param misaRiaMemoryErrorBehaviourSettings
     *         a jvm memory settings for current task
     * @return true if settings were increased, false if max probe count is reached
     */
    public static boolean increaseJVMMemorySettingAndCounter(MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryErrorBehaviourSettings) {
        //get counter
        int currentCounter = misaRiaMemoryErrorBehaviourSettings.getProbeCounter();
        //get max num probes
        int maxCount = misaRiaMemoryErrorBehaviourSettings.getMaxProbeCount();
        //if current counters reach max num probes memory settings are not increased
        if (currentCounter >= maxCount) {
            // The counter goes up only when memory is increased, so maxProbeCount caps the number
            // of increases.
            return false;
        }

        //gets xmx in bytes
        long currentlyMemoryMax = misaRiaMemoryErrorBehaviourSettings.getXmxInBytes();
        //gets percentage increase
        int percentage = misaRiaMemoryErrorBehaviourSettings.getPercentageIncrease();
        //compute ratio
        double realPercentage = (double) percentage / 100;
        //increase memory max by ratio
        long percentageGrowth = (long) (currentlyMemoryMax * realPercentage);
        // The growth is truncated to whole bytes. Example: 536870912 at 20 percent adds 107374182,
        // giving 644245094.
        currentlyMemoryMax = currentlyMemoryMax + percentageGrowth;
        //sets counter +1
        currentCounter++;
        //saves xmx
        misaRiaMemoryErrorBehaviourSettings.setXmxInBytes(currentlyMemoryMax);
        //saves probe counter
        misaRiaMemoryErrorBehaviourSettings.setProbeCounter(currentCounter);
        return true;
    }

    /**
     * <p>This method checks if microservice for current task can increase the jvm Xmx.
     *
     * @param misaRiaMemoryErrorBehaviourSettings
     *         a jvm memory settings for current task
     * @return true if possible to increase microservice jvm xmx settings, otherwise false
     */
    public static boolean isAvailablePercentageIncrease(MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryErrorBehaviourSettings) {
        //get counter
        int currentCounter = misaRiaMemoryErrorBehaviourSettings.getProbeCounter();
        //get max num probes
        int maxCount = misaRiaMemoryErrorBehaviourSettings.getMaxProbeCount();
        //if current counters reach max num probes memory settings can not be increased
        if (currentCounter >= maxCount) {
            // Same limit as increaseJVMMemorySettingAndCounter; a maxProbeCount of 0 or less
            // always gives false.
            return false;
        }
        return true;
    }

    /**
     * <p>This method changes an old jvm memory settings XMX to new xmx leaving
     * rest of parameters (not xmx) in the same position in jvm params string.</p>
     *
     * @param oldJVMParams
     *         a old jvm parameters
     * @param newXMXInBytes
     *         a new xmx value in bytes which must be considering as new xmx for given jvm parameters
     * @return jvm parameters with new xmx
     */
    public static String getNewMemoryAllocationAsJVMDefinition(String oldJVMParams, long newXMXInBytes, MisaRiaLogger misaRiaLogger) {
        // Never throws; on any error it logs at level 3 and returns the old params, which are ""
        // if null was passed.
        try {
            //sometimes userOptions are null
            if(oldJVMParams == null) {
                oldJVMParams = "";
            }

            //try get a index of first -Xmx and set variable
            int indexOfStartXmx = oldJVMParams.indexOf("-Xmx");

            //create return xmx new
            String xMX = "";

            //create new String builder for old String params
            StringBuilder sb = new StringBuilder();

            //no -Xmx in old params - just create new parameter for return at front parameters
            //return new parameters=after update
            if (indexOfStartXmx == -1 && oldJVMParams.equals("")) {
                //create a new jvm -Xmx definition
                xMX = "-Xmx" + String.valueOf(newXMXInBytes);
                //append this new created parameters
                sb.append(xMX);
                //append old parameters, but at first space
                sb.append(" " + oldJVMParams);
                // The result ends with a trailing space, e.g. "-Xmx268435456 ".
                return sb.toString();
                //no -Xmx in old params - just create new parameter for return at front parameters
                //return new parameters=after update
            } else if (indexOfStartXmx == -1) {
                //create a new jvm -Xmx definition
                xMX = "-Xmx" + String.valueOf(newXMXInBytes);
                //append this new created parameters
                sb.append(xMX);
                //append old parameters, but at first space
                sb.append(" " + oldJVMParams);
                // Without -Xmx the new flag goes in front: "-server" becomes "-Xmx268435456
                // -server".
                return sb.toString();
            }

            //here we want to have substring of old params after -Xmx
            //we need find a last char of Xmx param - to simply split xmx from others
            String subStr = oldJVMParams.substring(indexOfStartXmx + "-Xmx".length());

            //helper string builder for old xmx (only digits from old xmx)
            StringBuilder digitRepresentOfMemoryAllocation = new StringBuilder();
            //sets variable for index of stop - to know where in old xmx behind digits comes something different then digits (for example whitespace or character)
            int indexOfStopXmx = subStr.length();
            // Example: "-Xms64m -Xmx512m -server" starts -Xmx at 8; subStr "512m -server" stops
            // after 'm' at 4, so the end is 8 + 4 + 4 = 16 and "-Xmx512m" is replaced. A space
            // after the digits is kept, and "-Xmx" at the very end gives length 0, so only the
            // bare flag is replaced.
            int i = 0;
            while (i < subStr.length()) {
                //digits belong to the old xmx value; whitespace ends it, any other char (unit) is included and ends it
                if (Character.isDigit(subStr.charAt(i))) {
                    digitRepresentOfMemoryAllocation.append(subStr.charAt(i));
                } else if (Character.isWhitespace(subStr.charAt(i))) {
                    indexOfStopXmx = i;
                    break;
                } else {
                    indexOfStopXmx = i + 1;
                    break;
                }

                //move char
                i++;
            }

            //now lets append old string params
            sb.append(oldJVMParams);

            //computing end index of old -Xmx definition
            int finallyIndexToStop = indexOfStartXmx + "-Xmx".length() + indexOfStopXmx;

            //replaces old Xmx String with new one
            sb.replace(indexOfStartXmx, finallyIndexToStop, "-Xmx" + String.valueOf(newXMXInBytes));

            //return new merged parameters=after update
            return sb.toString();
        } catch (Throwable th) {
            // The new value is written in bytes with no unit letter.
            misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during parsing configuration params (original):" + oldJVMParams + " caused by:", th);
            return oldJVMParams;
        }
    }

    /**
     * <p>This method is a proper manner of printing memory usage.
     * @param out
     *             a defined print stream (example System.out)
     * @see PrintStream
     */
    public static void printMemoryUsage(PrintStream out) {
        // Each Runtime figure is read on its own, so used memory is total minus free as read at
        // those moments.
        Runtime runtime = Runtime.getRuntime();

        StringBuilder sb = new StringBuilder();
        sb.append("memory state for local server after start microservice:\n");
        sb.append(getMemoryDescription(runtime.totalMemory(), "total memory", 5) + "\n");
        sb.append(getMemoryDescription(runtime.freeMemory(), "free  memory", 5) + "\n");
        sb.append(getMemoryDescription(runtime.totalMemory() - runtime.freeMemory(), "used  memory", 5) + "\n");
        sb.append(getMemoryDescription(runtime.maxMemory(), "max   memory", 5));

        out.println(sb.toString());
    }

    /**
     * <p>This method converted a memory in bytes to String.
     * @param memoryInBytes
     *             a memory in bytes
     * @param memoryDescription
     *             a memory description
     * @param maxPos
     *             a max position for spacing between memory description
     *             and actual memory value comes from 'memoryInBytes'
     * @return
     *           a string description of memory
     */
    public static String getMemoryDescription(long memoryInBytes, String memoryDescription, int maxPos) {
        // Divides by 1024 only while the value is strictly above 1024, rounding each step to one
        // decimal. 1024 stays "1024 bytes", 1536 becomes 1.5 kilobytes, and 268435456 becomes
        // 256.0 megabytes. Negative values are left in bytes.
        try {
            BigDecimal result = new BigDecimal(memoryInBytes);
            int indexOfMemoryDesc = 0;
            BigDecimal tempBD = result;

            while (tempBD.compareTo(kB) > 0) {
                tempBD = tempBD.divide(kB, 1, BigDecimal.ROUND_HALF_UP);
                indexOfMemoryDesc++;
            }
            result = tempBD;
            StringBuilder empty = new StringBuilder(" ");
            // Pads with spaces so numbers shorter than maxPos characters keep their units lined
            // up; there is always at least one space.
            if (result.toString().length() < maxPos) {
                int size = maxPos - result.toString().length();
                for (int i = 0; i < size; i++) {
                    empty.append(" ");
                }

            }
            return memoryDescription + ":" + result + empty.toString() + memorySizeDesc[indexOfMemoryDesc];
        } catch (Exception e) {
            return "can not count memory in bytes caused by:" + e.getMessage();
        }
    }

    /**
     * <p>This method converted a memory in bytes to String.
     * @param memoryInBytes
     *             a memory in bytes
     * @return
     *           a string description of memory
     */
    public static String getMemoryDescription(long memoryInBytes){
        // Same scaling as the three-argument form, with a single space and no padding.
        try {
            BigDecimal result = new BigDecimal(memoryInBytes);
            int indexOfMemoryDesc = 0;
            BigDecimal tempBD = result;

            while (tempBD.compareTo(kB) > 0) {
                tempBD = tempBD.divide(kB, 1, BigDecimal.ROUND_HALF_UP);
                indexOfMemoryDesc++;
            }
            result = tempBD;
            return result+" "+memorySizeDesc[indexOfMemoryDesc];
        } catch (Exception e) {
            return "can not count memory in bytes caused by:" + e.getMessage();
        }
    }

    /*
       private helper methods
     */

    private static long getWindowsFreeMemory() {
        return bean.getFreePhysicalMemorySize();
    }

    /**
     * Reads fixed line positions through the MisaRiaUtil helpers, so the result depends on the
     * meminfo line layout. Values are in kB, and token 2 holds the number.
     */
    private static long getLinuxFreeMemory() throws MisaRiaMemoryUtilException {
        try {
            //read from proc/meminfo
            File memInfo = new File("/proc/meminfo");
            if (!memInfo.exists()) {
                throw new MisaRiaMemoryUtilException("file '/proc/meminfo' does not exists, can get Linux OS " +
                        "free memory value");
            }
            //read to String
            String content = MisaRiaFileCommonUtil.readStringContentFromFileByNIO(memInfo);
            //get a proper line
            //get MemAvailable - available from newer kernels
            String in = MisaRiaUtil.getProperLineFromString(content, 3);
            //newer kernels
            long finalFreeMemory;
            // Example: "MemAvailable: 2048000 kB" gives 2048000 * 1024 = 2097152000 bytes.
            if (in.contains("MemAvailable")) {
                //get a proper token
                String value = MisaRiaUtil.getProperTokenFromString(in, 2);
                // A value that is not a number throws NumberFormatException, which the catch below
                // does not wrap.
                finalFreeMemory = Long.valueOf(value);
                //multiply by 1024 because value in proc meminfo are in kb
                finalFreeMemory = finalFreeMemory * KB;
            } else {
                //older kernels don't have MemAvailable in meminfo
                //get MemFree from meminfo
                String memFreeAsString = MisaRiaUtil.getProperLineFromString(content, 2);
                memFreeAsString = MisaRiaUtil.getProperTokenFromString(memFreeAsString, 2);
                long memFree = Long.valueOf(memFreeAsString);
                //multiply by 1024 because value in proc meminfo are in kb
                memFree = memFree * KB;
                //get Buffers line
                String buffersAsString = MisaRiaUtil.getProperLineFromString(content, 4);
                buffersAsString = MisaRiaUtil.getProperTokenFromString(buffersAsString, 2);
                long buffers = Long.valueOf(buffersAsString);
                //multiply by 1024 because value in proc meminfo are in kb
                buffers = buffers * KB;
                //Cached line
                String cachedAsString = MisaRiaUtil.getProperLineFromString(content, 5);
                cachedAsString = MisaRiaUtil.getProperTokenFromString(cachedAsString, 2);
                long cached = Long.valueOf(cachedAsString);
                //multiply by 1024 because value in proc meminfo are in kb
                cached = cached * KB;
                //compute free memory
                finalFreeMemory = memFree + buffers + cached;
            }
            return finalFreeMemory;

        } catch (MisaRiaFileUtilException | MisaRiaUtilException e) {
            //if something happen we throws exception
            throw new MisaRiaMemoryUtilException("an error occurred during getting Linux free memory caused by:", e);
        }
    }

    private static long getWindowsTotalMemory() {
        return bean.getTotalPhysicalMemorySize();
    }

    /**
     * Needs the free command on the PATH. -b prints bytes, so the total on line 2, token 2, needs
     * no multiplier. A non-numeric token throws NumberFormatException, which is not wrapped.
     */
    private static long getLinuxTotalMemory() throws MisaRiaMemoryUtilException {
        try {
            //call linux command
            MisaRiaProcessOutput misaRiaProcessOutput = MisaRiaProcessUtil.executeInnerOSProcessAndCloseOpenedStreams("free " +
                    "-b", 1000);
            //extract content from linux free command std output
            String in = misaRiaProcessOutput.getOutput();
            //read from outputString in line 2
            in = MisaRiaUtil.getProperLineFromString(in, 2);
            //read memory from line 2 from token 2;
            in = MisaRiaUtil.getProperTokenFromString(in, 2);
            //convert to long
            return Long.valueOf(in);
        } catch (MisaRiaProcessUtilException | MisaRiaUtilException e) {
            //if something happen we throws exception
            throw new MisaRiaMemoryUtilException("an error occurred during getting Linux total memory caused by:", e);
        }
    }

    /**
     * <p>This method computes a max size of array with use of max of
     * transmission token, request id, session id, microservice name</p>
     *
     * @return max of transmission token size, request id, session id, microservice name lengths
     */
    public static int computeMaxSizeByteArray(MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput) {
        //this method computes a size of transmission byte array for this microservice
        //and for this microservice worker
        try {
            // A transmission token counts as a fixed 8 whatever its length. Other fields count by
            // string length. With all fields null the result is 0.
            int max = 0;
            if (misaRiaCommunicationProtocolInput.getTransmissionToken() != null) {
                max = 8;
            }
            //check a request and session lens
            if (misaRiaCommunicationProtocolInput.getSessionId() != null) {
                if (misaRiaCommunicationProtocolInput.getSessionId().length() > max) {
                    max = misaRiaCommunicationProtocolInput.getSessionId().length();
                }
            }
            if (misaRiaCommunicationProtocolInput.getRequestId() != null) {
                if (misaRiaCommunicationProtocolInput.getRequestId().length() > max) {
                    max = misaRiaCommunicationProtocolInput.getRequestId().length();
                }
            }
            if (misaRiaCommunicationProtocolInput.getMicroserviceName() != null) {
                if (misaRiaCommunicationProtocolInput.getMicroserviceName().length() > max) {
                    max = misaRiaCommunicationProtocolInput.getMicroserviceName().length();
                }
            }
            return max;
        } catch (Exception e) {
            // A null input also lands here and gives DEFAULT_MAX, 1024.
            e.printStackTrace();
            return DEFAULT_MAX;
        }
    }
}
