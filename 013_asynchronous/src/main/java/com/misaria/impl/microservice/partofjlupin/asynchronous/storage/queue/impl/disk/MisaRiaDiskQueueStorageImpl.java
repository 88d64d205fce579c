/*
 * Keeps an asynchronous task queue as files under a shared root, with one directory per server and
 * queue, and lets a node also serve the queues of other nodes whose health check file has gone
 * stale. start() races for this node's own queue by writing a token to health_check.queue and
 * reading it back. The winner runs full inner storages plus a refresher loop and a peer scan; the
 * loser runs save-only storages and polls until another_node_health_check.queue disappears. A node
 * that adopts a peer queue writes that marker into the peer directory, keeps the peer's health
 * check file fresh, and releases the queue when the peer creates
 * request_for_back_health_check.queue. Task status, result, lock and removal calls work on task
 * directories resolved from the shared root, while input reads rotate over this node's own inner
 * storages under a fair lock.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk;

import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaDiskQueueStorageConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaDiskQueueStorageConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.inner.MisaRiaInnerDiskQueueInputStorage;
import com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.inner.ext.MisaRiaInnerDiskQueueInputStorageOnlySave;
import com.misaria.impl.microservice.partofjlupin.asynchronous.util.MisaRiaQueueUtil;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.common.structure.MisaRiaLockChannel;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.MisaRiaQueueAbstractStorage;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Asynchronous queue implementation on disk directories and files.
 *
 */
public class MisaRiaDiskQueueStorageImpl extends MisaRiaQueueAbstractStorage {

    /**
     * An instance of serializer.
     */
    private MisaRiaSerializer misaRiaSerializer;
    /**
     * A logger
     */
    private MisaRiaLogger misaRiaLogger;
    /**
     * Index of the current inner queue - advanced after each reading of
     * input tasks.
     */
    private volatile Short innerQueuesCounter = 0;
    /**
     * Name of this node's directory under rootPath. start() replaces a null or empty value from
     * the system container with "UNKNOWN", so every node lacking a name writes into the same
     * "UNKNOWN" directory.
     */
    private String mainServerName;
    /**
     * Built in computeDiskStorageParameters as mainServerName + "{$}" + queueName, for example
     * "UNKNOWN{$}default_queue", and passed to every own inner storage. Adopted peer storages get
     * the same form built from the peer's server name instead.
     */
    private String queueTaskIdPrefix;
    /**
     * Shared storage root above all server directories. Task status, result, lock and removal
     * paths are resolved from it rather than from this node's queue directory, and the peer scan
     * lists its subdirectories to find other servers.
     */
    private String rootPath;
    /**
     * This node's queue directory, rootPath + separator + mainServerName + separator + queueName.
     * The health check file, the adoption marker and the back request file of this node are all
     * joined onto it.
     */
    private String rootPathWithMainServerAndQueueName;
    /**
     * Own inner storages, one per index from 0 to innerQueuesAmount - 1. The array is allocated
     * once in computeDiskStorageParameters; its slots are overwritten whenever the node switches
     * between save-only and full mode, so old storages must be stopped before the slots are
     * refilled.
     */
    private MisaRiaInnerDiskQueueInputStorage[] misaRiaInnerDiskQueueInputStorages;
    /**
     * Peer queues adopted by this node, keyed by the canonical path of the peer queue directory.
     * An entry is added by startAnotherHealthCheck when the peer queue has index subdirectories,
     * removed when the peer asks for its queue back, and cleared in stop().
     */
    private Map<String, MisaRiaInnerDiskQueueInputStorage[]> additionalMisaRiaInnerDiskQueueInputStorageMap;
    /**
     * Inner storage that receives saveTaskInputDetails calls and serves the next input read. Each
     * (re)start of the own storages resets it to slot 0, and getAndReservedCurrentInputTasks moves
     * it one slot forward after every read.
     */
    private MisaRiaInnerDiskQueueInputStorage currentMisaRiaInnerDiskQueueInputStorage;
    /**
     * Configuration produced for microserviceName during start(); only computeRootQueuePath and
     * computeDiskStorageParameters read it, and they must run after it is set.
     */
    private MisaRiaDiskQueueStorageConfiguration misaRiaDiskQueueStorageConfiguration;
    private String microserviceName;

    /**
     * A flag indicates if need to running health check
     */
    private volatile boolean healthCheckMustRunning = false;
    /**
     * A flag indicates if need to running another health check
     */
    private volatile boolean anotherHealthCheckMustRunning = false;
    /**
     * A thread executor for health check
     */
    private ExecutorService healthCheckExecutorService;
    /**
     * A thread executor for starting another health checks
     */
    private ExecutorService anotherHealthCheckStarterExecutorService;
    /**
     * A thread executor for another health checking
     */
    private ExecutorService anotherHealthCheckProperNodeExecutorService;
    /**
     * A thread executor for waiting to take control of own storage
     */
    private ExecutorService waitForTakeStorageControlExecutorService;
    /**
     * A lock
     */
    private Lock lock;
    /**
     * A unique string for this JVM process
     */
    private String uniqueString;
    /**
     * Max tasks amount in single directory (queue)
     */
    private Integer maxTasksAmountInSingleDirectory;
    /**
     * How often inner disk storage should checking by subdirectory (queue)
     */
    private Integer howOftenCheckingSubdirectoryInMillis;
    /**
     * How long wait in milliseconds to take control of own storage
     */
    private Integer howLongWaitToTakeControlOfOwnStorage;
    /**
     * How long wait in milliseconds to times where another node did not update
     * health check to take control on empty queue
     */
    private Integer takeControlOfAnotherQueueInMillis;
    /**
     * How often generate health check file in milliseconds
     */
    private Integer howOftenGenerateHealthCheckFileInMillis;
    /**
     * How often check another queue for health check file in milliseconds
     */
    private Integer howOftenCheckAnotherHealthCheckFileInMillis;
    /**
     * Max time in milliseconds to hold non-use file tasks directories
     */
    private Integer maxTimeToHoldNonUseDirectoriesInMilliseconds;
    /**
     * A manager of thread waiters
     */
    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;
    /**
     * A thread waiter wrapper for health check loop
     */
    private MisaRiaThreadWaiter waitThreadWrapperForHealthCheck;
    /**
     * A thread waiter wrapper for wait and start process
     */
    private MisaRiaThreadWaiter waitThreadWrapperForWaitAndStart;
    /**
     * A thread waiter wrapper for another health check loop
     */
    private MisaRiaThreadWaiter waitThreadWrapperForAnotherHealthCheck;
    /**
     * Already checked another nodes queues paths
     */
    private Set<String> alreadyCheckedQueuesOnDifferentNodesSet;
    /**
     * This variable indicates name for health check file
     */
    private static String HEALTH_CHECK_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "health_check.queue";
    /**
     * This variable indicates name for another health check file
     */
    private static String ANOTHER_HEALTH_CHECK_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "another_node_health_check.queue";
    /**
     * This variable indicates name for request for back health check file
     */
    private static String REQUEST_FOR_BACK_HEALTH_CHECK_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "request_for_back_health_check.queue";
    /**
     * This variable indicates name for status file
     */
    private static String STATUS_QUEUE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "status.queue"; // as binary
    /**
     * This variable indicates name status as string file
     */
    private static String STATUS_AS_STRING_QUEUE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "status_as_string.queue"; // as string
    /**
     * This variable indicates name output file
     */
    private static String OUTPUT_QUEUE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "output.queue";
    /**
     * This variable indicates name lock file
     */
    private static String LOCK_QUEUE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "lock.queue";

    /**
     * The constructor only collects singletons and empty collections; paths, timings, waiters and
     * inner storages stay null until start() runs, so every other method depends on start() having
     * been called first. The lock is created fair, so threads queued in
     * getAndReservedCurrentInputTasks are granted it roughly in arrival order.
     */
    public MisaRiaDiskQueueStorageImpl(String queueName, Integer innerQueuesAmount) {
        super(queueName, innerQueuesAmount);
        this.misaRiaSerializer = MisaRiaFSTSerializerImpl.getInstance();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.lock = new ReentrantLock(true);
        this.additionalMisaRiaInnerDiskQueueInputStorageMap = new HashMap<>();
        this.microserviceName = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration().getMicroserviceName();
        this.uniqueString = MisaRiaSystemContainer.getInstance().getUniqueString();
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        this.alreadyCheckedQueuesOnDifferentNodesSet = new HashSet<>();
    }

