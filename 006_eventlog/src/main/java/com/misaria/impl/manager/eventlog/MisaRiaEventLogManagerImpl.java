/*
 * Keeps a time-limited, size-capped in-memory record of event log entries for this server node.
 * start checks the size limit, turns it into bytes and registers two periodic jobs with the shared
 * loop manager: one drops entries past the expiry age, the other clears the whole map once summed
 * message sizes reach the limit. putLog stamps each entry with node name, LAN address and time,
 * sends it to the logger and stores it, and does nothing unless started. getCurrentLog returns a
 * copy of the current entries, and stop cancels both jobs and empties the map.
 */
package com.misaria.impl.manager.eventlog;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.net.exception.MisaRiaNetUtilException;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.eventlog.entry.MisaRiaEventLogEntry;
import com.misaria.interfaces.manager.eventlog.exception.MisaRiaEventLogManagerException;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class MisaRiaEventLogManagerImpl implements MisaRiaEventLogManager {

    /**
     * Interval between expiry sweeps; the constructor always overwrites this initial value.
     */
    private int howOftenCheckingExpireTimeInMillis = 10000;

    /**
     * Age at which an entry is removed, also replaced by the constructor argument. Because sweeps
     * run only once per interval, an entry can stay held for up to the expiry age plus one
     * interval.
     */
    private int logExpireTimeInMillis = 30000;

    /**
     * Keyed by the nanoTime string from putLog, so iteration follows the string order of those
     * keys.
     */
    private ConcurrentSkipListMap<String, MisaRiaEventLogEntry> logMap;

    /**
     * Handles returned by the loop manager, which stop needs to cancel the two periodic jobs.
     */
    private String checkExpireTimeId;
    private String checkLogSizeId;

    private MisaRiaLoopManager misaRiaLoopManager;

    private int maximumSizeInMegabytes;

    /**
     * Derived from the megabyte setting in start; zero until start runs.
     */
    private long maximumSizeInBytes;

    private MisaRiaLogger misaRiaLogger;

    /**
     * Gates putLog, and makes repeated start or stop calls return early.
     */
    private boolean isStarted = false;

    public MisaRiaEventLogManagerImpl(int howOftenCheckingExpireTimeInMillis, int logExpireTimeInMillis,
            int maximumSizeInMegabytes, MisaRiaLogger misaRiaLogger) {

        this.howOftenCheckingExpireTimeInMillis = howOftenCheckingExpireTimeInMillis;
        this.logExpireTimeInMillis = logExpireTimeInMillis;
        this.maximumSizeInMegabytes = maximumSizeInMegabytes;
        this.logMap = new ConcurrentSkipListMap<String, MisaRiaEventLogEntry>();
        this.misaRiaLoopManager = MisaRiaLoopManager.getInstance();
        this.misaRiaLogger = misaRiaLogger;

    } // end of constructor

    /**
     * A non-positive megabyte limit is rejected before anything is scheduled, so that setting
     * leaves no jobs running.
     */
    public void start(PrintStream printStream) throws MisaRiaEventLogManagerException {

        if (isStarted == true) {
            return;
        }

        printStream.println("starting event log manager");

        if (this.maximumSizeInMegabytes <= 0) {
            String exceptionString = "maximum size in megabytes for event log manager must be greater than zero";
            MisaRiaEventLogManagerException e = new MisaRiaEventLogManagerException(exceptionString);
            throw e;
        }

        // The cast makes the product long, so 4096 MB gives 4294967296 bytes instead of
        // overflowing int; 5 MB gives 5242880.
        this.maximumSizeInBytes = (long) this.maximumSizeInMegabytes * 1024 * 1024;

        try {

            this.checkExpireTimeId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {

                public void call() {
                    checkExpireTime();
                }

            }, this.howOftenCheckingExpireTimeInMillis, misaRiaLogger);

            // The size check runs every 30000 ms whatever expiry interval was configured.
            this.checkLogSizeId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {

                public void call() {
                    checkLogSize();
                }

            }, 30000, misaRiaLogger);

            printStream.println("event log manager started correctly");

        }
        catch (MisaRiaLoopManagerException e) {

            // A scheduling failure is printed to the given stream rather than thrown, and the
            // manager is still marked started below.
            e.printStackTrace(printStream);
        }

        this.isStarted = true;

    } // end of start method

    public void stop(PrintStream printStream) throws MisaRiaEventLogManagerException {

        if (this.isStarted == false) {
            return;
        }

        printStream.println("stopping event log manager");

        try {

            this.misaRiaLoopManager.stopFunction(this.checkExpireTimeId);
            this.misaRiaLoopManager.stopFunction(this.checkLogSizeId);

            // Clearing here means a later start begins with an empty log.
            this.logMap.clear();

            printStream.println("event log manager stopped correctly");

        }
        catch (MisaRiaLoopManagerException e) {

            e.printStackTrace(printStream);

        }

        this.isStarted = false;

    } // end of stop method

    public void putLog(MisaRiaEventLogType misaRiaEventLogType, String message) {

        if (this.isStarted == false) {
            return;
        }

        String putTimeFormatted = ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        long putTime = System.currentTimeMillis();
        // Used only as the map key; a later entry with an equal key replaces the earlier one.
        String sessionId = String.valueOf(System.nanoTime());

        String ip = "";

        try {

            InetAddress inetAddress = MisaRiaNetUtil.getLocalHostLANAddress();
            ip = inetAddress.getHostAddress();

        }
        catch (MisaRiaNetUtilException e) {

            // When the LAN address cannot be found, the error's message text takes the address's
            // place in the entry.
            ip = MisaRiaUtil.getHighestMessageFromThrowable(e);

        }

        MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
        MisaRiaMainServerConfiguration misaRiaMainServerConfiguration =
                misaRiaMainServerContainer.getMisaRiaMainServerConfiguration();
        String nodeName = misaRiaMainServerConfiguration.getMainServerName();

        MisaRiaEventLogEntry misaRiaEventLogEntry =
                new MisaRiaEventLogEntry(misaRiaEventLogType, nodeName, ip, putTimeFormatted, putTime, message);

        // The entry reaches the logger even if it later expires or is cleared from the map.
        this.misaRiaLogger.log(4, LogMode.WARN, misaRiaEventLogEntry);

        this.logMap.put(sessionId, misaRiaEventLogEntry);

    } // end of putLog method

    /**
     * Copies into a new HashMap, so callers cannot change the held log through the result; the
     * copy does not keep key order.
     */
    public Map getCurrentLog() {

        Map resultMap = new HashMap();

        resultMap.putAll(this.logMap);

        return resultMap;
    }

    private void checkExpireTime() {

        long currentTimeInMillis = System.currentTimeMillis();

        Set<Map.Entry<String, MisaRiaEventLogEntry>> entrySet = this.logMap.entrySet();

        if (entrySet != null) {
            for (Map.Entry<String, MisaRiaEventLogEntry> tempEntry : entrySet) {

                String key = tempEntry.getKey();
                MisaRiaEventLogEntry misaRiaEventLogEntry = tempEntry.getValue();

                long putTime = misaRiaEventLogEntry.getPutTimeInMilliseconds();

                // With a 30000 ms expiry, an entry put at 1000 and checked at 31000 gives a
                // difference of 30000 and is removed; checked at 30999 it stays.
                if (currentTimeInMillis - putTime >= this.logExpireTimeInMillis) {
                    this.logMap.remove(key);
                }

            } // end of entry looping
        }

    } // end of checkExpireTime method

    private void checkLogSize() {

        long currentSize = 0;

        Set<Map.Entry<String, MisaRiaEventLogEntry>> entrySet = this.logMap.entrySet();

        if (entrySet == null) {
            return;
        }

        Iterator iterator = entrySet.iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, MisaRiaEventLogEntry> tempEntry = (Map.Entry<String, MisaRiaEventLogEntry>) iterator.next();

            MisaRiaEventLogEntry misaRiaEventLogEntry = tempEntry.getValue();

            // Counts two bytes per character, so a 100-character message adds 200 bytes; other
            // fields of the entry are not counted.
            long entrySizeInBytes = misaRiaEventLogEntry.getMessage().length() * 2;

            currentSize += entrySizeInBytes;

            // The whole map is cleared as soon as the running total reaches the limit, not only
            // the entries past it.
            if (currentSize >= this.maximumSizeInBytes) {
                this.misaRiaLogger.log(
                        7,
                        LogMode.WARN,
                        "current log event map size (in bytes):" + currentSize + " is greater than maximum size in bytes:"
                                + this.maximumSizeInBytes + ", event log will be cleared");
                this.logMap.clear();
                return;
            }

        } // end of looping entry

    } // end of checkLogSize method

}
