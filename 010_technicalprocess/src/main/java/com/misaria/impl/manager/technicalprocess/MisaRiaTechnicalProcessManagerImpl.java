/*
 * Starts, watches, commands and stops a set of OS-level technical processes, one executor per
 * configured name. start loads the OS-specific configurations and publishes them in the main
 * server container. It then builds and starts the executors and hands them to a keeper helper,
 * whose callback sends restarts back through executeCommand. Start, stop and executeCommand each
 * request the health-check lock and then the OS-manipulation lock, so only the holder of the
 * latter manipulates processes. The volatile stop flag is checked in executeCommand once that lock
 * is held, so a restart attempted after stop has begun starts nothing.
 */
package com.misaria.impl.manager.technicalprocess;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.technicalprocess.executor.MisaRiaTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;
import com.misaria.impl.manager.technicalprocess.executor.producer.MisaRiaTechnicalProcessExecutorProducer;
import com.misaria.impl.manager.technicalprocess.helper.MisaRiaTechnicalProcessKeeperHelper;
import com.misaria.impl.manager.technicalprocess.helper.exception.MisaRiaTechnicalProcessKeeperHelperException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.configuration.technical.MisaRiaTechnicalConfigurationUtil;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.type.OSType;
import com.misaria.impl.util.summary.MisaRiaSummaryForPrintingUtil;
import com.misaria.impl.util.summary.structures.MisaRiaTechnicalProcessSummaryForPrinting;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.technicalprocess.MisaRiaTechnicalProcessManager;
import com.misaria.interfaces.manager.technicalprocess.exception.MisaRiaTechnicalProcessManagerException;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.MisaRiaOperationOnTechnicalSummary;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.detail.MisaRiaOperationOnTechnicalStatusDetail;
import com.misaria.interfaces.manager.technicalprocess.technical.runtime.MisaRiaOSProcessAsTechnicalRuntimeDetail;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds the executor map built by start; the reading methods iterate that map directly, so they
 * expect start to have run first.
 */
