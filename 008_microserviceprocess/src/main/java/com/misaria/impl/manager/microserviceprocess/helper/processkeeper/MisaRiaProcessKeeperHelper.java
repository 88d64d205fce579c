/*
 * Watches a shared map of names to OS process details and, when a process has died while still
 * being the one stored under its name, stops and then restarts it through two caller-supplied
 * callbacks. start() registers checkProcesses with the loop manager to run every
 * howOftenCheckingProcessInMillis when checking is enabled, and stop() unregisters it by the
 * returned task id. Each check backs off if the health-check lock is held, collects dead names
 * into a set reused across runs, and calls the callbacks only while the process-manipulation lock
 * is free. The set is cleared after every run, whatever the outcome.
 */
package com.misaria.impl.manager.microserviceprocess.helper.processkeeper;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.microserviceprocess.helper.processkeeper.exception.MisaRiaProcessKeeperHelperException;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MisaRiaProcessKeeperHelper {

	private boolean isCheckProcess;
	private int howOftenCheckingProcessInMillis;
	private MisaRiaLogger misaRiaLogger;
	private MisaRiaLockManager misaRiaLockManager;
	private Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap;
	/**
	 * Fetched by name from the singleton registry when the object is built; its print stream
	 * strategy supplies a new stream for each restart batch.
	 */
	private MisaRiaMainServerStarterLoggerManager misaRiaStarterLoggerManager = (MisaRiaMainServerStarterLoggerManager) MisaRiaSingletonManager
			.getInstanceObjectByName("serverStarterLoggerContainer");
	/**
	 * Both callbacks get an Object array of {PrintStream, String[] names} and must return a
	 * MisaRiaOperationOnMicroserviceSummary; stop is always called before start.
	 */
	private MisaRiaCallbackWithArgsAndResultFunction startProcessesCallbackFunction;
	private MisaRiaCallbackWithArgsAndResultFunction stopProcessesCallbackFunction;
	/**
	 * Set only by start() when checking is enabled; otherwise it stays null and stop() passes it
	 * to the loop manager as is.
	 */
	private String loopManagerTaskId;
	private MisaRiaLoopManager misaRiaLoopManager;
	private MisaRiaEventLogManager misaRiaEventLogManager;

	/**
	 * processMap is kept by reference, so entries changed elsewhere are seen at each check;
	 * logger, event log, lock and loop managers come from shared instances.
	 */
	public MisaRiaProcessKeeperHelper(boolean isCheckProcess, int howOftenCheckingProcessInMillis,
			Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap,
			MisaRiaCallbackWithArgsAndResultFunction startProcessesMisaRiaCallbackFunction,
			MisaRiaCallbackWithArgsAndResultFunction stopProcessesMisaRiaCallbackFunction) {

		this.isCheckProcess = isCheckProcess;
		this.howOftenCheckingProcessInMillis = howOftenCheckingProcessInMillis;
		this.processMap = processMap;

		this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
		this.misaRiaEventLogManager = MisaRiaSystemContainer.getInstance().getMisaRiaEventLogManager();
		this.startProcessesCallbackFunction = startProcessesMisaRiaCallbackFunction;
		this.stopProcessesCallbackFunction = stopProcessesMisaRiaCallbackFunction;

		this.misaRiaLoopManager = MisaRiaLoopManager.getInstance();
		this.misaRiaLockManager = MisaRiaSystemContainer.getInstance().getMisaRiaLockManager();

	}

	public void start() throws MisaRiaProcessKeeperHelperException {

		if (isCheckProcess) {

			misaRiaLogger.log(2, LogMode.INFO,
					"start check processes state function is necessary");

			// if there are more than one process to collect at time we don't make multiple operations, only collect
			// them and mark once
			final Set<String> processToStartSet = new HashSet<>();

			try {

				// The same set instance is passed on every scheduled run, which is why
				// checkProcesses clears it in its finally block.
				loopManagerTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {

					@Override
					public void call() {
						checkProcesses(processToStartSet);
					}

				}, this.howOftenCheckingProcessInMillis, misaRiaLogger);

			} catch (MisaRiaLoopManagerException e) {
				throw new MisaRiaProcessKeeperHelperException(
						"an error occurred during starting checkProcesses function caused by:", e);
			}

		} else {
			misaRiaLogger.log(22, LogMode.INFO,
					"start check processes state function is not necessary now");
		}

	}

	public void stop() throws MisaRiaProcessKeeperHelperException {

		try {

			misaRiaLoopManager.stopFunction(loopManagerTaskId);
			return;

		} catch (MisaRiaLoopManagerException e) {
			throw new MisaRiaProcessKeeperHelperException(
					"an error occurred during stopping checkProcesses function caused by:", e);
		}

	}

	/**
	 * Runs once per loop tick. Any Throwable is caught and logged, so nothing propagates back to
	 * the loop manager.
	 */
	private void checkProcesses(Set<String> processToStartSet) {

		try {

			MisaRiaLockWrapper misaRiaLockWrapper = misaRiaLockManager
					.getLock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK);

			// A held health-check lock means another operation owns the microservices now; this
			// run is skipped entirely and the next tick tries again.
			if (misaRiaLockWrapper.isLocked()) {

				if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {

					misaRiaLogger.log(4,
							LogMode.DEBUG, "check alive processes operation is quit caused by another process:"
									+ misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");

				}

				return;

			}

			Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>> entrySet = processMap
					.entrySet();

			if (entrySet != null) {

				for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> entry : entrySet) {

					MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = entry
							.getValue();

					Process process = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcess();

					// Live processes need nothing; only dead ones go on to the checks below.
					if (process.isAlive()) {
						continue;
					}

					String processName = entry.getKey();

					// Re-reads by name: if the entry was removed, or now holds a different Process
					// (a restart already happened), the dead one is no longer current and is
					// ignored.
					misaRiaOSProcessAsMicroserviceRuntimeDetail = processMap.get(processName);

					if (misaRiaOSProcessAsMicroserviceRuntimeDetail == null) {
						continue;
					}

					Process processToCompare = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcess();

					if (processToCompare == null || !processToCompare.equals(process)) {
						continue;
					}

					// Example: map {a: dead p1, b: live p2} with p1 still stored under a gives the
					// set {a}.
					processToStartSet.add(processName);

				}

			}

			// Nothing dead, so return early; the finally block still clears the set.
			if (processToStartSet.size() <= 0) {
				return;
			}

			// Restarts only while no process manipulation is under way; otherwise the names are
			// logged at debug and dropped by the clear in finally, and are found again next tick
			// if still dead.
			misaRiaLockWrapper = misaRiaLockManager.getLock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION);

			if (!misaRiaLockWrapper.isLocked()) {

				this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.START_MICROSERVICES_STOPPED_OUTSIDE_MISARIA_BEFORE,
						"microservices ready to start due to being stopped outside misaria:" + processToStartSet);

				String[] applicationNameToStartArray = processToStartSet
						.toArray(new String[processToStartSet.size()]);

				PrintStream startLogPrintStream = null;

				try {

					MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy = misaRiaStarterLoggerManager
							.getMisaRiaMainServerPrintStreamManageStrategy();

					// One new stream gets both callbacks' output for this batch; it is flushed and
					// closed in finally even if a callback throws.
					startLogPrintStream = misaRiaMainServerPrintStreamManageStrategy.getNewProcessStartPrintStream();

					// Stop runs first, then start, with the same names; a result of another type
					// throws ClassCastException, which the outer catch logs.
					MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummaryStop = (MisaRiaOperationOnMicroserviceSummary) stopProcessesCallbackFunction
							.call(new Object[] { startLogPrintStream, applicationNameToStartArray });

					MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummaryStart = (MisaRiaOperationOnMicroserviceSummary) startProcessesCallbackFunction
							.call(new Object[] { startLogPrintStream, applicationNameToStartArray });

					this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.START_MICROSERVICES_STOPPED_OUTSIDE_MISARIA_AFTER,
							"microservices:" + processToStartSet + " statuses after started due to being stopped outside misaria:"
									+ processToStartSet + ", stop summary:" + misaRiaOperationOnMicroserviceSummaryStop
									+ ", start summary:" + misaRiaOperationOnMicroserviceSummaryStart);

				} finally {

					// A failure while closing is only logged, so it cannot hide an exception
					// already thrown by a callback.
					if (startLogPrintStream != null) {
						try {
							startLogPrintStream.flush();
							startLogPrintStream.close();
						} catch (Exception e) {
							misaRiaLogger.log(4, LogMode.ERROR,
									"an error occurred during closing start new process output stream caused by:", e);
						}
					}

				}

			} else {

				if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {

					misaRiaLogger.log(42,
							LogMode.DEBUG, "can not start processes:" + processToStartSet + " caused by another process:"
									+ misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");

				}

			}

		} catch (Throwable th) {

			// Lock, map or callback failures all end here; the run is abandoned and the next tick
			// starts with an empty set.
			misaRiaLogger.log(42, LogMode.ERROR,
					"an error occurred during checking processes caused by:", th);

		} finally {

			// Clearing here stops names from one run leaking into the next, since the set outlives
			// each call.
			processToStartSet.clear();

		}

	}

}
