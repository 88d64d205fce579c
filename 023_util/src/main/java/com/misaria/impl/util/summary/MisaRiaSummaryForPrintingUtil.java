/*
 * Builds fixed-width text tables as strings for running servers, microservice processes and
 * technical processes. The list methods write a framed heading and then hand each entry to a
 * per-item cell method. Each cell is a set of label-plus-value rows, padded with spaces to a
 * 62-character interior and closed by a bar, and each row is followed by a dashed separator
 * written by addToStringBuilderWhiteSpaces. Values longer than their column get no padding and
 * push the closing bar to the right rather than being cut. Failures inside the builders are
 * rethrown as MisaRiaSummaryUtilException with the original exception attached as the cause.
 */
package com.misaria.impl.util.summary;

import com.misaria.impl.util.summary.exception.MisaRiaSummaryUtilException;
import com.misaria.impl.util.summary.structures.MisaRiaTechnicalProcessSummaryForPrinting;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.server.MisaRiaServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used for printing out information.
 */
public class MisaRiaSummaryForPrintingUtil {

    /**
     * Private constructor, since the class exposes only static methods.
     */
    private MisaRiaSummaryForPrintingUtil() {
        super();
    }

    /**
     * Prints information about all running servers.
     */
    public static String getRunningServersSummary(MisaRiaServer[] servers) throws MisaRiaSummaryUtilException {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            // A null or empty array returns a plain sentence instead of an empty table.
            if (servers == null || servers.length == 0) {
                return "there is currently no active servers";
            }

            stringBuilder.append(" \n");
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|RUNNING SERVERS SUMMARY                                       |\n");
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|NAME                                          |PORT           |\n");
            stringBuilder.append(" --------------------------------------------------------------\n");

            for (MisaRiaServer server : servers) {

                stringBuilder.append("|" + server.getName());
                // Pads the name to the 46-character NAME column, so a name of length 3 gets 43
                // spaces. A name of 46 or more characters makes z zero or negative, so the loop
                // adds nothing and the row grows wider than the header.
                int z = 46 - server.getName().length();
                for (int i = 0; i < z; i++) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append("|" + server.getPort());
                // The port column is padded the same way to width 15, so port 8080 (4 digits) is
                // followed by 11 spaces.
                z = 15 - String.valueOf(server.getPort()).length();
                for (int i = 0; i < z; i++) {
                    stringBuilder.append(" ");
                }

                stringBuilder.append("|\n");
                stringBuilder.append(" --------------------------------------------------------------\n");
            }

            return stringBuilder.toString();
        } catch (Exception e) {
            throw new MisaRiaSummaryUtilException("can not get running servers summary caused by:", e);
        }
    }

    /**
     * Prints out information about all running microservices.
     */
    public static String getAllGivenMicroservicesProcessesAsPrintCell(Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> misaRiaOSProcessAsMicroserviceRuntimeDetailMap,
                                                                      Map<String, MisaRiaJVMProcessConfiguration> misaRiaJVMProcessConfigurationMap) throws MisaRiaSummaryUtilException {
        final StringBuilder finalLogBuilder = new StringBuilder();

        try {
            // Output order follows this map's iteration order. Each microservice is then looked up
            // by the same key in the configuration map to find its type.
            Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>> applicationNameSet
                    = misaRiaOSProcessAsMicroserviceRuntimeDetailMap.entrySet();
            if (applicationNameSet.size() <= 0) {
                finalLogBuilder.append("\nthere is currently no active microservices");
            } else {
                finalLogBuilder.append("\n");
                finalLogBuilder.append(" --------------------------------------------------------------\n");
                finalLogBuilder.append("|RUNNING MICROSERVICES:                                       |\n");
                finalLogBuilder.append(" --------------------------------------------------------------\n");
                finalLogBuilder.append("\n");
                for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> entry : applicationNameSet) {
                    final String  microserviceName = entry.getKey();
                    final MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = entry.getValue();
                    final MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = misaRiaJVMProcessConfigurationMap.get(microserviceName);
                    // Without a matching configuration the type is unknown, so a one-line notice
                    // replaces the cell instead of failing the whole summary.
                    if (misaRiaJVMProcessConfiguration != null) {
                        finalLogBuilder.append(
                                getMicroserviceProcessDetailsAsPrintCell(misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                        misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                                        microserviceName) + "\n");
                    } else {
                        finalLogBuilder.append("can not find configuration for microservice:" + microserviceName + "\n");
                    }
                }
            }
            return finalLogBuilder.toString();
        } catch (MisaRiaSummaryUtilException e) {
            throw new MisaRiaSummaryUtilException("can not get for all process details caused by:", e);
        }
    }

    /**
     * Builds one microservice cell: name, type, a service-port row chosen by type, a queue-port
     * row for NATIVE only, then transmission port and process id. Each row is the label plus the
     * value plus padding, filling 62 characters before the closing bar.
     */
    public static String getMicroserviceProcessDetailsAsPrintCell(MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                                                  MisaRiaMicroserviceType misaRiaProcessType,
                                                                  String processName) throws MisaRiaSummaryUtilException {

        final StringBuilder stringBuilder = new StringBuilder();

        try {
            final int mainLen = 62;
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|MICROSERVICE SUMMARY:                                        |\n");
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|MICROSERVICE NAME:" + processName);

            // '|MICROSERVICE NAME:' is 19 characters, so subtracting it and the name leaves the
            // padding. For example, a 10-character name gets 62 - 19 - 10 = 33 spaces.
            int z = mainLen - 19 - processName.length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            stringBuilder.append("|TYPE:" + misaRiaProcessType);

            // '|TYPE:' is 6 characters. A null type passes the concatenation above as "null" but
            // fails here with NullPointerException, which the outer catch wraps.
            z = mainLen - 6 - misaRiaProcessType.toString().length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            // A type matching neither case writes no service-port row.
            switch (misaRiaProcessType) {
                case NATIVE: {
                    stringBuilder.append("|SERVICE PORT TYPE:JLRMC - PORT:" + misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                    z = mainLen - 31 - misaRiaProcessType.toString().length();
                    addToStringBuilderWhiteSpaces(stringBuilder, z);
                    break;
                }
                case SERVLET: {
                    stringBuilder.append("|SERVICE PORT TYPE:HTTP  - PORT:" + misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                    z = mainLen - 30 - misaRiaProcessType.toString().length();
                    addToStringBuilderWhiteSpaces(stringBuilder, z);
                    break;
                }
            }

            // Only NATIVE processes get a queue-port row; '|QUEUE PORT:' is 12 characters, hence
            // the 12 below.
            switch (misaRiaProcessType) {
                case NATIVE: {
                    stringBuilder.append("|QUEUE PORT:" + misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                    z = mainLen - 12 - String.valueOf(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort()).length();
                    addToStringBuilderWhiteSpaces(stringBuilder, z);
                    break;
                }
            }

            // '|TRANSMISSION PORT:' is 19 characters, so port 9000 gets 62 - 19 - 4 = 39 spaces.
            stringBuilder.append("|TRANSMISSION PORT:" + misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
            z = mainLen - 19 - String.valueOf(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort()).length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            // '|PROCESS ID:' is 12 characters, matching the constant subtracted on the next line.
            stringBuilder.append("|PROCESS ID:" + misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId());
            z = mainLen - 12 - String.valueOf(misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId()).length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            return stringBuilder.toString();
        } catch (Exception e) {
            throw new MisaRiaSummaryUtilException("can not get process details caused by:", e);
        }
    }

    /**
     * Prints out information about all running technical processes.
     */
    public static String getAllGivenTechnicalProcessesAsPrintCell(List<MisaRiaTechnicalProcessSummaryForPrinting> misaRiaTechnicalProcessSummaryList) throws MisaRiaSummaryUtilException {

        final StringBuilder finalLogBuilder = new StringBuilder();
        try {
            // A null list is treated the same as an empty one and yields a single notice line.
            if (misaRiaTechnicalProcessSummaryList != null && misaRiaTechnicalProcessSummaryList.size() > 0) {
                finalLogBuilder.append(" \n");
                finalLogBuilder.append(" --------------------------------------------------------------\n");
                finalLogBuilder.append("|RUNNING TECHNICAL PROCESSES:                                 |\n");
                finalLogBuilder.append(" --------------------------------------------------------------\n");
                finalLogBuilder.append("\n");
                for (MisaRiaTechnicalProcessSummaryForPrinting misaRiaTechnicalProcessSummary : misaRiaTechnicalProcessSummaryList) {
                    // Cells are joined with no separator because each one already ends with a rule
                    // line and a newline from the padding helper.
                    finalLogBuilder.append(
                            getTechnicalProcessDetailsAsPrintCell(misaRiaTechnicalProcessSummary.getName(), misaRiaTechnicalProcessSummary.getPid()
                            ));
                }
            } else {
                finalLogBuilder.append("\nthere is currently no active technical processes");
            }
            return finalLogBuilder.toString();

        } catch (MisaRiaSummaryUtilException e) {
            throw new MisaRiaSummaryUtilException("can not get for all process details caused by:", e);
        }
    }

    /**
     * Builds a two-row cell with the process name in upper case and then its pid. mainLen is 63
     * and each subtracted constant is one more than its label width ('|NAME:' is 6, '|PID:' is 5),
     * so label, value and padding again total 62 characters.
     */
    public static String getTechnicalProcessDetailsAsPrintCell(String processName, String processPid) throws MisaRiaSummaryUtilException {

        final StringBuilder stringBuilder = new StringBuilder();

        try {
            final int mainLen = 63;
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|TECHNICAL PROCESS SUMMARY:                                   |\n");
            stringBuilder.append(" --------------------------------------------------------------\n");
            stringBuilder.append("|NAME:" + processName.toUpperCase());

            int z = mainLen - 7 - processName.length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            stringBuilder.append("|PID:" + processPid);
            // A null name fails at toUpperCase above and a null pid fails at toString here; both
            // become NullPointerException, which the catch wraps.
            z = mainLen - 6 - processPid.toString().length();
            addToStringBuilderWhiteSpaces(stringBuilder, z);

            return stringBuilder.toString();
        } catch (Exception e) {
            throw new MisaRiaSummaryUtilException("can not get technical process details caused by:", e);
        }
    }

    /**
     * Appends howMany spaces (none when zero or negative), closes the row with a bar and a
     * newline, then adds the dashed separator, so every row written through it is followed by a
     * rule line.
     */
    private static void addToStringBuilderWhiteSpaces(StringBuilder stringBuilder, int howMany) {
        for (int i = 0; i < howMany; i++) {
            stringBuilder.append(" ");
        }
        stringBuilder.append("|\n");
        stringBuilder.append(" --------------------------------------------------------------\n");
    }
}
