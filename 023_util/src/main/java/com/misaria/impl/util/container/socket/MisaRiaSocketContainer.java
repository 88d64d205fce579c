/*
 * Tracks the sockets a server has accepted, using two alternating maps and an atomic counter of
 * open sockets. addSocket stores each wrapper in whichever map mainSocketMap currently points to
 * and raises the counter, and decrementCounter lowers the counter. The control thread from
 * startSocketTimeLifeControlThread swaps mainSocketMap on every cycle and sweeps the map that was
 * active before, closing sockets that are too old and removing finished ones. On shutdown,
 * stopSocketTimeLifeControlThread ends that loop. waitForCloseAllSocket polls the counter until it
 * reaches zero or a timeout passes, and closeAllSocketWithIOStreams closes and clears whatever
 * both maps still hold.
 */
package com.misaria.impl.util.container.socket;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.structures.MisaRiaSocketWrapperMap;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MisaRiaSocketContainer {

	private MisaRiaLogger misaRiaLogger;

	/**
	 * Set only by startSocketTimeLifeControlThread; stopping relies on the runControlThread flag,
	 * and this thread is never joined.
	 */
	private Thread controlThread;

	/**
	 * Written by start and stop from the caller's thread and read by the control loop and its
	 * inner for loop, so it is volatile for the change to be seen there.
	 */
	private volatile boolean runControlThread = false;

	/**
	 * name of a server which is used to creates this instance of class
	 */
	private String name;

	/**
	 * Always one of the two cached maps. It is volatile because the control thread reassigns it
	 * while other threads call addSocket.
	 */
	private volatile MisaRiaSocketWrapperMap<MisaRiaSocketWrapper, MisaRiaSocketWrapper> mainSocketMap;

	/**
	 * The swap test compares map names, so the two maps must keep different names; the constructor
	 * makes them differ by their suffix.
	 */
	private MisaRiaSocketWrapperMap<MisaRiaSocketWrapper, MisaRiaSocketWrapper> cachedMainSocketMap1;

	private MisaRiaSocketWrapperMap<MisaRiaSocketWrapper, MisaRiaSocketWrapper> cachedMainSocketMap2;

	/**
	 * Milliseconds given to the control thread's MisaRiaThreadWaiter, which paces the sweep
	 * cycles.
	 */
	private long WAIT_TIMEOUT = 2000l;

	private boolean isWaitForFinishExecuteAllRequests = true;
	private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;
	/**
	 * Assigned inside the control thread's run(), not in the constructor, and unregistered by
	 * stopSocketTimeLifeControlThread.
	 */
	private MisaRiaThreadWaiter misaRiaThreadWaiter;

	/**
	 * Gates only the per-socket debug logs in addSocket and decrementCounter; the closing and
	 * waiting logs depend on DEBUG mode alone.
	 */
	private boolean logPeriodicOnDebug;

	public MisaRiaSocketContainer(String name, int initialCapacity, boolean isWaitForFinishExecuteAllRequests, boolean logPeriodicOnDebug) {

		this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

		// The server name is embedded so each map's name identifies its server in logs.
		this.cachedMainSocketMap1 = new MisaRiaSocketWrapperMap<>("working for server:" + name + " - name itself:" + "cachedMainSocketMap1", initialCapacity);
		this.cachedMainSocketMap2 = new MisaRiaSocketWrapperMap<>("working for server:" + name + " - name itself:" + "cachedMainSocketMap2", initialCapacity);

		// initial mainSocketMap
		this.mainSocketMap = this.cachedMainSocketMap1;

		this.name = name;

		this.isWaitForFinishExecuteAllRequests = isWaitForFinishExecuteAllRequests;

		this.logPeriodicOnDebug = logPeriodicOnDebug;
		misaRiaLogger.log(1, LogMode.INFO, "cachedMainSocketMap1=" + cachedMainSocketMap1);
		misaRiaLogger.log(12, LogMode.INFO, "cachedMainSocketMap2=" + cachedMainSocketMap2);

		// Starts at zero; waitForCloseAllSocket treats any value of zero or below as all sockets
		// closed.
		this.atomicCounterLong = new AtomicLong();

		this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
	}

	// variable to keep number of opened sockets
	private volatile AtomicLong atomicCounterLong;

	public long getOpenedSocketCounter() {
		long result = this.atomicCounterLong.get();
		return result;
	}

	/**
	 * On any failure, the base socket is closed with flag true, the counter is decremented, and
	 * the error is rethrown wrapped in a RuntimeException.
	 */
	public void addSocket(MisaRiaSocketWrapper misaRiaSocketWrapper) throws Throwable {
		try {
			this.mainSocketMap.put(misaRiaSocketWrapper, misaRiaSocketWrapper);

			// The counter is raised after the put, so it is not raised for a socket the put
			// rejected.
			long currentSocketCount = this.atomicCounterLong.incrementAndGet();

			if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && this.logPeriodicOnDebug) {

				this.misaRiaLogger.log(33, LogMode.DEBUG,
						"socket container for server name:%s socket:%s was added to mainSocketMap which now reference to:%s cachedMainSocketMap1 size is:%s cachedMainSocketMap2 size is:%s and socket counter is:%s",
						new Object[] { this.name, misaRiaSocketWrapper, this.mainSocketMap, Integer.valueOf(this.cachedMainSocketMap1.size()),
								Integer.valueOf(this.cachedMainSocketMap2.size()), Long.valueOf(currentSocketCount) });
			}
		} catch (Throwable th) {
			this.misaRiaLogger.log(34, LogMode.ERROR, "an error occurred during added socket to socket map caused by (socket will close):", th);
			MisaRiaNetUtil.closeResourceOnSocketAndSocket(misaRiaSocketWrapper.getBaseSocket(), true);
			this.atomicCounterLong.decrementAndGet();
			throw new RuntimeException("an error occurred during added socket to socket map caused by (socket closed):", th);
		}
	}

	/**
	 * Lowers only the counter and never removes the wrapper from a map; the wrapper argument is
	 * used just for the log line.
	 */
	public void decrementCounter(MisaRiaSocketWrapper misaRiaSocketWrapper) throws Throwable {
		// Stays 0 if the decrement throws, so the debug line then reports 0.
		long currentSocketCount = 0L;
		try {
			currentSocketCount = this.atomicCounterLong.decrementAndGet();

		} catch (Throwable e) {
			this.misaRiaLogger.log(4, LogMode.ERROR, "an error occurred decrementing socket counter caused by:", e);
		}

		if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && this.logPeriodicOnDebug) {

			this.misaRiaLogger.log(42, LogMode.DEBUG,
					"socket container for server name:%s socket:%s was decrement and mainSocketMap now reference to:%s cachedMainSocketMap1 size is:%s cachedMainSocketMap2 size is:%s and socket counter is:%s",
					new Object[] { this.name, misaRiaSocketWrapper, this.mainSocketMap, Integer.valueOf(this.cachedMainSocketMap1.size()),
							Integer.valueOf(this.cachedMainSocketMap2.size()), Long.valueOf(currentSocketCount) });
		}
	}

	/**
	 * Closes every socket still in either map, clears both maps, and leaves the counter untouched.
	 * Each map has its own try, so an error on map 1 still lets map 2 be closed.
	 */
	public void closeAllSocketWithIOStreams() {
		try {
			try {
				Set<MisaRiaSocketWrapper> keySet = this.cachedMainSocketMap1.keySet();
				// Copying the keys to an array gives a fixed list to loop over while other threads
				// may still change the map.
				MisaRiaSocketWrapper[] misaRiaSocketWrappers = keySet.toArray(new MisaRiaSocketWrapper[0]);
				if (misaRiaSocketWrappers != null && misaRiaSocketWrappers.length > 0) {
					for (MisaRiaSocketWrapper misaRiaSocketWrapper : misaRiaSocketWrappers) {
						MisaRiaNetUtil.closeResourceOnSocketAndSocket(misaRiaSocketWrapper.getBaseSocket(), false);
						if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
							this.misaRiaLogger.log(5, LogMode.DEBUG, "socket container for server name:%s, cachedMainSocketMap1 already socket closed:" + misaRiaSocketWrapper);
						}
					}
				}
			} catch (Throwable e) {
				this.misaRiaLogger.log(52, LogMode.ERROR, "an error occurred during closeAllSocketWithIOStreams caused by:", e);
			}

			try {
				Set<MisaRiaSocketWrapper> keySet = this.cachedMainSocketMap2.keySet();
				MisaRiaSocketWrapper[] misaRiaSocketWrappers = keySet.toArray(new MisaRiaSocketWrapper[0]);
				if (misaRiaSocketWrappers != null && misaRiaSocketWrappers.length > 0) {
					for (MisaRiaSocketWrapper misaRiaSocketWrapper : misaRiaSocketWrappers) {
						MisaRiaNetUtil.closeResourceOnSocketAndSocket(misaRiaSocketWrapper.getBaseSocket(), false);
						if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
							this.misaRiaLogger.log(53, LogMode.DEBUG, "socket container for server name:%s, cachedMainSocketMap2 already socket closed:" + misaRiaSocketWrapper);
						}
					}
				}
			} catch (Throwable e) {
				this.misaRiaLogger.log(54, LogMode.ERROR, "an error occurred during closeAllSocketWithIOStreams caused by:", e);
			}

			this.cachedMainSocketMap1.clear();
			this.cachedMainSocketMap2.clear();
			this.mainSocketMap.clear();

			// The counter shown here is whatever remains after closing, since this method never
			// lowers it.
			if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				long socketCounter = this.atomicCounterLong.get();
				this.misaRiaLogger.log(55, LogMode.DEBUG,
						"socket container for server name:%s mainSocketMap after closing all socket procedure size is:%s and socket counter is:%s",
						new Object[] { this.name, Integer.valueOf(this.mainSocketMap.size()), Long.valueOf(socketCounter) });
			}
		} catch (Throwable th) {
			this.misaRiaLogger.log(56, LogMode.ERROR, "an error occurred during closing sockets caused by:", th);
		}
	}

	/**
	 * Waits without closing anything. For example, with timeout 5000 and a counter of 3, each
	 * round checks the counter and waits through the waiter until the counter is at most 0 or 5000
	 * ms have passed. A timeout of 0 or less ends after the first check.
	 */
	public void waitForCloseAllSocket(long timeout) {
		if (this.isWaitForFinishExecuteAllRequests) {
			this.misaRiaLogger.log(6, LogMode.INFO, "server name:" + this.name + " can wait for finish all requests");
			MisaRiaThreadWaiter _misaRiaThreadWaiter = null;

			long startTime = System.currentTimeMillis();

			// This waiter is separate from the control thread's and is given 1000 ms.
			_misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, 1000l, new MisaRiaThreadActivityLogger() {
				@Override
				public void logError(String message, Throwable th) {
					MisaRiaSocketContainer.this.misaRiaLogger.log(6, LogMode.ERROR, message, th);
				}
			});

			// Registered only for the length of the loop and unregistered right after it.
			this.misaRiaThreadWaiterManager.registerThread(_misaRiaThreadWaiter);

			while (true) {
				try {
					long socketCounter = this.atomicCounterLong.get();
					if (socketCounter <= 0l) {
						if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
							this.misaRiaLogger.log(62, LogMode.DEBUG, "server name:" + this.name + " socket counter is:" + socketCounter + " and now all socket are closed");
						}
						break;
					} else {
						if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
							this.misaRiaLogger.log(63, LogMode.DEBUG,
									"server name:" + this.name + "socket counter is:" + socketCounter + " and now waits to close all socket or wait on timeout for executing threads");
						}
					}
				} catch (Throwable th) {
					// An error is logged and the loop still goes on to the timeout check, so a
					// failure cannot keep it looping without a bound.
					this.misaRiaLogger.log(64, LogMode.ERROR, "an error occurred during control socket count and time to close all socket caused by:", th);

				}
				if (System.currentTimeMillis() - startTime < timeout) {
					if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
						this.misaRiaLogger.log(66, LogMode.DEBUG, "wait");
					}
					_misaRiaThreadWaiter.waitThread();
				} else {
					if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
						this.misaRiaLogger.log(65, LogMode.DEBUG,
								"server name:" + this.name + " time out occurred during wait to finish executing all active threads and now all socket will be closed");
					}
					break;
				}
			}

			this.misaRiaThreadWaiterManager.unregisterThread(_misaRiaThreadWaiter);
		} else {
			// With waiting disabled, the method returns at once and the caller moves straight on.
			this.misaRiaLogger.log(67, LogMode.INFO, "server name:" + this.name + " can not wait for finish all requests");
		}
	}

	/**
	 * Clearing the flag lets the loop exit at its next check, which can be mid-map or after the
	 * current wait.
	 */
	public void stopSocketTimeLifeControlThread() {
		try {
			this.runControlThread = false;
			this.misaRiaThreadWaiterManager.unregisterThread(this.misaRiaThreadWaiter);
		} catch (Throwable th) {
			this.misaRiaLogger.log(7, LogMode.ERROR, "socket container for server name:" + this.name + " control thread was interrupted on exit procedure with error caused by:", th);
		}
		if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
			this.misaRiaLogger.log(72, LogMode.DEBUG, "socket container for server name:" + this.name + " stopSocketTimeLifeControlThread correctly stopped");
		}
	}

	public void startSocketTimeLifeControlThread(int socketTimeLife) {

		// A life of 0 or less is replaced by 50000 ms.
		if (socketTimeLife <= 0) {
			socketTimeLife = 50000;
		}

		final int _socketTimeLife = socketTimeLife;

		this.runControlThread = true;

		this.controlThread = new Thread(new Runnable() {
			// Fields of the Runnable are reused on every cycle rather than created anew.
			Map<MisaRiaSocketWrapper, MisaRiaSocketWrapper> tempMap = null;
			MisaRiaSocketWrapper[] misaRiaSocketWrapperAsArray = null;
			Set<MisaRiaSocketWrapper> keySet = null;

			@Override
			public void run() {

				// Stored on the container so that stopSocketTimeLifeControlThread can unregister
				// it.
				MisaRiaSocketContainer.this.misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, MisaRiaSocketContainer.this.WAIT_TIMEOUT, new MisaRiaThreadActivityLogger() {
					@Override
					public void logError(String message, Throwable th) {
						MisaRiaSocketContainer.this.misaRiaLogger.log(8, LogMode.ERROR, message, th);
					}
				});

				MisaRiaSocketContainer.this.misaRiaThreadWaiterManager.registerThread(MisaRiaSocketContainer.this.misaRiaThreadWaiter);

				while (MisaRiaSocketContainer.this.runControlThread) {
					try {

						// swap the active map and inspect the one that was active before
						if (MisaRiaSocketContainer.this.mainSocketMap.getName().equals(MisaRiaSocketContainer.this.cachedMainSocketMap1.getName())) {
							MisaRiaSocketContainer.this.mainSocketMap = MisaRiaSocketContainer.this.cachedMainSocketMap2;
							this.tempMap = MisaRiaSocketContainer.this.cachedMainSocketMap1;
						} else {
							MisaRiaSocketContainer.this.mainSocketMap = MisaRiaSocketContainer.this.cachedMainSocketMap1;
							this.tempMap = MisaRiaSocketContainer.this.cachedMainSocketMap2;
						}

						try {
							this.keySet = this.tempMap.keySet();

							this.misaRiaSocketWrapperAsArray = this.keySet.toArray(new MisaRiaSocketWrapper[0]);

							if (this.misaRiaSocketWrapperAsArray != null && this.misaRiaSocketWrapperAsArray.length > 0) {

								// Checked again before the sweep, and the for condition checks it
								// on every socket, so a stop ends the sweep early.
								if (!MisaRiaSocketContainer.this.runControlThread) {
									break;
								}

								for (int i = 0; i < this.misaRiaSocketWrapperAsArray.length && MisaRiaSocketContainer.this.runControlThread; i++) {
									MisaRiaSocketWrapper misaRiaSocketWrapper = this.misaRiaSocketWrapperAsArray[i];

									long currentTime = System.currentTimeMillis();

									// Age in milliseconds since the socket's start time, compared
									// with _socketTimeLife.
									long difference = currentTime - misaRiaSocketWrapper.getStartTimeInMillis();

									// A socket this old is closed whatever its state; closing the
									// wrapper counts it down, once. A finished one is just removed
									// from the map.
									if (difference >= _socketTimeLife) {
										try {
											try {
												// Its own try lets a failed removal still go on to
												// close the socket.
												this.tempMap.remove(misaRiaSocketWrapper);
											} catch (Throwable e) {
												MisaRiaSocketContainer.this.misaRiaLogger.log(82, LogMode.ERROR,
														"server name:" + MisaRiaSocketContainer.this.name + " - an error occurred during remove from factory caused by:", e);
											}

											// Called with false here, while the keep-alive branch
											// below passes true.
											MisaRiaNetUtil.closeResourceOnMisaRiaWrapperSocketAndSocket(misaRiaSocketWrapper, false);

											MisaRiaSocketContainer.this.misaRiaLogger.log(84, LogMode.WARN, "timeout occurred on socket:" + misaRiaSocketWrapper);

										} catch (Throwable th) {

											MisaRiaSocketContainer.this.misaRiaLogger.log(85, LogMode.ERROR,
													"socket container for server name:" + MisaRiaSocketContainer.this.name + " - an error occurred during closing resources on socket caused by:", th);
										}
									} else if (misaRiaSocketWrapper.isFinishConnection()) {
										// A finished socket is only dropped from the map; it is
										// neither closed nor counted down here.
										this.tempMap.remove(misaRiaSocketWrapper);
									} else if (misaRiaSocketWrapper.isFinishConnectionOnKeepAliveOverNetProtocol()) {
										// Age is measured from the socket's start time, not from
										// the end of its last request. A keep-alive socket older
										// than its keep-alive time is closed (which counts it down)
										// and removed in one step.
										if (difference >= misaRiaSocketWrapper.getKeepAliveOverNetProtocolTime()) {
											// A keep-alive socket still younger than its
											// keep-alive time is left in the map for a later
											// sweep.
											MisaRiaNetUtil.closeResourceOnMisaRiaWrapperSocketAndSocket(misaRiaSocketWrapper, true);
											this.tempMap.remove(misaRiaSocketWrapper);
										}
									}
								}
							}
						} catch (Throwable th) {
							MisaRiaSocketContainer.this.misaRiaLogger.log(85, LogMode.ERROR,
									"socket container for server name:" + MisaRiaSocketContainer.this.name + " - an error occurred inner control thread caused by:", th);
							// Returning ends the control thread for good, and runControlThread
							// stays true until stop is called.
							return;
						}
					} catch (Throwable th) {
						// Unlike the inner catch, this one lets the loop continue to the next
						// cycle.
						MisaRiaSocketContainer.this.misaRiaLogger.log(86, LogMode.ERROR, "an error occurred during executing control thread caused by:", th);
					}

					// Pauses between cycles through the waiter built with WAIT_TIMEOUT.
					MisaRiaSocketContainer.this.misaRiaThreadWaiter.waitThread();
				}
			}
		});
		// Returns once the thread is started; the first sweep runs on the new thread.
		this.controlThread.start();
		if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
			this.misaRiaLogger.log(821, LogMode.DEBUG, "socket container for server name:" + this.name + " startSocketTimeLifeControlThread return ");
		}
	}
}
