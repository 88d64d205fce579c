/*
 * Pauses the calling thread for the given number of milliseconds when the JVM process
 * configuration's microservice type is SERVLET, writing a note about the wait, or about a null
 * configuration, to the supplied stream.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.util;

import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;

import java.io.PrintStream;

public class MisaRiaFunctionUtil {

    public static void waitMicroserviceByType(MisaRiaJVMProcessConfiguration jvmProcessConfiguration,
            int milliseconds,
            PrintStream errorStreamToLog) {
        if (jvmProcessConfiguration != null) {
            MisaRiaMicroserviceType microserviceType = jvmProcessConfiguration.getMisaRiaProcessType();
            // Any type other than SERVLET returns at once without logging or waiting.
            if (microserviceType.equals(MisaRiaMicroserviceType.SERVLET)) {
                MisaRiaThreadWaiterManager threadWaiter = MisaRiaThreadWaiterManager.getInstance();
                errorStreamToLog.println("microservice is servlet type so we wait a given time(milliseconds):"
                        + milliseconds
                        + " interval to refresh external repository service");

                // Hands the milliseconds value unchanged to the waiter instance obtained above.
                threadWaiter.waitThisThread(milliseconds);
            }
        } else {
            // A null configuration is only logged, so no wait happens.
            errorStreamToLog.println("jvm process configuration is null");
        }
    }
}
