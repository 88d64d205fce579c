/*
 * Builds one process executor per named technical-process configuration, choosing the executor
 * class by the configuration's technical type. A static initializer fills a type-to-class map
 * once, when the class is first used. It always registers a default class and, on Linux or
 * Windows, an OS-specific NGINX class. produceMisaRiaTechnicalProcessExecutorMap removes the
 * reserved "status" operation from each configuration, looks up the class for its type (falling
 * back to DEFAULT), and creates the executor by reflection through its configuration-only
 * constructor. Every failure reaches the caller as
 * MisaRiaTechnicalProcessExecutorProducerException.
 */
package com.misaria.impl.manager.technicalprocess.executor.producer;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.common.configuration.technical.type.MisaRiaTechnicalType;
import com.misaria.impl.manager.technicalprocess.executor.MisaRiaTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.executor.impl.defaults.MisaRiaCommonOSTechnicalProcessExecutorImpl;
import com.misaria.impl.manager.technicalprocess.executor.impl.nginx.MisaRiaNginxLinuxTechnicalProcessExecutorImpl;
import com.misaria.impl.manager.technicalprocess.executor.impl.nginx.MisaRiaNginxWindowsTechnicalProcessExecutorImpl;
import com.misaria.impl.manager.technicalprocess.executor.producer.exception.MisaRiaTechnicalProcessExecutorProducerException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MisaRiaTechnicalProcessExecutorProducer {

    /**
     * Filled only by the static initializer. Once that finishes, DEFAULT is always mapped. On an
     * OS other than Linux or Windows, NGINX has no entry, so NGINX configurations get the default
     * executor.
     */
    private static EnumMap<MisaRiaTechnicalType, Class> processExecutorsClassMap = new EnumMap<MisaRiaTechnicalType, Class>(MisaRiaTechnicalType.class);

    static {
        // If registration fails, the IllegalStateException aborts class initialization. The first
        // use of this class then fails with ExceptionInInitializerError, and later uses fail with
        // NoClassDefFoundError.
        try {
            registerTechnicalProcessExecutorsDependsOnOSType();
        } catch (MisaRiaTechnicalProcessExecutorProducerException e) {
            throw new IllegalStateException("can not register technical process executors caused by:", e);
        }
    }

    public static Map<String, MisaRiaTechnicalProcessExecutor> produceMisaRiaTechnicalProcessExecutorMap(
            Map<String, MisaRiaTechnicalConfiguration> misaRiaTechnicalConfigurationMap,
            PrintStream printStream) throws MisaRiaTechnicalProcessExecutorProducerException {
        try {

            Map<String, MisaRiaTechnicalProcessExecutor> resultMisaRiaTechnicalProcessExecutorMap = new HashMap<String, MisaRiaTechnicalProcessExecutor>();

            // The result uses the same names as the input map, and an empty input gives an empty
            // map. Each entry gets an executor or the whole call fails; no partial map is
            // returned.
            for (Map.Entry<String, MisaRiaTechnicalConfiguration> entry : misaRiaTechnicalConfigurationMap.entrySet()) {

                MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration = entry.getValue();
                Map<String, String> operationsMap = misaRiaTechnicalConfiguration.getOperationMap();
                String name = entry.getKey();
                // check operations name forbidden word
                if (operationsMap != null) {
                    // Removing through the key-set iterator deletes "status" from the
                    // configuration's own operation map, so the caller sees the change. If that
                    // map cannot be modified, the exception is caught below and wrapped.
                    final Set<String> commandNames = operationsMap.keySet();
                    if (commandNames != null) {
                        for (Iterator<String> commandIterator = commandNames.iterator(); commandIterator.hasNext(); ) {
                            String command = commandIterator.next();
                            if (command.equals("status")) {
                                commandIterator.remove();
                                printStream.println("!WARN - technical process:" + name + " has not allowed operation name:" + command + " it will be removed from its configuration");
                            }
                        }
                    }
                }
                MisaRiaTechnicalType misaRiaTechnicalType = misaRiaTechnicalConfiguration.getType();
                // A null type also lands in the default branch, because EnumMap.get(null) returns
                // null, just as it does for an unregistered type.
                Class clazzToLoad = processExecutorsClassMap.get(misaRiaTechnicalType);

                if (clazzToLoad != null) {
                    printStream.println("found class executor to load technical process executor:" + misaRiaTechnicalType + " - " + clazzToLoad);
                    MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = produceMisaRiaTechnicalProcessExecutorBasedOnClass(misaRiaTechnicalConfiguration, clazzToLoad);
                    if (misaRiaTechnicalProcessExecutor != null) {
                        resultMisaRiaTechnicalProcessExecutorMap.put(name, misaRiaTechnicalProcessExecutor);
                    }
                } else {
                    // we use default implementation if can not find proper one by technical type
                    Class defaultClazzToLoad = processExecutorsClassMap.get(MisaRiaTechnicalType.DEFAULT);
                    printStream.println("can not find class executor to load for technical process:" + misaRiaTechnicalType + " so load default:" + defaultClazzToLoad);
                    MisaRiaTechnicalProcessExecutor defaultMisaRiaTechnicalProcessExecutor = produceMisaRiaTechnicalProcessExecutorBasedOnClass(misaRiaTechnicalConfiguration, defaultClazzToLoad);
                    resultMisaRiaTechnicalProcessExecutorMap.put(name, defaultMisaRiaTechnicalProcessExecutor);
                }
            }

            return resultMisaRiaTechnicalProcessExecutorMap;

        } catch (MisaRiaTechnicalProcessExecutorProducerException e) {
            throw e;
        } catch (Throwable e) {
            throw new MisaRiaTechnicalProcessExecutorProducerException("an unexpected error occurred during establishing technical process configuration caused by:", e);
        }
    }

    private static MisaRiaTechnicalProcessExecutor produceMisaRiaTechnicalProcessExecutorBasedOnClass(MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration, Class clazzToLoad) throws MisaRiaTechnicalProcessExecutorProducerException {
        try {
            // Every registered class needs a public constructor that takes only a
            // MisaRiaTechnicalConfiguration. A missing constructor, a constructor failure or a
            // wrong type all end up wrapped below.
            Constructor constructor = clazzToLoad.getConstructor(new Class[]{MisaRiaTechnicalConfiguration.class});
            MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = (MisaRiaTechnicalProcessExecutor) constructor.newInstance(new Object[]{misaRiaTechnicalConfiguration});
            return misaRiaTechnicalProcessExecutor;
        } catch (Exception e) {
            throw new MisaRiaTechnicalProcessExecutorProducerException("an error occurred during loading class:" + clazzToLoad + " caused by:", e);
        }
    }

    private static void registerTechnicalProcessExecutorsDependsOnOSType() throws MisaRiaTechnicalProcessExecutorProducerException {
        try {
            OSType osType = MisaRiaOSUtil.getOSType();

            // at first always register default
            processExecutorsClassMap.put(MisaRiaTechnicalType.DEFAULT, MisaRiaCommonOSTechnicalProcessExecutorImpl.class);

            // Linux and Windows each map NGINX to their own class. Any other OS type leaves NGINX
            // unmapped.
            switch (osType) {
                case LINUX: {
                    processExecutorsClassMap.put(MisaRiaTechnicalType.NGINX, MisaRiaNginxLinuxTechnicalProcessExecutorImpl.class);
                }
                break;
                case WINDOWS: {
                    processExecutorsClassMap.put(MisaRiaTechnicalType.NGINX, MisaRiaNginxWindowsTechnicalProcessExecutorImpl.class);
                }
            }


        } catch (MisaRiaOSUtilException e) {
            // Turning the OS lookup failure into a producer exception lets the static initializer
            // catch it and report it.
            throw new MisaRiaTechnicalProcessExecutorProducerException("an error occurred during getting OS type caused by:", e);
        }
    }
}