    /**
     * Runs in a fixed order: server name, configuration, root path, timing parameters, shared
     * waiters, and only then the ownership decision, because each step reads fields the previous
     * one sets. Exceptions escaping any step become IllegalStateException. The waiting branch
     * continues on its own executor thread, so failures there are logged rather than thrown from
     * here.
     */
    @Override
    public void start() {
        try {
            /*
            The root directory structure (queue storage level) looks like that:
            for example:

            <storage root>/distributed_storage
                                      /<main server name of node 1>(mainServerName)
                                                     /mega_mega_queue
                                                        /0
                                                        /1
                                                     /super_mega_queue
                                                     /default_queue
                                                     ...
                                      /<main server name of node 2>
                                                     /mega_mega_queue
                                                     /super_mega_queue
                                                     /default_queue
                                                     ...
         */
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            this.mainServerName = misaRiaSystemContainer.getMainServerName();
            // Both null and the empty string map to "UNKNOWN", so the directory path built later
            // never contains an empty segment.
            if (this.mainServerName == null || this.mainServerName.equals("")) {
                this.mainServerName = "UNKNOWN";
            }

            // produce proper configuration
            misaRiaDiskQueueStorageConfiguration = MisaRiaDiskQueueStorageConfigurationManager
                    .produceMisaRiaDiskQueueStorageConfiguration(microserviceName);

            // compute root path from configuration
            computeRootQueuePath();

            // compute disk storage parameters with fail-safe defaults
            computeDiskStorageParameters();

            // create thread waiters
            waitThreadWrapperForHealthCheck = new MisaRiaThreadWaiter(this, howOftenGenerateHealthCheckFileInMillis, new MisaRiaThreadActivityLogger() {
                @Override
                public void logError(String errorMessage, Throwable throwable) {
                    misaRiaLogger.log(2, LogMode.ERROR, errorMessage, throwable);
                }
            });

            // Unlike the other two waiters, this one uses a fixed 1000L period instead of a
            // configured value. The take-over loop in waitAndStartInnerDiskQueueInputStorage
            // pauses on it between checks, so with howLongWaitToTakeControlOfOwnStorage set to
            // 30000 the loop gives up after roughly thirty checks.
            waitThreadWrapperForWaitAndStart = new MisaRiaThreadWaiter(this, 1000L, new MisaRiaThreadActivityLogger() {
                @Override
                public void logError(String errorMessage, Throwable throwable) {
                    misaRiaLogger.log(22, LogMode.ERROR, errorMessage, throwable);
                }
            });

            waitThreadWrapperForAnotherHealthCheck = new MisaRiaThreadWaiter(this, howOftenCheckAnotherHealthCheckFileInMillis, new MisaRiaThreadActivityLogger() {
                @Override
                public void logError(String errorMessage, Throwable throwable) {
                    misaRiaLogger.log(23, LogMode.ERROR, errorMessage, throwable);
                }
            });

            // The three shared waiters are registered here and unregistered only in stop().
            // Per-peer watchers and refreshers create, register and unregister their own waiters.
            misaRiaThreadWaiterManager.registerThread(waitThreadWrapperForHealthCheck);
            misaRiaThreadWaiterManager.registerThread(waitThreadWrapperForWaitAndStart);
            misaRiaThreadWaiterManager.registerThread(waitThreadWrapperForAnotherHealthCheck);

            /*
                    Algorithm for starting queue:
                    1. check if exists another health check file under root.
                    if not:
                    -> 1. generate token and save it to health check file.
                       2. check health check file
                       if token is the same as generated -> continue:
                          start this health check thread
                          start another health checking thread
                       else (the same situation if health check file not exists) ->
                          start only save mode
                          wait for health check file to be removed and take control by other numa.

                    if exists:
                    -> start only save mode
                       wait for health check file to be removed and take control by other numa.
            */

            String anotherHealthCheckFileOnThisStorage = getPathToAnotherHealthCheckFileOnThisStorage();

            // The marker in this node's queue directory means another node adopted this queue
            // while this node was absent. This node must not take the queue over yet, so it falls
            // back to save-only storages and files a request to get the queue back.
            if (MisaRiaFileUtil.isFileExists(anotherHealthCheckFileOnThisStorage)) {
                misaRiaLogger.log(24, LogMode.WARN, "another health check file exists so this procedure goes to waiting state to unlock this storage");
                waitAndStartInnerDiskQueueInputStorage();
                return;
            }

            // The write-then-reread step decides the race between processes writing the same
            // health check file at the same moment. Tokens combine this JVM's unique string with
            // System.nanoTime(), so only the last writer reads back its own value. For example, if
            // process A writes token a and process B then writes token b, both read b and only B
            // proceeds to full mode.
            String token = generateHealthCheckToken();
            try {
                saveThisHealthCheckTokenToHealthCheckFile(token);
                misaRiaLogger.log(25, LogMode.INFO, "saved token to health check file:" + token);
            } catch (MisaRiaFileUtilException e) {
                // A failed write is treated the same as a lost race: save-only mode and waiting,
                // instead of failing start().
                misaRiaLogger.log(26, LogMode.ERROR, "an error occurred during operation on queue health check file so this procedure goes to waiting state to unlock this storage - error caused by:", e);
                waitAndStartInnerDiskQueueInputStorage();
                return;
            }

            String backToken;
            try {
                backToken = getHealthCheckTokenFromHealthCheckFile();
            } catch (MisaRiaFileUtilException e) {
                // A failed reread also falls back to waiting, because without the token the node
                // cannot tell whether it won.
                misaRiaLogger.log(27, LogMode.ERROR, "an error occurred during operation on queue health check file so this procedure goes to waiting state to unlock this storage - error caused by:", e);
                waitAndStartInnerDiskQueueInputStorage();
                return;
            }

            // On a match, the full storages start before both loops. The refresher loop may later
            // stop those storages, so they must already exist when it begins.
            if (token.equals(backToken)) {
                misaRiaLogger.log(28, LogMode.INFO, "token:" + token + " and return token are equals so starts manage this storage");
                startProperInnerDiskQueueInputStorages();
                startThisHealthCheckLoop();
                startAnotherHealthCheckLoop();
            } else {
                misaRiaLogger.log(29, LogMode.WARN, "token:" + token + " and return token are not equals so this procedure goes to waiting state to unlock this storage");
                waitAndStartInnerDiskQueueInputStorage();
            }

        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during starting disk queue storage caused by:", e);
        }
    }