public class MisaRiaTechnicalProcessManagerImpl implements
		MisaRiaTechnicalProcessManager {

	/**
	 * Keyed by technical process name; filled by start and handed as the same instance to the
	 * keeper helper.
	 */
	private Map<String, MisaRiaTechnicalProcessExecutor> misaRiaTechnicalProcessExecutorMap;
	/**
	 * Created in start only after the executors are started; stays null if start returned early or
	 * failed, which is why stop checks it.
	 */
	private MisaRiaTechnicalProcessKeeperHelper misaRiaTechnicalProcessKeeperHelper;
	/**
	 * Filled from the executor map keys in that map's iteration order; null until start finishes
	 * its startup loop.
	 */
	private String[] technicalProcessesNames;
	private MisaRiaLockManager misaRiaLockManager;
	// checking if os technical process is alive
	private boolean isCheckOSProcessAlive;
	/**
	 * Both timing values are only stored here and passed unchanged to the keeper helper in start.
	 */
	private int howOftenCheckingProcessInMillis;
	private int responseOSTimeToCheckProcessAliveInMillis;
	// set by stop: a keeper's restart still running then starts nothing any more
	private volatile boolean isStopped;
	/**
	 * Upper bound, one minute, on how long stop retries the OS-manipulation lock at 200 ms
	 * intervals, that is about 300 attempts.
	 */
	private static final long WAIT_FOR_RUNNING_COMMAND_ON_STOP_IN_MILLIS = 60000;

	/**
	 * constructs technical process manager
	 * 
	 * @param isCheckOSProcessAlive
	 *            whether the keeper checks if os technical processes are alive
	 * @param howOftenCheckingProcessInMillis
	 * @param responseOSTimeToCheckProcessAliveInMillis
	 */
	public MisaRiaTechnicalProcessManagerImpl(boolean isCheckOSProcessAlive,
			int howOftenCheckingProcessInMillis,
			int responseOSTimeToCheckProcessAliveInMillis) {
		// Only settings are stored here; no process is started until start is called.
		this.isCheckOSProcessAlive = isCheckOSProcessAlive;
		this.howOftenCheckingProcessInMillis = howOftenCheckingProcessInMillis;
		this.responseOSTimeToCheckProcessAliveInMillis = responseOSTimeToCheckProcessAliveInMillis;
		// lock manager is taken from the system container
		misaRiaLockManager = MisaRiaSystemContainer.getInstance()
				.getMisaRiaLockManager();
	}

	/**
	 * If the OS-manipulation lock is not obtained, the early return leaves through the finally
	 * block and also skips the keeper creation after it, so nothing is started or kept. A failure
	 * in one executor's startSequence is printed and the loop goes on with the next. Any other
	 * Throwable, for example from configuration loading or executor production, is wrapped and
	 * ends start before the keeper exists.
	 */
	@Override
	public void start(PrintStream printStream)
			throws MisaRiaTechnicalProcessManagerException {
		Boolean isLocked = Boolean.FALSE;
		// Reset so that commands, including keeper callbacks, execute again when the manager is
		// started anew after a stop.
		isStopped = false;
		try {
			// taking health check lock
			misaRiaLockManager.lockIfPossible(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, MisaRiaLockedOperationType.SELF_START, printStream);	
			// The health-check result is not kept; only this lock's result decides whether start
			// proceeds and whether this lock is released in the finally block.
			isLocked = misaRiaLockManager.lockIfPossible(
					MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
					MisaRiaLockedOperationType.SELF_START, printStream);
			if (!isLocked) {
				return;
			}
			List<String> technicalNames = new LinkedList<String>();
			// getting os type (windows, linux, solaris etc)
			OSType osType = MisaRiaOSUtil.getOSType();
			// getting all technical configurations with OS specific
			// parameters
			Map<String, MisaRiaTechnicalConfiguration> misaRiaTechnicalConfigurationMap = MisaRiaTechnicalConfigurationUtil
					.getMisaRiaTechnicalConfigurationMap(osType.getName());
			// setting map of os and technical configurations to have them
			// accessible on whole server
			MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer
					.getInstance();
			// Published before the executors are produced, so getTechnicalConfiguration can serve
			// it even if executor production fails afterwards.
			misaRiaMainServerContainer
					.setMisaRiaTechnicalConfigurationMap(misaRiaTechnicalConfigurationMap);
			// producing map of executors
			misaRiaTechnicalProcessExecutorMap = MisaRiaTechnicalProcessExecutorProducer
					.produceMisaRiaTechnicalProcessExecutorMap(
							misaRiaTechnicalConfigurationMap, printStream);
			// Names are collected for every produced executor, including those whose start
			// sequence fails below.
			for (Entry<String, MisaRiaTechnicalProcessExecutor> entry : misaRiaTechnicalProcessExecutorMap
					.entrySet()) {
				// filling in technical names
				technicalNames.add(entry.getKey());
				try {
					// starting technical process
					MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = entry
							.getValue();
					misaRiaTechnicalProcessExecutor.startSequence(printStream);
				} catch (MisaRiaTechnicalProcessExecutorException e) {
					// errors of a single technical process are only printed
					printStream.println("technical process:" + entry.getKey()
							+ " not started correctly, caused by:");
					e.printStackTrace(printStream);
				}
			}
			// storing technical process names
			technicalProcessesNames = technicalNames.toArray(new String[0]);
		} catch (Throwable th) {
			throw new MisaRiaTechnicalProcessManagerException(
					"an error occurred during starting technical process manager caused by:",
					th);
		} finally {
			// Only the OS-manipulation unlock depends on isLocked; the health-check unlock runs on
			// every path.
			if (isLocked) {
				misaRiaLockManager.unlock(
						MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
						printStream);
			}
			//unlocking
			misaRiaLockManager.unlock(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, printStream);
		}
		// starting technical process keeper
		misaRiaTechnicalProcessKeeperHelper = new MisaRiaTechnicalProcessKeeperHelper(
				isCheckOSProcessAlive, howOftenCheckingProcessInMillis,
				responseOSTimeToCheckProcessAliveInMillis,
				misaRiaTechnicalProcessExecutorMap,
				new MisaRiaCallbackWithArgsAndResultFunction() {
					// The keeper passes the process name, the command and a print stream, in that
					// order. The callback routes them through executeCommand, so a keeper-driven
					// restart meets the same locks and stop flag as any outside command. Its
					// summary is printed and returned to the keeper as the generic result.
					@Override
					public <T> T call(Object[] args) {
						String processName = (String) args[0];
						String command = (String) args[1];
						PrintStream printStream = (PrintStream) args[2];
						MisaRiaOperationOnTechnicalSummary misaRiaOperationOnTechnicalSummary = executeCommand(
								processName, command, printStream);
						printStream.println("technical process operation:"
								+ command + " summary:"
								+ misaRiaOperationOnTechnicalSummary);
						return (T) misaRiaOperationOnTechnicalSummary;
					}

				});
		try {
			// A keeper start failure is wrapped, while the executors already started keep running.
			misaRiaTechnicalProcessKeeperHelper.start();
		} catch (MisaRiaTechnicalProcessKeeperHelperException e) {
			throw new MisaRiaTechnicalProcessManagerException(
					"an unexpected error occurred during starting technical process keeper caused by:",
					e);
		}
	}

	/**
	 * Sets the stop flag before stopping the keeper, so a keeper command that takes the lock
	 * afterwards returns an empty summary instead of starting a process. If the OS-manipulation
	 * lock cannot be had within the wait bound, stop returns without calling any stopSequence. A
	 * failure in one stopSequence aborts the loop and is wrapped, so the executors after it are
	 * not stopped.
	 */
	@Override
	public void stop(PrintStream printStream)
			throws MisaRiaTechnicalProcessManagerException {
		printStream.println("stopping technical process manager");
		isStopped = true;
		try {
			if (misaRiaTechnicalProcessKeeperHelper != null) {
				misaRiaTechnicalProcessKeeperHelper.stop();
			}
		} catch (MisaRiaTechnicalProcessKeeperHelperException e) {
			throw new MisaRiaTechnicalProcessManagerException(
					"an unexpected error occurred during stopping technical process keeper caused by:",
					e);
		}
		Boolean isLocked = Boolean.FALSE;
		// As in start, the health-check lock is requested once and its result is ignored.
		try {			
			// taking health check lock
			misaRiaLockManager.lockIfPossible(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, MisaRiaLockedOperationType.SELF_STOP, printStream);			
			isLocked = misaRiaLockManager.lockIfPossible(
					MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
					MisaRiaLockedOperationType.SELF_STOP, printStream);
			// a command still running (the stopped keeper's last restart) is waited for, so that
			// what it starts is stopped here
			for (long waitUntil = System.currentTimeMillis() + WAIT_FOR_RUNNING_COMMAND_ON_STOP_IN_MILLIS;
					!isLocked && System.currentTimeMillis() < waitUntil;) {
				// An interruption during this sleep is caught below and wrapped as a stop failure.
				Thread.sleep(200);
				isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
						MisaRiaLockedOperationType.SELF_STOP);
			}
			// Example: if another thread holds the lock for the whole minute, the loop ends after
			// roughly 300 sleeps and stop returns here with the executors untouched.
			if (!isLocked) {
				return;
			}

			printStream.println("misaRiaTechnicalProcessExecutorMap"
					+ misaRiaTechnicalProcessExecutorMap);
			// Null when start never reached executor production.
			if (misaRiaTechnicalProcessExecutorMap != null) {
				for (Entry<String, MisaRiaTechnicalProcessExecutor> entry : misaRiaTechnicalProcessExecutorMap
						.entrySet()) {
					MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = entry
							.getValue();
					misaRiaTechnicalProcessExecutor.stopSequence(printStream);
				}
			}
		} catch (Throwable th) {
			throw new MisaRiaTechnicalProcessManagerException(
					"an error occurred during stopping technical process manager caused by:",
					th);
		} finally {
			if (isLocked) {
				misaRiaLockManager.unlock(
						MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
						printStream);
			}
			//unlocking
			misaRiaLockManager.unlock(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, printStream);
		}
	}

	/**
	 * Lock, stop and lookup problems are not thrown: each one returns a summary marked empty with
	 * a reason. A failing executor call is recorded in the detail rather than propagated. Both
	 * locks are released in the finally block on every path.
	 */
	@Override
	public MisaRiaOperationOnTechnicalSummary executeCommand(String technicalProcessName,
			String command, PrintStream printStream) {
		MisaRiaOperationOnTechnicalSummary misaRiaOperationOnTechnicalSummary = new MisaRiaOperationOnTechnicalSummary();
		Boolean isLocked = Boolean.FALSE;
		try {
			// taking health check lock
			misaRiaLockManager.lockIfPossible(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, MisaRiaLockedOperationType.EXECUTE_COMMAND, printStream);
			isLocked = misaRiaLockManager.lockIfPossible(
					MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
					MisaRiaLockedOperationType.EXECUTE_COMMAND, printStream);
			if (!isLocked) {
				misaRiaOperationOnTechnicalSummary.setEmpty(Boolean.TRUE);
				misaRiaOperationOnTechnicalSummary
						.setEmptyReason("operation:"
								+ command
								+ " on technical process:"
								+ technicalProcessName
								+ " is executing by another thread");
				return misaRiaOperationOnTechnicalSummary;
			}
			// Checked after the OS-manipulation lock is taken, so a command that gets the lock
			// once stop has set the flag returns empty instead of starting a process.
			if (isStopped) {
				misaRiaOperationOnTechnicalSummary.setEmpty(Boolean.TRUE);
				misaRiaOperationOnTechnicalSummary.setEmptyReason("technical process manager is stopped, operation:"
						+ command + " on technical process:" + technicalProcessName + " is not executed");
				return misaRiaOperationOnTechnicalSummary;
			}
			// The list always carries exactly one detail, added before execution. When no executor
			// matches, that detail keeps its unset fields and the summary is marked empty instead.
			List<MisaRiaOperationOnTechnicalStatusDetail> misaRiaOperationOnTechnicalStatusDetailsList = new ArrayList<MisaRiaOperationOnTechnicalStatusDetail>();
			MisaRiaOperationOnTechnicalStatusDetail misaRiaOperationOnTechnicalStatusDetail = new MisaRiaOperationOnTechnicalStatusDetail();
			misaRiaOperationOnTechnicalSummary
					.setMisaRiaOperationOnTechnicalStatusDetailsList(misaRiaOperationOnTechnicalStatusDetailsList);
			misaRiaOperationOnTechnicalStatusDetailsList
					.add(misaRiaOperationOnTechnicalStatusDetail);
			try {
				MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = null;
				if ((misaRiaTechnicalProcessExecutor = misaRiaTechnicalProcessExecutorMap
						.get(technicalProcessName)) != null) {
					// If this call throws, pid and name are never set, so the failure detail holds
					// only the flag and the throwable text.
					misaRiaTechnicalProcessExecutor.executeCommand(command,
							printStream);
					misaRiaOperationOnTechnicalStatusDetail
							.setPid(misaRiaTechnicalProcessExecutor
									.getProcessId());
					misaRiaOperationOnTechnicalStatusDetail
							.setName(technicalProcessName);
					misaRiaOperationOnTechnicalStatusDetail
							.setExecutedCorrectly(Boolean.TRUE);
				} else {
					misaRiaOperationOnTechnicalSummary.setEmpty(Boolean.TRUE);
					misaRiaOperationOnTechnicalSummary
							.setEmptyReason("can not find executor for technical process name:"
									+ technicalProcessName);
				}
				return misaRiaOperationOnTechnicalSummary;
			} catch (Throwable th) {
				misaRiaOperationOnTechnicalStatusDetail
						.setExecutedCorrectly(Boolean.FALSE);
				misaRiaOperationOnTechnicalStatusDetail
						.setThrowableAsString(MisaRiaUtil
								.getStringFromThrowable(th));
			}
			// Reached only through the catch; the summary is not marked empty, and the failure
			// shows only in its single detail.
			return misaRiaOperationOnTechnicalSummary;
		} finally {
			if (isLocked) {
				misaRiaLockManager.unlock(
						MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION,
						printStream);
			}
			//unlocking
			misaRiaLockManager.unlock(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, printStream);
		}
	}

	/**
	 * Lists only executors that report a running process, with their name and pid, as one
	 * formatted cell. Any Throwable, including a NullPointerException while the executor map is
	 * not yet built, goes to standard error through printStackTrace rather than to the given
	 * stream.
	 */
	@Override
	public void printRunningProcessesSummary(PrintStream printStream) {
		try {
			List<MisaRiaTechnicalProcessSummaryForPrinting> misaRiaTechnicalProcessSummaryList = new ArrayList<MisaRiaTechnicalProcessSummaryForPrinting>();
			for (Entry<String, MisaRiaTechnicalProcessExecutor> entry : misaRiaTechnicalProcessExecutorMap
					.entrySet()) {
				String name = entry.getKey();
				MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = entry
						.getValue();
				if (misaRiaTechnicalProcessExecutor.isProcessRunning()) {
					MisaRiaTechnicalProcessSummaryForPrinting misaRiaTechnicalProcessSummary = new MisaRiaTechnicalProcessSummaryForPrinting();
					misaRiaTechnicalProcessSummary.setName(name);
					misaRiaTechnicalProcessSummary
							.setPid(misaRiaTechnicalProcessExecutor
									.getProcessId());
					misaRiaTechnicalProcessSummaryList
							.add(misaRiaTechnicalProcessSummary);
				}
			}
			String summary = MisaRiaSummaryForPrintingUtil
					.getAllGivenTechnicalProcessesAsPrintCell(misaRiaTechnicalProcessSummaryList);
			printStream.println(summary);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Unlike the printed summary, this covers every executor, running or not, and builds a fresh
	 * HashMap on each call. A failed pid or running-state query is wrapped in the manager
	 * exception.
	 */
	@Override
	public Map<String, MisaRiaOSProcessAsTechnicalRuntimeDetail> getMisaRiaOSProcessAsTechnicalRuntimeDetailMap()
			throws MisaRiaTechnicalProcessManagerException {
		try{
			Map<String, MisaRiaOSProcessAsTechnicalRuntimeDetail> resultMap = new HashMap<String, MisaRiaOSProcessAsTechnicalRuntimeDetail>();
			for (Entry<String, MisaRiaTechnicalProcessExecutor> entry : misaRiaTechnicalProcessExecutorMap
					.entrySet()) {
				String name = entry.getKey();
				MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = entry
						.getValue();
				MisaRiaOSProcessAsTechnicalRuntimeDetail misaRiaOSProcessAsTechnicalRuntimeDetail = new MisaRiaOSProcessAsTechnicalRuntimeDetail();
				misaRiaOSProcessAsTechnicalRuntimeDetail
						.setProcessId(misaRiaTechnicalProcessExecutor.getProcessId());
				misaRiaOSProcessAsTechnicalRuntimeDetail
						.setRunning(misaRiaTechnicalProcessExecutor.isProcessRunning());
				resultMap.put(name, misaRiaOSProcessAsTechnicalRuntimeDetail);
			}
			return resultMap;
		}catch(MisaRiaTechnicalProcessExecutorException e){
			throw new MisaRiaTechnicalProcessManagerException(
					"an unexpected error occurred during getting technical processes details caused by:",
					e);
		}
	}
	
	/**
	 * Reads the map that start published in the main server container. The unchecked cast lets the
	 * caller choose the type, so a wrong choice fails with ClassCastException where the caller
	 * assigns the result.
	 */
	@Override
	public <T> T  getTechnicalConfiguration(String technicalName){
		MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer
				.getInstance();
		return (T)misaRiaMainServerContainer.getMisaRiaTechnicalConfiguration(technicalName);
	}
	
	/**
	 * Returns the stored array itself, not a copy, and null before start has finished its startup
	 * loop.
	 */
	@Override
	public String[] getTechnicalNames() {
		return technicalProcessesNames;
	}

}
