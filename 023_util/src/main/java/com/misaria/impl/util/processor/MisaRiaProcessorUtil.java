package com.misaria.impl.util.processor;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * CPU load of the whole machine and of this JVM, in percent (0-100). A negative value means the
 * platform can not tell yet.
 */
public class MisaRiaProcessorUtil {

    private static final OperatingSystemMXBean operatingSystemMXBean =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private MisaRiaProcessorUtil() {
    }

    public static double getSystemCpuLoad() {
        return toPercent(operatingSystemMXBean.getCpuLoad());
    }

    public static double getProcessCpuLoad() {
        return toPercent(operatingSystemMXBean.getProcessCpuLoad());
    }

    private static double toPercent(double load) {
        if (load < 0) {
            return -1;
        }
        return Math.round(load * 10000) / 100.0;
    }
}
