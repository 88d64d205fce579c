/*
 * Dispatches each incoming request to a thread pool chosen by matching its service name against
 * configured regular expressions. The constructor builds one fixed pool for each configured list
 * of patterns, plus a default fixed pool. invokeService reads one size-framed message from the
 * socket, deserializes it into a MisaRiaInputParameter, picks a pool and submits the base class's
 * executeService. If anything fails before submission, the client gets a serialized error reply
 * and the socket is closed; after submission the queued task owns the socket. stop shuts every
 * pool down with shutdownNow, and start does nothing.
 */
package com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl;

import com.misaria.impl.entrypoint.main.util.sender.MisaRiaOutputParameterSender;
import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.base.MisaRiaInvokeServiceStrategyBaseImpl;
import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.configuration.MisaRiaDefaultEntryPointConfigurator;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class
        MisaRiaInvokeServiceStrategyInNewThreadFromPoolImpl extends MisaRiaInvokeServiceStrategyBaseImpl {

    /**
     * Fallback thread count used when the constructor receives zero or a negative size, so a size
     * of 0 yields a default pool of 512 threads.
     */
    protected int DEFAULT_THREAD_POOL_SIZE = 512;

    protected MisaRiaDefaultEntryPointConfigurator misaRiaDefaultEntryPointConfigurator;

    /**
     * Each key is a list of compiled patterns that share one dedicated pool; the map is filled
     * only in the constructor and only read afterwards.
     */
    protected Map<List<Pattern>, ExecutorService> expressionForServiceToThreadPoolMap;

    /**
     * Receives every request whose service name matches none of the configured patterns.
     */
    protected ExecutorService defaultThreadPool;

    protected int defaultThreadPoolSize;

    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaSerializer misaRiaSerializer;

    public MisaRiaInvokeServiceStrategyInNewThreadFromPoolImpl(
            MisaRiaDefaultEntryPointConfigurator misaRiaDefaultEntryPointConfigurator, int defaultThreadPoolSize) {
        this.misaRiaDefaultEntryPointConfigurator = misaRiaDefaultEntryPointConfigurator;
        this.defaultThreadPoolSize = defaultThreadPoolSize;
        // Logger and serializer are taken from the system container once, so the container must be
        // initialised before this strategy is built.
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        if (defaultThreadPoolSize <= 0) {

            defaultThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;

        }
        defaultThreadPool = Executors.newFixedThreadPool(defaultThreadPoolSize);

        // Each entry maps a list of regex strings to the thread count of the pool they share; a
        // null map leaves every service on the default pool.
        Map<List<String>, Integer> threadPoolForServicesExpressionConfigurationMap =
                misaRiaDefaultEntryPointConfigurator.getRegexServiceNameForThreadPoolSizeMap();

        expressionForServiceToThreadPoolMap = new HashMap<>();

        if (threadPoolForServicesExpressionConfigurationMap != null) {

            Set<List<String>> setOfListServiceNames = threadPoolForServicesExpressionConfigurationMap.keySet();

            for (List<String> listServiceNames : setOfListServiceNames) {

                // Null name lists are skipped and get no pool.
                if (listServiceNames != null) {

                    Integer threadPoolSize = threadPoolForServicesExpressionConfigurationMap.get(listServiceNames);

                    List<Pattern> regExpressionPatternList = new ArrayList<>();

                    for (int i = 0; i < listServiceNames.size(); i++) {

                        String serviceName = listServiceNames.get(i);

                        // An invalid expression makes Pattern.compile throw PatternSyntaxException
                        // out of the constructor, after the default pool has already been created.
                        regExpressionPatternList.add(Pattern.compile(serviceName));

                    }

                    // Every list gets its own new fixed pool, e.g. an entry ["Order", "Invoice"]
                    // -> 8 gives one pool of 8 threads shared by both expressions.
                    expressionForServiceToThreadPoolMap
                            .put(regExpressionPatternList, Executors.newFixedThreadPool(threadPoolSize));

                }
            }
        }
    }

    @Override
    public void invokeService(final Socket remoteSocket,
                              final MisaRiaServiceProcessor misaRiaServiceProcessor) {
        misaRiaLogger.log(2, LogMode.DEBUG, "invokeService");
        String serviceName = null;
        // Starts empty and is replaced by the framed payload read from the socket.
        byte[] objectByteBuff = new byte[0];
        // Set only after submit returns; the catch block uses it to decide whether this thread
        // must still answer the client and close the socket.
        boolean wasInvoked = false;
        MisaRiaInputParameter misaRiaInputParameter = null;
        try {


            objectByteBuff =
                    MisaRiaCommunicationProtocolUtil
                            .getByteArrayFromInputStreamBasedOnIntMessageSize(remoteSocket);

            // The target class is passed inside an Object array as the serializer's extra
            // argument.
            misaRiaInputParameter = (MisaRiaInputParameter) misaRiaSerializer.deserialize(objectByteBuff,
                    new Object[]{MisaRiaInputParameter.class});

            serviceName = misaRiaInputParameter.getServiceName();

            misaRiaLogger.log(22, LogMode.DEBUG, "service name:" + serviceName);

            Set<List<Pattern>> setListOfPatterns = expressionForServiceToThreadPoolMap.keySet();

            ExecutorService threadPool = null;

            boolean quitFromMainLoop = false;

            // The first match wins: the outer loop stops at the first list that holds any matching
            // pattern. Lists come in HashMap iteration order, so when a name matches patterns in
            // two lists, the configuration order does not decide which pool is used.
            for (List<Pattern> listOfPatterns : setListOfPatterns) {

                int size = listOfPatterns.size();

                for (int i = 0; i < size; i++) {

                    Pattern pattern = listOfPatterns.get(i);

                    misaRiaLogger.log(23, LogMode.DEBUG,
                            "try match pattern:" + pattern + " to execute service:" + serviceName +
                                    " in dedicated thread pool");

                    Matcher matcher = pattern.matcher(serviceName);

                    // find matches anywhere in the name, so the pattern "Order" selects
                    // "CustomerOrderService" unless the expression is anchored with ^ and $.
                    if (matcher.find()) {

                        misaRiaLogger.log(24, LogMode.DEBUG,
                                "pattern:" + pattern + " matched to execute service name:" + serviceName);

                        threadPool = expressionForServiceToThreadPoolMap.get(listOfPatterns);

                        quitFromMainLoop = true;

                        break;
                    }
                }

                if (quitFromMainLoop) {

                    break;

                }
            }

            // No list matched, or no patterns were configured, so the request runs on the default
            // pool.
            if (threadPool == null) {

                threadPool = defaultThreadPool;

                misaRiaLogger.log(25,
                        LogMode.DEBUG, "pattern to execute service name:" + serviceName +
                                " not found, service:" + serviceName + " will be executed in default thread pool");

            } else {


                misaRiaLogger.log(25, LogMode.DEBUG,
                        "pattern to execute service name:" + serviceName + " found, service:" + serviceName +
                                " will be executed in dedicated thread pool");

            }

            // Copied to a final local because the anonymous Callable cannot capture the reassigned
            // variable.
            final MisaRiaInputParameter _misaRiaInputParameter = misaRiaInputParameter;

            // Fixed pools queue the task when all threads are busy. The returned Future is
            // discarded, so exceptions from executeService are never seen here. A pool that has
            // already been shut down rejects the task, and that rejection lands in the catch block
            // below.
            threadPool.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {

                    executeService(remoteSocket, misaRiaServiceProcessor, _misaRiaInputParameter);

                    // The returned value is never read.
                    return new Object();
                }
            });

            wasInvoked = true;
        } catch (Throwable th) {

            // A null parameter means the failure happened while reading or deserializing the
            // request, so no request details can be logged.
            if (misaRiaInputParameter != null) {

                StringBuilder stringBuilderToLogEntry = new StringBuilder();
                stringBuilderToLogEntry.append("unexpected error occurred during invoke request described by ");
                stringBuilderToLogEntry.append("request id:");
                stringBuilderToLogEntry.append(misaRiaInputParameter.getRequestId());
                stringBuilderToLogEntry.append(" session id:");
                stringBuilderToLogEntry.append(misaRiaInputParameter.getSessionId());
                stringBuilderToLogEntry.append(" application name:");
                stringBuilderToLogEntry.append(misaRiaInputParameter.getApplicationName());
                stringBuilderToLogEntry.append(" service name:");
                stringBuilderToLogEntry.append(misaRiaInputParameter.getServiceName());
                stringBuilderToLogEntry.append(" method name:");
                stringBuilderToLogEntry.append(misaRiaInputParameter.getMethodName());
                stringBuilderToLogEntry.append(" caused by:");

                misaRiaLogger.log(12, LogMode.ERROR, stringBuilderToLogEntry.toString(), th);

            } else {

                misaRiaLogger.log(12, LogMode.ERROR,
                        "unexpected error occurred during invoke service " +
                                "(but MisaRiaInputParameter is null and no information are available) " +
                                "caused by:", th);
            }

            /*
             * if the job was not submitted to a thread pool,
             * send an error message to the client and close the socket
             */

            if (!wasInvoked) {

                // Both start empty; the base class mode flags decide whether the client sees the
                // exception message and the full stack trace, or only generic text.
                String errorMessage = "";

                String stackTrace = "";

                if (isSilentErrorMessageMode) {

                    errorMessage = "unexpected error occurred during execute request, server is in silent message " +
                            "error mode, see logs for details";

                } else {

                    errorMessage = "unexpected error occurred during send answer to client remote socket caused by:" +
                            th.getMessage();
                }

                if (!isSilentStackTraceMode) {

                    // Only filled outside silent stack trace mode; otherwise the client receives
                    // an empty trace.
                    stackTrace = MisaRiaUtil.getStringFromThrowable(th);
                }

                try {

                    // sendErrorMessage logs its own failures, and the finally block closes the
                    // socket whether or not the reply was written.
                    MisaRiaOutputParameterSender.sendErrorMessage(remoteSocket,
                            errorMessage,
                            "com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl." +
                                    "MisaRiaInvokeServiceStrategyInNewThreadFromPoolImpl.error.001", stackTrace);

                } finally {

                    // Closes the socket's resources and the socket itself, because no task was
                    // queued to own this connection.
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
                }
            }
        }
    }

    /**
     * Nothing to do, since all pools are created in the constructor.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // shutdownNow interrupts running tasks and drops queued ones, so requests already accepted
        // but not yet started never get a reply from this class.
        try {

            defaultThreadPool.shutdownNow();

        } catch (Throwable e) {

            misaRiaLogger.log(3, LogMode.ERROR,
                    "an error occurred during stop default thread pool:" + defaultThreadPool +
                            " caused by:", e);
        }

        Set set = expressionForServiceToThreadPoolMap.entrySet();

        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {

            Map.Entry entry = (Map.Entry) iterator.next();

            ExecutorService executorService = (ExecutorService) entry.getValue();

            // Each pool is shut down in its own try, so a failure on one pool does not stop the
            // rest from shutting down.
            try {

                executorService.shutdownNow();

            } catch (Throwable th) {

                misaRiaLogger.log(32, LogMode.ERROR,
                        "an error occurred during shutdown thread pool:" + executorService +
                                " caused by:", th);
            }
        }
    }

}