    /**
     * Puts this node into save-only mode and waits on a single-thread executor until the adoption
     * marker disappears from its queue directory, then switches to full mode. If
     * howLongWaitToTakeControlOfOwnStorage passes first, the node stays in save-only mode. The
     * back request file created here is what makes the adopting node release the queue.
     */
    private void waitAndStartInnerDiskQueueInputStorage() {
        try {
            // Save-only storages start first, and slot 0 becomes current, so saveTaskInputDetails
            // keeps working during the whole wait.
            startInnerDiskQueueInputStoragesOnlySave();
            waitForTakeStorageControlExecutorService = Executors.newSingleThreadExecutor();
            String backHealthCheckFile = getPathToRequestForBackHealthCheckFile();
            // The request file is created only when missing, and a creation failure is only
            // logged. The waiting loop below starts either way and keeps polling for the marker.
            if (!MisaRiaFileUtil.isFileExists(backHealthCheckFile)) {
                misaRiaLogger.log(3, LogMode.INFO, "request for back health check");
                try {
                    MisaRiaFileUtil.createNewFile(backHealthCheckFile);
                } catch (MisaRiaFileUtilException e) {
                    misaRiaLogger.log(32, LogMode.ERROR, "an error occurred during creating file:" + backHealthCheckFile + " caused by:", e);
                }
            }
            waitForTakeStorageControlExecutorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The start time is taken once, before the first pause, so the timeout counts
                    // total waiting time, not time since the last check.
                    long start = System.currentTimeMillis();
                    while (true) {
                        waitThreadWrapperForWaitAndStart.waitThread();
                        try {
                            long currentTime = System.currentTimeMillis();
                            // On timeout the loop only logs and returns. Save-only storages stay
                            // active, the request file stays on disk, and no full mode is started.
                            // For example, with a limit of 60000 and a start time of 1000, the
                            // first check at 61000 or later ends the wait.
                            if (currentTime - start >= howLongWaitToTakeControlOfOwnStorage) {
                                misaRiaLogger.log(33, LogMode.ERROR, "time out:" + howLongWaitToTakeControlOfOwnStorage + " occurred during waiting to take control of own storage - stop this microservice, " +
                                        "remove all files with .queue extension in directory:" + rootPathWithMainServerAndQueueName);
                                return null;
                            }
                            // While the marker exists the adopting node still holds the queue, so
                            // the loop goes back to waiting. File errors in this block are caught
                            // at the end of the loop and also lead to another iteration.
                            if (MisaRiaFileUtil.isFileExists(getPathToAnotherHealthCheckFileOnThisStorage())) {
                                continue;
                            }

                            misaRiaLogger.log(34, LogMode.INFO, "another process unlock this storage - so starts this control storage process");
                            try {
                                // The request file is removed before taking over. A leftover file
                                // would make the next node that adopts this queue release it on
                                // its very first refresh. A deletion failure is only logged.
                                MisaRiaFileUtil.deleteIfExistsFileOrEmptyDirectory(backHealthCheckFile);
                            } catch (MisaRiaFileUtilException e) {
                                misaRiaLogger.log(35, LogMode.ERROR, "an error occurred during deleting file:" + backHealthCheckFile + " caused by:", e);
                            }
                            // The waiting executor is released here, since this wait is over and
                            // stop() must find nothing left to shut down for it.
                            shutdownWaitForTakeStorageControlExecutorService();

                            // start proper input process
                            stopCurrentInnerDiskQueueInputStorages();
                            // The save-only storages were stopped on the line above, before these
                            // full storages overwrite the same array slots. Otherwise the
                            // references to the old storages would be lost while they still run.
                            // Both loops start afterwards, as in start().
                            startProperInnerDiskQueueInputStorages();
                            startThisHealthCheckLoop();
                            startAnotherHealthCheckLoop();
                            break;
                        } catch (MisaRiaFileUtilException e) {
                            misaRiaLogger.log(36, LogMode.ERROR, "an unexpected error occurred during waiting to take control of own storage caused by:", e);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during waiting for handling control of this queue storage caused by:", e);
        }

    }

    /**
     * Each pass first checks for the adoption marker and otherwise rewrites this node's
     * health_check.queue with a fresh token. This keeps the file's last-modified time recent for
     * other nodes' watchers. For example, with a 5000 period and a
     * takeControlOfAnotherQueueInMillis of 30000, about six missed writes in a row let a peer
     * adopt the queue.
     */
    private void startThisHealthCheckLoop() {
        healthCheckMustRunning = true;
        healthCheckExecutorService = Executors.newSingleThreadExecutor();
        try {
            healthCheckExecutorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (healthCheckMustRunning) {
                        try {
                            // The marker appears only after a peer judged this node's health file
                            // stale and won tryTakeControlOfThisResource. This node then stops its
                            // loops and full storages and goes back to
                            // waitAndStartInnerDiskQueueInputStorage, which files the back
                            // request.
                            if (MisaRiaFileUtil.isFileExists(getPathToAnotherHealthCheckFileOnThisStorage())) {
                                misaRiaLogger.log(4, LogMode.INFO, "another disk manager take control on this storage go to waitAndStartInnerDiskQueueInputStorage()");
                                // Clearing the running flag ends this loop. The peer watcher and
                                // refresher loops test the same flag, so they end as well. The
                                // starter loop has its own flag, cleared next.
                                shutdownHealthCheckExecutorService();
                                shutdownAnotherHealthCheckExecutorService();
                                stopCurrentInnerDiskQueueInputStorages();
                                waitAndStartInnerDiskQueueInputStorage();
                                return null;
                            }
                            // A failed write is logged and the loop continues. Each missed write
                            // lets the file age toward the peers' takeover threshold.
                            saveThisHealthCheckTokenToHealthCheckFile(generateHealthCheckToken());
                        } catch (Exception e) {
                            misaRiaLogger.log(42, LogMode.ERROR, "an error occurred during health check caused by:", e);
                        }
                        waitThreadWrapperForHealthCheck.waitThread();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            misaRiaLogger.log(43, LogMode.ERROR, "an error occurred during starting health check caused by:", e);
        }
    }

    /**
     * Scanner loop: every pass lists all server directories under rootPath and submits one watcher
     * per newly seen peer directory for this queue name. Every call creates a fresh fixed pool of
     * 32 threads. All watchers and refreshers run on that pool, so at most 32 of them run at once
     * and further submissions queue.
     */
    private void startAnotherHealthCheckLoop() {

        anotherHealthCheckMustRunning = true;
        anotherHealthCheckStarterExecutorService = Executors.newSingleThreadExecutor();
        anotherHealthCheckProperNodeExecutorService = Executors.newFixedThreadPool(32);
        // queueName is copied into a final local so the anonymous Callable can use it.
        final String _queueName = queueName;
        anotherHealthCheckStarterExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                while (anotherHealthCheckMustRunning) {

                    try {
                        // Each subdirectory of the root is one server. Only the directory matching
                        // mainServerName exactly is skipped. For example, on node A with root/A/q
                        // and root/B/q present, only root/B/q is watched.
                        File[] nodeNameDirectories = MisaRiaFileUtil.getOnlySubdirectoriesFromDirectoryAsFileArray(rootPath);
                        if (nodeNameDirectories != null && nodeNameDirectories.length > 0) {
                            for (File nodeNameDirectory : nodeNameDirectories) {
                                if (!nodeNameDirectory.getName().equals(mainServerName)) { // get queues only for another nodes
                                    // Servers without a subdirectory for this queue name yield
                                    // null and are skipped.
                                    File queueNameFile = MisaRiaFileUtil.getProperSubdirectoryFromDirectory(nodeNameDirectory, _queueName);

                                    // The canonical path is the key, so one directory reached
                                    // through different spellings is watched once. The watcher and
                                    // refresher remove the same string when they end, which lets a
                                    // later pass resubmit the directory.
                                    if (queueNameFile != null && !alreadyCheckedQueuesOnDifferentNodesSet.contains(queueNameFile.getCanonicalPath())) {
                                        alreadyCheckedQueuesOnDifferentNodesSet.add(queueNameFile.getCanonicalPath());
                                        String anotherMainServerName = nodeNameDirectory.getName();
                                        startCheckingAnotherNodeProperQueue(anotherMainServerName, queueNameFile);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        misaRiaLogger.log(5, LogMode.ERROR, "an error occurred during another health check caused by:", e);
                    }
                    waitThreadWrapperForAnotherHealthCheck.waitThread();
                }
                return null;
            }
        });
    }

    /**
     * Watcher for one peer queue directory: it polls the peer's health_check.queue and tries to
     * adopt the queue once the file is older than takeControlOfAnotherQueueInMillis. The loop
     * tests healthCheckMustRunning, the flag of this node's own refresher, so it also ends when
     * this node loses its own queue or stops.
     */
    private void startCheckingAnotherNodeProperQueue(final String anotherMainServerName, final File anotherNodeQueuePath) {
        try {
            final String path = anotherNodeQueuePath.getCanonicalPath();
            anotherHealthCheckProperNodeExecutorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // create a thread waiter for this procedure
                    MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this,
                            howOftenCheckAnotherHealthCheckFileInMillis,
                            new MisaRiaThreadActivityLogger() {
                                @Override
                                public void logError(String s, Throwable throwable) {
                                    misaRiaLogger.log(6, LogMode.ERROR, "an error occurred during waiting caused by:", throwable);
                                }
                            });

                    misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);
                    try {
                        while (healthCheckMustRunning) {
                            try {
                                // A vanished directory is removed from the checked set so the
                                // scanner can submit a new watcher if it reappears, and this
                                // watcher ends.
                                if (!MisaRiaFileUtil.isDirectoryExists(path)) {
                                    misaRiaLogger.log(62, LogMode.WARN, "controlled by:" + mainServerName + " queue:" + queueName + " another path:" +
                                            path + " disappeared, loop control for this path will be closed");
                                    alreadyCheckedQueuesOnDifferentNodesSet.remove(path);
                                    return null;
                                }
                                // A peer queue without any health check file is never adopted
                                // here. Only an existing file whose age reaches the threshold
                                // triggers a takeover attempt.
                                if (MisaRiaFileUtil.isFileExists(path + HEALTH_CHECK_FILE)) {
                                    File healthCheckFile = MisaRiaFileUtil.getFileFromPath(path + HEALTH_CHECK_FILE);
                                    long lastModified = healthCheckFile.lastModified();
                                    // Age is measured from the file's last-modified time. With a
                                    // threshold of 30000, a file written 40000 ms ago triggers an
                                    // attempt, while one written 20000 ms ago does not. On success
                                    // the watcher hands over to startAnotherHealthCheck and ends
                                    // without clearing the checked set, so no second watcher
                                    // starts for this path while it is adopted.
                                    if (System.currentTimeMillis() - lastModified >= takeControlOfAnotherQueueInMillis) {
                                        // try to take control
                                        if (tryTakeControlOfThisResource(path)) {
                                            // we done, control was taken successfully
                                            startAnotherHealthCheck(anotherMainServerName, path);
                                            // we done for this moment the thread will be closed (by some time it will be opened again if necessary)
                                            return null;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                misaRiaLogger.log(63, LogMode.ERROR, "an error occurred during health checking another node queue:" + path + " caused by:", e);
                            }
                            // After a failed attempt or an error, the watcher pauses and checks
                            // again on the next pass.
                            misaRiaThreadWaiter.waitThread();
                        }
                    } finally {
                        // The per-call waiter is unregistered on every exit path, including the
                        // early returns inside the loop.
                        misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            misaRiaLogger.log(64, LogMode.ERROR, "can not start another node queue health caused by:", e);
        }
    }

    /**
     * Claims a stale peer queue through the adoption marker in the peer directory. The method
     * checks for the marker, waits a random 1000 to 5000 via waitThisThread, and checks again. It
     * then reads the marker through a lock channel, writes its own token only if the marker is
     * empty, and confirms that token by reading it back. It returns true only after the peer's
     * stale health check file is deleted. Every failure or sign of another claimant returns false.
     */
    private boolean tryTakeControlOfThisResource(String path) {
        MisaRiaLockChannel misaRiaLockChannel = null;
        try {
            if (MisaRiaFileUtil.isFileExists(path + ANOTHER_HEALTH_CHECK_FILE)) {
                // someone took control on this resource
                return false;
            }
            // wait some time (to avoid conflicts with other numas that try to take control)
            misaRiaThreadWaiterManager.waitThisThread(MisaRiaSecurityUtil.getRandomIntFromRange(1000, 5000));

            // The random wait sits between the two marker checks, so nodes that noticed the same
            // stale file at the same moment tend to reach this point at different times.
            String pathToAnotherHealthChecking = path + ANOTHER_HEALTH_CHECK_FILE;

            if (MisaRiaFileUtil.isFileExists(pathToAnotherHealthChecking)) {
                // someone other numa took control on this resource earlier
                return false;
            }

            // The marker is opened through MisaRiaFileUtil's lock channel, and its existing
            // content is read before anything is written.
            misaRiaLockChannel = MisaRiaFileUtil.getLockFileStructure(pathToAnotherHealthChecking);
            String currentToken = MisaRiaFileUtil.readStringContentFromOpenFileChannel(misaRiaLockChannel);

            // Non-empty content means another node has already written its token into the marker,
            // so this node backs off.
            if (currentToken != null && currentToken.length() > 0) {
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(7, LogMode.DEBUG, "someone else took control earlier on this resource:" + path);
                }

                // someone other numa took control on this resource earlier
                return false;
            }

            // This token uses ":" as separator, unlike the "{$}" health check tokens. The channel
            // is reset so the read starts from the beginning. A read-back that differs from the
            // written token means another writer replaced the content in between.
            String token = uniqueString + ":" + System.nanoTime();
            MisaRiaFileUtil.writeStringToOpenFileChannel(token, misaRiaLockChannel);
            MisaRiaFileUtil.resetRandomAccessFile(misaRiaLockChannel);
            String returnToken = MisaRiaFileUtil.readStringContentFromOpenFileChannel(misaRiaLockChannel);
            if (!returnToken.equals(token)) {
                // some other process took control on this resources earlier
                return false;
            }

            // remove health check file
            MisaRiaFileUtil.deleteIfExistsFileOrEmptyDirectory(path + HEALTH_CHECK_FILE);

            // Reaching this point means the marker holds this node's token and the stale health
            // check file is gone. The new refresher recreates that file with this node's tokens.
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(72, LogMode.DEBUG, "take control on this resource:" + path);
            }

        } catch (Exception e) {
            // Any exception, including a failed deletion of the peer health file, ends the attempt
            // with false, and the watcher retries later.
            misaRiaLogger.log(73, LogMode.ERROR, "an error occurred during taking control for resource:" + path + " caused by:", e);
            return false;
        } finally {
            try {
                // The channel is closed on success and failure alike, so the marker keeps the
                // token but holds no lock afterwards.
                MisaRiaFileUtil.closeMisaRiaLockChannel(misaRiaLockChannel);
            } catch (MisaRiaFileUtilException e) {
                misaRiaLogger.log(74, LogMode.ERROR, "an error occurred during closing channel lock caused by:", e);
            }
        }
        return true;
    }

    /**
     * Adopts a peer queue: starts one full inner storage per index subdirectory of the peer
     * directory, stores them under the path, and submits a refresher. The refresher keeps the
     * peer's health file fresh until the peer asks for its queue back. If the path is already in
     * the map, the method returns at once, so one path never gets two sets of storages or two
     * refreshers.
     */
    private void startAnotherHealthCheck(String anotherMainServerName, String path) throws Exception {
        if (additionalMisaRiaInnerDiskQueueInputStorageMap.get(path) != null) {
            return;
        }

        /*
        Another queue directory structure (queue storage level) looks like that:
        for example:

        <storage root>/distributed_storage
                                  /<main server name of node 1>(mainServerName)
                                                 /mega_mega_queue
                                                    /0
                                                    /1
                                                 /super_mega_queue
                                                 /default_queue
                                                 ...
                                  /<main server name of node 2>
                                                 /mega_mega_queue
                                                 /super_mega_queue
                                                 /default_queue
                                                 ...
     */

        // get all subdirectories from path to queue name
        File[] indexesAsDirectories = MisaRiaFileUtil.getOnlySubdirectoriesFromDirectoryAsFileArray(path);

        // start inner queue storages
        if (indexesAsDirectories != null && indexesAsDirectories.length > 0) {
            // Storages are collected in a list and then copied into an array, the value type of
            // the map.
            List<MisaRiaInnerDiskQueueInputStorage> innerDiskStorages = new LinkedList<>();
            // Same form as the peer's own queueTaskIdPrefix, for example "B{$}default_queue" for a
            // peer server named B.
            String anotherMainServerQueueTaskIdPrefix = anotherMainServerName + "{$}" + queueName;
            // Every subdirectory becomes one inner storage, numbered by its position in the
            // listing rather than by its directory name, and all of them get the peer queue
            // directory as base path.
            for (int i = 0; i < indexesAsDirectories.length; i++) {
                MisaRiaInnerDiskQueueInputStorage misaRiaInnerDiskQueueInputStorage =
                        new MisaRiaInnerDiskQueueInputStorage(i,
                                maxTasksAmountInSingleDirectory,
                                howOftenCheckingSubdirectoryInMillis,
                                maxTimeToHoldNonUseDirectoriesInMilliseconds,
                                path,
                                anotherMainServerQueueTaskIdPrefix);
                misaRiaInnerDiskQueueInputStorage.start();
                innerDiskStorages.add(misaRiaInnerDiskQueueInputStorage);
            }
            MisaRiaInnerDiskQueueInputStorage[] misaRiaInnerDiskQueueInputStorages =
                    innerDiskStorages.toArray(new MisaRiaInnerDiskQueueInputStorage[innerDiskStorages.size()]);
            // Adopted storages live only in this map. getAndReservedCurrentInputTasks and
            // getQueueTaskStatusesMap read only the own array, so these storages are reached here
            // only to be stopped.
            additionalMisaRiaInnerDiskQueueInputStorageMap.put(path, misaRiaInnerDiskQueueInputStorages);
        }

        // The refresher is submitted even when no index subdirectories were found, so the peer's
        // health file and marker are still maintained for an empty queue.
        anotherHealthCheckProperNodeExecutorService.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                // create a thread waiter for this procedure
                MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this,
                        howOftenCheckAnotherHealthCheckFileInMillis,
                        new MisaRiaThreadActivityLogger() {
                            @Override
                            public void logError(String s, Throwable throwable) {
                                misaRiaLogger.log(8, LogMode.ERROR, "an error occurred during waiting caused by:", throwable);
                            }
                        });

                misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);
                try {
                    // Like the watcher, the refresher runs only while this node's own health flag
                    // is set.
                    while (healthCheckMustRunning) {
                        try {
                            // Rewriting the peer's health_check.queue with this node's token keeps
                            // its age below the threshold, so watchers on other nodes do not try
                            // to adopt the same queue again.
                            saveAnotherHealthCheckTokenToHealthCheckFile(path + HEALTH_CHECK_FILE,
                                    generateHealthCheckToken());
                            // The returning owner creates this request file while it waits. The
                            // refresher stops the adopted storages and deletes the marker, which
                            // ends the owner's waiting loop, and removes the path from the checked
                            // set so the scanner can watch the queue again.
                            if (MisaRiaFileUtil.isFileExists(path + REQUEST_FOR_BACK_HEALTH_CHECK_FILE)) {
                                stopAdditionalMisaRiaInnerDiskQueueInputStorages(path);
                                MisaRiaFileUtil.deleteIfExistsFileOrEmptyDirectory(path + ANOTHER_HEALTH_CHECK_FILE);
                                alreadyCheckedQueuesOnDifferentNodesSet.remove(path);
                                return null;
                            }
                        } catch (Exception e) {
                            misaRiaLogger.log(82, LogMode.ERROR, "an error occurred during health checking another node queue:" + path + " caused by:", e);
                        }
                        misaRiaThreadWaiter.waitThread();
                    }
                } finally {
                    misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
                }

                return null;
            }

        });

    }

    /**
     * True only when the logger is in DEBUG mode. Callers use it to take timestamps and log
     * timings only in that mode.
     */
    private boolean isDebugState() {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            return true;
        }
        return false;
    }

    /**
     * Calculate disk storage parameters, checks all parameters in
     * configuration.
     */
    private void computeDiskStorageParameters() {
        // Missing or non-positive values fall back to defaults: for example, a
        // maxTasksAmountInSingleDirectory of 0 or null becomes 1000, and the subdirectory check
        // period likewise becomes 1000.
        try {
            if (misaRiaDiskQueueStorageConfiguration.getMaxTasksAmountInSingleDirectory() != null
                    && misaRiaDiskQueueStorageConfiguration.getMaxTasksAmountInSingleDirectory() > 0) {
                this.maxTasksAmountInSingleDirectory = misaRiaDiskQueueStorageConfiguration.getMaxTasksAmountInSingleDirectory();
            } else {
                this.maxTasksAmountInSingleDirectory = 1000;
            }

            if (misaRiaDiskQueueStorageConfiguration.getHowOftenCheckingSubdirectoryInMillis() != null
                    && misaRiaDiskQueueStorageConfiguration.getHowOftenCheckingSubdirectoryInMillis() > 0) {
                this.howOftenCheckingSubdirectoryInMillis = misaRiaDiskQueueStorageConfiguration.getHowOftenCheckingSubdirectoryInMillis();
            } else {
                this.howOftenCheckingSubdirectoryInMillis = 1000;
            }

            // At least two inner queues are always used: an amount of 1 or 0 becomes 2. The array
            // is sized after this adjustment, so every loop bounded by innerQueuesAmount matches
            // the array length.
            if (innerQueuesAmount <= 1) {
                innerQueuesAmount = 2;
            }
            misaRiaInnerDiskQueueInputStorages = new MisaRiaInnerDiskQueueInputStorage[innerQueuesAmount];

            // mainServerName is already resolved by start() at this point, so the prefix never
            // contains a null name.
            this.queueTaskIdPrefix = this.mainServerName + "{$}" + queueName;
            // The remaining timings are copied as configured, with no defaults or range checks,
            // and they feed the waiters, the timeout and the staleness threshold.
            this.howLongWaitToTakeControlOfOwnStorage = misaRiaDiskQueueStorageConfiguration.getHowLongWaitToTakeControlOfOwnStorage();
            this.takeControlOfAnotherQueueInMillis = misaRiaDiskQueueStorageConfiguration.getTakeControlOfAnotherQueueInMillis();
            this.howOftenGenerateHealthCheckFileInMillis = misaRiaDiskQueueStorageConfiguration.getHowOftenGenerateHealthCheckFileInMillis();
            this.howOftenCheckAnotherHealthCheckFileInMillis = misaRiaDiskQueueStorageConfiguration.getHowOftenCheckAnotherHealthCheckFileInMillis();
            this.maxTimeToHoldNonUseDirectoriesInMilliseconds = misaRiaDiskQueueStorageConfiguration.getMaxTimeToHoldNonUseDirectoriesInMilliseconds();

        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during computing inner disk storage parameters caused by:", e);
        }
    }

    /**
     * Computing the final root path for queue storage.
     */
    private void computeRootQueuePath() {
        // Chooses the storage root and creates this node's queue directory below it. Without a
        // configured absolute root, the main server storage directory for this microservice is
        // used.
        try {
            String finalPath = null;
            if (misaRiaDiskQueueStorageConfiguration.getAbsoluteRootPath() == null || misaRiaDiskQueueStorageConfiguration.getAbsoluteRootPath().equals("")) {
                File mainServerStoragePath = MisaRiaFileUtil.getMainServerStorageDirectoryFromMicroserviceDirectory(microserviceName);

                /*
                Construct path:

                <storage root>/distributed_storage <- this full root path
                 */

                finalPath = mainServerStoragePath.getCanonicalPath();
            } else {
                finalPath = misaRiaDiskQueueStorageConfiguration.getAbsoluteRootPath();
                // A configured root must already exist; this method does not create it, only the
                // directories below it.
                if (!MisaRiaFileUtil.isDirectoryExists(finalPath)) {
                    throw new IllegalStateException("if absolute root path is given than must exists before starts main server");
                }
                // Trailing separators are rejected because SYSTEM_FILE_SEP is appended directly.
                // For example, "/data/queues" yields "/data/queues/<server>/<queue>", whereas
                // "/data/queues/" would produce a doubled separator.
                if (finalPath.endsWith("\\") || finalPath.endsWith("/")) {
                    throw new IllegalArgumentException("given path must be given without slashes or backslashes");
                }
            }

            this.rootPath = finalPath;

            /*
                        The root directory structure (queue storage level) looks like that:
                        for example:

                        <storage root>/distributed_storage <-- we have already this directory (full root path)
                                                  /<main server name of node 1>(mainServerName)
                                                                /mega_mega_queue <-- this given queue without numbers (direct name of queue)
                                                                                /0
                                                                                /1
                                                                /super_mega_queue
                                                                /default_queue
                                                                ...
                                                  /<main server name of node 2>
                                                                /mega_mega_queue
                                                                /super_mega_queue
                                                                /default_queue
                                                                ...
                         */

            // construct root path with main server and queue name
            this.rootPathWithMainServerAndQueueName = finalPath +
                    MisaRiaConstants.SYSTEM_FILE_SEP + mainServerName +
                    MisaRiaConstants.SYSTEM_FILE_SEP + queueName;

            // The directory is created up front so the health check and request files can be
            // written into it before any inner storage starts.
            MisaRiaFileUtil.createDirectoryIfNeeded(rootPathWithMainServerAndQueueName);

        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during computing root queue path caused by:", e);
        }
    }

    /**
     * Init all inner disk queue input storage (only save file with
     * numbers-tasks)
     */
    private void startInnerDiskQueueInputStoragesOnlySave() {
        // Fills every slot with a save-only storage and starts it, then makes slot 0 current. Any
        // failure aborts with IllegalStateException; storages already started in earlier slots
        // stay in the array.
        try {
            for (int i = 0; i < innerQueuesAmount; i++) {
                misaRiaInnerDiskQueueInputStorages[i] = new MisaRiaInnerDiskQueueInputStorageOnlySave(i,
                        maxTasksAmountInSingleDirectory,
                        howOftenCheckingSubdirectoryInMillis,
                        maxTimeToHoldNonUseDirectoriesInMilliseconds,
                        rootPathWithMainServerAndQueueName,
                        queueTaskIdPrefix);
                misaRiaInnerDiskQueueInputStorages[i].start();
            }
            currentMisaRiaInnerDiskQueueInputStorage = misaRiaInnerDiskQueueInputStorages[0];
        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during starting inner disk queue input storage (only with save) caused by:", e);
        }
    }


    /**
     * Init all inner disk queue input storage (full functional mode)
     */
    private void startProperInnerDiskQueueInputStorages() {
        try {
            // Same shape as the save-only start, but with full inner storages. Callers must first
            // stop whatever occupies the slots, because each slot is overwritten.
            for (int i = 0; i < innerQueuesAmount; i++) {
                misaRiaInnerDiskQueueInputStorages[i] = new MisaRiaInnerDiskQueueInputStorage(i,
                        maxTasksAmountInSingleDirectory,
                        howOftenCheckingSubdirectoryInMillis,
                        maxTimeToHoldNonUseDirectoriesInMilliseconds,
                        rootPathWithMainServerAndQueueName,
                        queueTaskIdPrefix);
                misaRiaInnerDiskQueueInputStorages[i].start();
            }
            currentMisaRiaInnerDiskQueueInputStorage = misaRiaInnerDiskQueueInputStorages[0];
        } catch (Exception e) {
            throw new IllegalStateException("an unexpected error occurred during starting inner disk queue input storage caused by:", e);
        }
    }

    /**
     * Stop health check executor service.
     */
    private void shutdownHealthCheckExecutorService() {
        // The flag is cleared before shutdownNow. This node's refresher, watchers and refreshers
        // of adopted queues all test it, so they end at their next check.
        healthCheckMustRunning = false;
        if (healthCheckExecutorService != null && !healthCheckExecutorService.isShutdown()) {
            healthCheckExecutorService.shutdownNow();
        }
        healthCheckExecutorService = null;
    }

    /**
     * Stop another health check executor services.
     */
    private void shutdownAnotherHealthCheckExecutorService() {
        // This flag stops only the scanner; watchers and refreshers on the peer pool test
        // healthCheckMustRunning. Both executors are shut down and set to null, and the next
        // startAnotherHealthCheckLoop creates new ones.
        anotherHealthCheckMustRunning = false;
        if (anotherHealthCheckStarterExecutorService != null && !anotherHealthCheckStarterExecutorService.isShutdown()) {
            anotherHealthCheckStarterExecutorService.shutdownNow();
        }
        anotherHealthCheckStarterExecutorService = null;
        if (anotherHealthCheckProperNodeExecutorService != null && !anotherHealthCheckProperNodeExecutorService.isShutdown()) {
            anotherHealthCheckProperNodeExecutorService.shutdownNow();
        }
        anotherHealthCheckProperNodeExecutorService = null;
    }

    /**
     * Stop and close waiting to take control of own storage
     */
    private void shutdownWaitForTakeStorageControlExecutorService() {
        if (waitForTakeStorageControlExecutorService != null && !waitForTakeStorageControlExecutorService.isShutdown()) {
            waitForTakeStorageControlExecutorService.shutdownNow();
        }
        waitForTakeStorageControlExecutorService = null;
    }

    /**
     * Stop all current inner storages
     */
    private void stopCurrentInnerDiskQueueInputStorages() {
        // Each slot is stopped independently. A failure is logged, and the remaining slots are
        // still stopped.
        for (int i = 0; i < innerQueuesAmount; i++) {
            try {
                misaRiaInnerDiskQueueInputStorages[i].stop();
            } catch (MisaRiaQueueAbstractStorageException e) {
                misaRiaLogger.log(15, LogMode.ERROR, "an error occurred during stopping inner disk queue input storage:" + i + " caused by:", e);
            }
        }
    }

    /**
     * Stop all additional inner storages and clear their map
     */
    private void stopAllAdditionalMisaRiaInnerDiskQueueInputStorages() {
        // Stops every storage of every adopted queue, logging individual failures, then clears the
        // map so no path is treated as adopted afterwards.
        final Set<Map.Entry<String, MisaRiaInnerDiskQueueInputStorage[]>> additionalStoragesEntrySet = additionalMisaRiaInnerDiskQueueInputStorageMap.entrySet();
        for (final Map.Entry<String, MisaRiaInnerDiskQueueInputStorage[]> entry : additionalStoragesEntrySet) {
            MisaRiaInnerDiskQueueInputStorage[] misaRiaInnerDiskQueueInputStorages = entry.getValue();
            if (misaRiaInnerDiskQueueInputStorages != null) {
                for (final MisaRiaInnerDiskQueueInputStorage misaRiaInnerDiskQueueInputStorage : misaRiaInnerDiskQueueInputStorages) {
                    try {
                        misaRiaInnerDiskQueueInputStorage.stop();
                    } catch (MisaRiaQueueAbstractStorageException e) {
                        misaRiaLogger.log(16, LogMode.ERROR, "an error occurred during stopping inner disk queue input storage:" + misaRiaInnerDiskQueueInputStorage + " caused by:", e);
                    }
                }
            }
        }
        additionalMisaRiaInnerDiskQueueInputStorageMap.clear();
    }

    /**
     * Stop additional inner storages for the given path to another main server
     */
    private void stopAdditionalMisaRiaInnerDiskQueueInputStorages(String pathToAnotherMainServer) {
        // An unknown path just leads to an empty remove; the storages are stopped before the entry
        // is dropped.
        MisaRiaInnerDiskQueueInputStorage[] misaRiaInnerDiskQueueInputStorages =
                additionalMisaRiaInnerDiskQueueInputStorageMap.get(pathToAnotherMainServer);
        if (misaRiaInnerDiskQueueInputStorages != null) {
            for (MisaRiaInnerDiskQueueInputStorage misaRiaInnerDiskQueueInputStorage : misaRiaInnerDiskQueueInputStorages) {
                try {
                    misaRiaInnerDiskQueueInputStorage.stop();
                } catch (MisaRiaQueueAbstractStorageException e) {
                    misaRiaLogger.log(17, LogMode.ERROR, "an error occurred during stopping inner disk queue input storage:" + misaRiaInnerDiskQueueInputStorage + " caused by:", e);
                }
            }
        }
        additionalMisaRiaInnerDiskQueueInputStorageMap.remove(pathToAnotherMainServer);
    }

    /**
     * Gets the path to health check file.
     *
     * @return The path to health check file.
     */
    private String getPathToHealthCheckFile() {
        // Resolves to this node's queue directory plus "health_check.queue", the file that other
        // nodes' watchers age-check.
        return rootPathWithMainServerAndQueueName + HEALTH_CHECK_FILE;
    }

    /**
     * Gets the path to another health check file.
     *
     * @return The path to another health check file.
     */
    private String getPathToAnotherHealthCheckFileOnThisStorage() {
        return rootPathWithMainServerAndQueueName + ANOTHER_HEALTH_CHECK_FILE;
    }

    /**
     * Gets the path to request for back health check file.
     *
     * @return The path to request for back health check file.
     */
    private String getPathToRequestForBackHealthCheckFile() {
        return rootPathWithMainServerAndQueueName + REQUEST_FOR_BACK_HEALTH_CHECK_FILE;
    }

    /**
     * Save the given token to health check file.
     *
     * @throws MisaRiaFileUtilException If any problem with utils occurred.
     */
    private void saveThisHealthCheckTokenToHealthCheckFile(String token) throws MisaRiaFileUtilException {
        // The whole content of this node's health file is replaced by the token on every call.
        File healthCheckFile = new File(getPathToHealthCheckFile());
        MisaRiaFileUtil.writeStringToFileByNIO(token, healthCheckFile);
    }

    /**
     * Save the given token to selected health check file.
     *
     * @throws MisaRiaFileUtilException If any problem with utils occurred.
     */
    private void saveAnotherHealthCheckTokenToHealthCheckFile(String pathToFile, String token) throws MisaRiaFileUtilException {
        // Writes the token to an arbitrary path, here used for a peer's health file; the written
        // content matters less than the refreshed modification time.
        File healthCheckFile = new File(pathToFile);
        MisaRiaFileUtil.writeStringToFileByNIO(token, healthCheckFile);
    }

    /**
     * Gets the health check token from health check file.
     *
     * @throws MisaRiaFileUtilException If any problem with utils occurred.
     */
    private String getHealthCheckTokenFromHealthCheckFile() throws MisaRiaFileUtilException {
        // Used only by the startup race to compare the token just written.
        File healthCheckFile = new File(getPathToHealthCheckFile());
        return MisaRiaFileUtil.readStringContentFromFileByNIO(healthCheckFile);
    }

    /**
     * Generate health check token.
     */
    private String generateHealthCheckToken() {
        // Token format is uniqueString + "{$}" + nanoTime, for example "<unique>{$}123456789".
        // Successive calls differ through nanoTime, and the JVM part separates processes.
        return uniqueString + "{$}"
                + String.valueOf(System.nanoTime());
    }

    /**
     * Stops the own and adopted storages first, then all loops and executors, and finally
     * unregisters the three shared waiters created in start().
     */
    @Override
    public void stop() {
        stopCurrentInnerDiskQueueInputStorages();
        stopAllAdditionalMisaRiaInnerDiskQueueInputStorages();
        shutdownHealthCheckExecutorService();
        shutdownWaitForTakeStorageControlExecutorService();
        shutdownAnotherHealthCheckExecutorService();

        misaRiaThreadWaiterManager.unregisterThread(waitThreadWrapperForHealthCheck);
        misaRiaThreadWaiterManager.unregisterThread(waitThreadWrapperForAnotherHealthCheck);
        misaRiaThreadWaiterManager.unregisterThread(waitThreadWrapperForWaitAndStart);
    }

    /**
     * Only the binary status file counts; a status_as_string.queue file alone does not make a
     * status exist.
     */
    @Override
    public boolean isTaskStatusExists(String taskId) throws MisaRiaQueueAbstractStorageException {
        try {
            String pathToStatus = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId)
                    + STATUS_QUEUE_FILE;
            if (!MisaRiaFileUtil.isFileExists(pathToStatus)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageException("can not check if status exists for task id:" + taskId + " caused by:", e);
        }
    }

    @Override
    public MisaRiaQueueTaskInput saveTaskInputDetails(MisaRiaQueueTaskType misaRiaQueueTaskType,
                                                     String microserviceName, String serviceName, String methodName, byte[][] input,
                                                     MisaRiaInputParameter sourceMisaRiaInputParameter) throws MisaRiaQueueAbstractStorageException {
        // Delegates to whichever inner storage is current at the time of the call. Since
        // getAndReservedCurrentInputTasks moves that pointer after every read, saved inputs spread
        // over the slots as reads happen.
        return currentMisaRiaInnerDiskQueueInputStorage.saveTaskInputDetails(misaRiaQueueTaskType,
                microserviceName, serviceName, methodName, input, sourceMisaRiaInputParameter);
    }

    @Override
    public void saveTaskStatus(String taskId, MisaRiaQueueTaskStatus misaRiaQueueTaskStatus) throws MisaRiaQueueAbstractStorageException {
        // The status is serialized before any file is touched, so a serialization failure writes
        // nothing. A missing task directory makes the call a silent no-op. The readable string
        // file is written before the binary one, so a failure writing the string leaves the binary
        // file, which readers check, unchanged.
        try {
            byte[] inAsBytes = misaRiaSerializer.serialize(misaRiaQueueTaskStatus);
            String pathToWrite = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId);
            if (MisaRiaFileUtil.isDirectoryExists(pathToWrite)) { // otherwise it may be already deleted by user so we have nothing to do in this level

                String pathToWriteStatusAsString = pathToWrite + STATUS_AS_STRING_QUEUE_FILE;
                File pathToWriteAsFile = new File(pathToWriteStatusAsString);
                long operationStart = 0;
                try {
                    if (isDebugState()) {
                        operationStart = System.currentTimeMillis();
                    }
                    MisaRiaFileUtil.writeStringToFileByNIO(misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType().toString(), pathToWriteAsFile);
                    if (isDebugState()) {
                        MisaRiaQueueUtil.logTimeOperationOnDebugMode(21, "writing status as string to file:" + pathToWriteAsFile + ", status:" + misaRiaQueueTaskStatus.toString(), operationStart, misaRiaLogger);
                    }
                } catch (MisaRiaFileUtilException e) {
                    throw new MisaRiaQueueAbstractStorageException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToWriteStatusAsString, e), e);
                }
                String pathToWriteStatus = pathToWrite + STATUS_QUEUE_FILE;
                pathToWriteAsFile = new File(pathToWriteStatus);
                try {
                    if (isDebugState()) {
                        operationStart = System.currentTimeMillis();
                    }
                    MisaRiaFileUtil.writeBytesToFileByNIO(inAsBytes, pathToWriteAsFile);
                    if (isDebugState()) {
                        MisaRiaQueueUtil.logTimeOperationOnDebugMode(212, "writing status as binary to file:" + pathToWriteAsFile + ", status:" + misaRiaQueueTaskStatus, operationStart, misaRiaLogger);
                    }
                } catch (MisaRiaFileUtilException e) {
                    throw new MisaRiaQueueAbstractStorageException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToWriteStatus, e), e);
                }
            }
        } catch (MisaRiaQueueAbstractStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageException("an unexpected error occurred during writing status caused by:", e);
        }
    }

    @Override
    public void markAsExecutingTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException {

    }

    @Override
    public MisaRiaQueueTaskInput getMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException {
        return null;
    }

    @Override
    public void removeMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException {

    }

    @Override
    public void backTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException {
        // in this implementation for this method we have only remove a lock file
        try {
            // In this implementation returning a task only deletes its lock.queue file; a missing
            // lock file is reported as an error rather than ignored.
            String lockFilePath = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId)
                    + LOCK_QUEUE_FILE;

            if (!MisaRiaFileUtil.isFileExists(lockFilePath)) {
                throw new MisaRiaQueueAbstractStorageException("can not find lock task by id:" + taskId + " because path:" + lockFilePath + " not exists");
            }

            try {
                MisaRiaFileUtil.deleteIfExistsFileOrEmptyDirectory(lockFilePath);
            } catch (MisaRiaFileUtilException e) {
                throw new MisaRiaQueueAbstractStorageException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(lockFilePath, e), e);
            }

        } catch (MisaRiaQueueAbstractStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageException("an unexpected error occurred removing lock for:" + taskId + " caused by:", e);
        }
    }

    @Override
    public MisaRiaQueueTaskStatus getQueueStatus(String taskId) throws MisaRiaQueueAbstractStorageTaskStatusNotFoundException {
        try {
            // A missing binary status file raises the not-found exception, which the message
            // presents as a possibly temporary state the client may retry.
            String pathToStatus = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId)
                    + STATUS_QUEUE_FILE;

            if (!MisaRiaFileUtil.isFileExists(pathToStatus)) {
                throw new MisaRiaQueueAbstractStorageTaskStatusNotFoundException("can not find status for task id:" + taskId +
                        " because path:" + pathToStatus + " not exists" +
                        " - it may be normal situation when OS did not manage to save the status file yet - " +
                        "client will probably ask for the status again - do not worry");
            }

            // Starts empty so the variable is definitely assigned; a failed read throws before it
            // is used.
            byte[] misaRiaQueueTaskStatusAsBytes = new byte[]{};
            try {
                long operationStart = 0;
                if (isDebugState()) {
                    operationStart = System.currentTimeMillis();
                }
                misaRiaQueueTaskStatusAsBytes = MisaRiaFileUtil.readAllBytesFromFileByNIO(new File(pathToStatus));
                if (isDebugState()) {
                    MisaRiaQueueUtil.logTimeOperationOnDebugMode(26, "reading binary task status:" + pathToStatus, operationStart, misaRiaLogger);
                }
            } catch (MisaRiaFileUtilException e) {
                throw new MisaRiaQueueAbstractStorageTaskStatusNotFoundException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToStatus, e), e);
            }

            // The serializer output is cast to MisaRiaQueueTaskStatus. Content of another type
            // fails the cast and ends in the generic not-found wrapper below.
            MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = (MisaRiaQueueTaskStatus) misaRiaSerializer.deserialize(misaRiaQueueTaskStatusAsBytes);

            if (isDebugState()) {
                misaRiaLogger.log(262, LogMode.DEBUG, "status for task id:" + taskId + ":" + misaRiaQueueTaskStatus);
            }

            return misaRiaQueueTaskStatus;
        } catch (MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageTaskStatusNotFoundException("an unexpected error occurred during getting task status:" + taskId + " caused by:", e);
        }
    }

    @Override
    public byte[] getTaskResult(String taskId) throws MisaRiaQueueAbstractStorageTaskResultNotFoundException {
        try {
            // Reads the whole output.queue file of the task into memory. A missing file means the
            // result is not saved yet or was removed, and raises the not-found exception.
            String pathToOutput = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId)
                    + OUTPUT_QUEUE_FILE;

            if (!MisaRiaFileUtil.isFileExists(pathToOutput)) {
                throw new MisaRiaQueueAbstractStorageTaskResultNotFoundException("can not find result task by id:" + taskId + " because path:" + pathToOutput + " not exists");
            }
            try {
                long operationStart = 0;
                if (isDebugState()) {
                    operationStart = System.currentTimeMillis();
                }
                byte[] result = MisaRiaFileUtil.readAllBytesFromFileByNIO(new File(pathToOutput));
                if (isDebugState()) {
                    MisaRiaQueueUtil.logTimeOperationOnDebugMode(27, "reading binary task result :" + pathToOutput, operationStart, misaRiaLogger);
                }
                return result;
            } catch (MisaRiaFileUtilException e) {
                throw new MisaRiaQueueAbstractStorageTaskResultNotFoundException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToOutput, e), e);
            }

        } catch (MisaRiaQueueAbstractStorageTaskResultNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageTaskResultNotFoundException("an unexpected error occurred during getting queue result:" + taskId + " caused by:", e);
        }
    }

    @Override
    public void removeAllTaskInformation(String taskId) throws MisaRiaQueueAbstractStorageException {
        // The whole task directory is deleted recursively. A directory that does not exist makes
        // the call a no-op, not an error.
        String pathToTask = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId);
        try {
            if (MisaRiaFileUtil.isDirectoryExists(pathToTask)) {
                try {
                    long operationStart = 0;
                    if (isDebugState()) {
                        operationStart = System.currentTimeMillis();
                    }
                    MisaRiaFileUtil.deleteRecursive(pathToTask, misaRiaLogger);
                    if (isDebugState()) {
                        MisaRiaQueueUtil.logTimeOperationOnDebugMode(28, "delete recursive:" + pathToTask, operationStart, misaRiaLogger);
                    }
                } catch (MisaRiaFileUtilException e) {
                    throw new MisaRiaQueueAbstractStorageException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToTask, e), e);
                }
            }
        } catch (MisaRiaQueueAbstractStorageException e) {
            throw e;
        } catch (MisaRiaFileUtilException e) {
            throw new MisaRiaQueueAbstractStorageException("an error occurred during deleting all task information for task id:" + pathToTask + " caused by:", e);
        }
    }

    @Override
    public void saveTaskResult(String taskId, byte[] result) throws MisaRiaQueueAbstractStorageException {
        try {
            // A missing task directory means the task was already removed, so the result is
            // dropped without error; otherwise output.queue is overwritten with the given bytes.
            String pathToTask = MisaRiaQueueUtil.getTaskIdAsDirectoryPath(rootPath, taskId);
            if (MisaRiaFileUtil.isDirectoryExists(pathToTask)) { // otherwise it may be already deleted by user so we have nothing to do in this level
                try {
                    long operationStart = 0;
                    if (isDebugState()) {
                        operationStart = System.currentTimeMillis();
                    }
                    MisaRiaFileUtil.writeBytesToFileByNIO(result, new File(pathToTask + OUTPUT_QUEUE_FILE));
                    if (isDebugState()) {
                        MisaRiaQueueUtil.logTimeOperationOnDebugMode(29, "saving task result:" + pathToTask, operationStart, misaRiaLogger);
                    }
                } catch (MisaRiaFileUtilException e) {
                    throw new MisaRiaQueueAbstractStorageException(MisaRiaQueueUtil.getProperOperationOnFileExceptionMessage(pathToTask, e), e);
                }
            }


        } catch (MisaRiaQueueAbstractStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaQueueAbstractStorageException("an unexpected error occurred during writing result for task id:" + taskId + " caused by:", e);
        }
    }

    @Override
    public List<MisaRiaQueueTaskInput> getAndReservedCurrentInputTasks() {

        // Defaults to an empty list, so a failing inner storage yields no tasks instead of an
        // exception.
        List<MisaRiaQueueTaskInput> resultList = Collections.emptyList();

        // MisaRiaInnerDiskQueueInputStorage is not thread safe - we have to control by ourselves
        // in that case we have many MisaRiaInnerDiskQueueInputStorage objects so access for
        // variable:

        /*
            misaRiaInnerDiskQueueInputStorages[innerQueuesCounter]
            is not needed for MisaRiaInnerDiskQueueInputStorage objects
            but in that case it is needed for variable innerQueuesCounter
            which indicates current MisaRiaInnerDiskQueueInputStorage object (to call method)

            if one thread read this variable - another thread read this variable
            we can have some error or something another so:
            take a lock
        */

        lock.lock();
        // The lock covers the read, the counter update and the pointer update together, so two
        // readers never read the same slot in the same turn. The counter advances even when the
        // read failed, so one failing slot does not block the others. With three inner queues,
        // successive reads advance the counter 0 to 1, 1 to 2, and 2 back to 0.
        try {
            try {
                resultList = currentMisaRiaInnerDiskQueueInputStorage.getAndReservedCurrentInputTasks();
            } catch (MisaRiaQueueAbstractStorageException e) {
                misaRiaLogger.log(30, LogMode.ERROR, "an error occurred during getting list of task inputs from inner disk queue input storage:" + innerQueuesCounter + " caused by:", e);
            }
            ++innerQueuesCounter;
            if (innerQueuesCounter >= innerQueuesAmount) {
                innerQueuesCounter = 0;
            }
            currentMisaRiaInnerDiskQueueInputStorage = misaRiaInnerDiskQueueInputStorages[innerQueuesCounter];
        } finally {
            lock.unlock();
        }

        return resultList;
    }

    @Override
    public Map<String, MisaRiaQueueTaskStatus> getQueueTaskStatusesMap() {
        // Merges the status maps of this node's own inner storages only. For a key present in
        // several slots, the later slot's value overwrites the earlier one. A slot that fails is
        // logged and left out of the result.
        Map<String, MisaRiaQueueTaskStatus> resultMap = new HashMap<>();
        for (int i = 0; i < innerQueuesAmount; i++) {
            try {
                Map<String, MisaRiaQueueTaskStatus> map = misaRiaInnerDiskQueueInputStorages[i].getQueueTaskStatusesMap();
                resultMap.putAll(map);
            } catch (MisaRiaQueueAbstractStorageException e) {
                misaRiaLogger.log(31, LogMode.ERROR, "an error occurred during getting queue task statuses map from inner disk queue input storage:" + i + " caused by:", e);
            }
        }
        return resultMap;
    }
}
