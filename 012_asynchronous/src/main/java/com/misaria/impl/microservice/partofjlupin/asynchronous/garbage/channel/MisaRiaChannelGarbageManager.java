/*
 * Runs a background sweep that removes expired channels and expired elements through callbacks.
 * start() builds a waiter, a single-thread loop executor and a fixed pool, then submits
 * checkChannelsStorage. Each cycle, the loop fetches the channel map and hands each entry to a
 * GarbageChannelTaskCallable on the pool. The loop then sleeps through the waiter. Each task
 * deletes the whole channel once its put time is past the channel timeout; otherwise it deletes
 * each of its elements past the element timeout. The four register methods should be called before
 * start(). A missing callback raises a NullPointerException that the catch blocks log on every
 * cycle.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.garbage.channel;

import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.element.MisaRiaStreamChannelElement;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.stream.MisaRiaStreamChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MisaRiaChannelGarbageManager {

	private Integer garbageThreadAmount;

	private Long channelTimeOutInMilliseconds;

	private Long elementTimeOutInMilliseconds;

	private Integer waitTimeBetweenCheckingTaskInMillis;

	private MisaRiaLogger misaRiaLogger;

	private ExecutorService mainLoopExecutorService;

	private ExecutorService garbageExecutorService;

	private boolean isStarted = false;

	private boolean mustRunning = false;

	private MisaRiaCallbackWithArgsFunction deleteChannelFunction;

	private MisaRiaCallbackWithResultFunction getChannelsFunction;

	private MisaRiaCallbackWithArgsFunction deleteProperElementInChannelFunction;

	private MisaRiaCallbackWithArgsAndResultFunction getChannelCurrentElementsFunction;

	private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

	private MisaRiaThreadWaiter waitThreadWrapper;

	/**
	 * Only stores the settings. Threads and executors are created later, in start().
	 */
	public MisaRiaChannelGarbageManager(Integer garbageThreadAmount, Long channelTimeOutInMilliseconds,
			Long elementTimeOutInMilliseconds, Integer waitTimeBetweenCheckingTaskInMillis,
			MisaRiaLogger misaRiaLogger) {
		this.garbageThreadAmount = garbageThreadAmount;
		this.channelTimeOutInMilliseconds = channelTimeOutInMilliseconds;
		this.elementTimeOutInMilliseconds = elementTimeOutInMilliseconds;
		this.waitTimeBetweenCheckingTaskInMillis = waitTimeBetweenCheckingTaskInMillis;
		this.misaRiaLogger = misaRiaLogger;
		misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
	}

	public void start() {
		if (isStarted) {
			throw new IllegalStateException("garbage manager is already started");
		}

		// The waiter must exist before the loop is submitted, because each cycle ends in
		// waitThread().
		waitThreadWrapper = new MisaRiaThreadWaiter(this, waitTimeBetweenCheckingTaskInMillis,
				new MisaRiaThreadActivityLogger() {
					@Override
					public void logError(String message, Throwable th) {
						misaRiaLogger.log(1, LogMode.ERROR, message, th);
					}
				});
		misaRiaThreadWaiterManager.registerThread(waitThreadWrapper);

		mustRunning = true;

		// stop() sets both executors to null, so a restart after stop() always creates fresh ones
		// here. A shut-down executor would refuse new tasks.
		if (mainLoopExecutorService == null) {
			mainLoopExecutorService = Executors.newSingleThreadExecutor();
		}

		if (garbageExecutorService == null) {
			garbageExecutorService = Executors.newFixedThreadPool(garbageThreadAmount);
		}

		isStarted = true;

		// Submitted last, after mustRunning is true; otherwise the loop's while check would end it
		// at once.
		mainLoopExecutorService.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				checkChannelsStorage();
				return null;
			}
		});
	}

	/**
	 * Calling stop() twice, or before start(), throws.
	 */
	public void stop() {
		if (!isStarted == true) {
			throw new IllegalStateException("garbage manager is already not started");
		}

		// Cleared first, so the loop exits at its next while check. shutdownNow also interrupts
		// the loop thread and any running garbage tasks.
		mustRunning = false;

		if (garbageExecutorService != null && !garbageExecutorService.isShutdown()) {
			garbageExecutorService.shutdownNow();
			garbageExecutorService = null;
		}

		if (mainLoopExecutorService != null && !mainLoopExecutorService.isShutdown()) {
			mainLoopExecutorService.shutdownNow();
			mainLoopExecutorService = null;
		}

		misaRiaThreadWaiterManager.unregisterThread(waitThreadWrapper);

		isStarted = false;
	}

	public void registerGetChannelsFunction(MisaRiaCallbackWithResultFunction getChannelsFunction) {
		this.getChannelsFunction = getChannelsFunction;
	}

	public void registerDeleteChannelFunction(MisaRiaCallbackWithArgsFunction deleteChannelFunction) {
		this.deleteChannelFunction = deleteChannelFunction;
	}

	public void registerDeleteProperElementInChannelFunction(
			MisaRiaCallbackWithArgsFunction deleteProperElementInChannelFunction) {
		this.deleteProperElementInChannelFunction = deleteProperElementInChannelFunction;
	}

	public void registerGetChannelCurrentElementsFunction(
			MisaRiaCallbackWithArgsAndResultFunction getChannelCurrentElementsFunction) {
		this.getChannelCurrentElementsFunction = getChannelCurrentElementsFunction;
	}

	/**
	 * Runs on the single loop thread until stop(). Tasks are only submitted, not awaited, so a
	 * slow channel does not hold up the next cycle.
	 */
	private void checkChannelsStorage() {
		while (mustRunning) {
			try {
				Map<String, MisaRiaStreamChannel> misaRiaStreamChannelMap = (Map<String, MisaRiaStreamChannel>) getChannelsFunction
						.call();

				// A null or empty map means there is nothing to check this cycle, but the loop
				// still waits below.
				if (misaRiaStreamChannelMap != null && misaRiaStreamChannelMap.size() > 0) {
					for (Map.Entry<String, MisaRiaStreamChannel> entry : misaRiaStreamChannelMap.entrySet()) {
						garbageExecutorService.submit(new GarbageChannelTaskCallable(entry));
					}
				}
			} catch (Throwable th) {
				misaRiaLogger.log(8, LogMode.ERROR,
						"an unexpected error occurred during garbage queue task caused by:", th);
			}
			// Called after both success and error, so repeated failures do not spin the thread
			// without pause.
			waitThreadWrapper.waitThread();
		}
	}

	/**
	 * Checks the channel timeout first, then the timeouts of its current elements.
	 */
	private class GarbageChannelTaskCallable implements Callable<Void> {

		private Map.Entry<String, MisaRiaStreamChannel> entry;

		public GarbageChannelTaskCallable(Map.Entry<String, MisaRiaStreamChannel> entry) {
			this.entry = entry;
		}

		@Override
		public Void call() throws Exception {

			// Declared outside the try so the catch log can name the channel. It stays null if
			// reading the entry fails.
			String channelId = null;

			try {
				channelId = entry.getKey();
				MisaRiaStreamChannel misaRiaStreamChannel = entry.getValue();

				// Read once, so the channel and all of its elements are judged against the same
				// instant.
				long currentTime = System.currentTimeMillis();

				long differenceCreateChannel = currentTime - misaRiaStreamChannel.getMisaRiaStreamChannelStatus()
						.getPutTimeInMillis();

				// The limit is inclusive: put at 1000 ms, now 6000 ms and a timeout of 5000 ms
				// gives a difference of 5000, so the channel is deleted.
				if (differenceCreateChannel >= channelTimeOutInMilliseconds) {
					deleteChannelFunction.call(new Object[] { channelId });

					// The debug check avoids building the message string when debug logging is
					// off.
					if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
						misaRiaLogger.log(8, LogMode.DEBUG, "removing streamchannel:" + channelId
								+ " caused by time out:" + channelTimeOutInMilliseconds + " occurred");
					}
					// A deleted channel's elements are not checked.
					return null;
				}

				List<MisaRiaStreamChannelElement> misaRiaStreamChannelElements = (List<MisaRiaStreamChannelElement>) getChannelCurrentElementsFunction
						.call(new Object[] { channelId });

				// A null list skips the element pass. An element that is not yet due is left in
				// place until a later cycle.
				if (misaRiaStreamChannelElements != null) {
					for (MisaRiaStreamChannelElement misaRiaStreamChannelElement : misaRiaStreamChannelElements) {
						long differenceCreateElement = currentTime - misaRiaStreamChannelElement.getPutTimeInMilliseconds();

						// Example: an element put at 2000 ms, with now 6000 ms and an element
						// timeout of 3000 ms, gives a difference of 4000, so it is removed by
						// channel and element id.
						if (differenceCreateElement >= elementTimeOutInMilliseconds) {
							String elementId = misaRiaStreamChannelElement.getElementId();

							deleteProperElementInChannelFunction.call(new Object[] { channelId, elementId });

							if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
								misaRiaLogger.log(82, LogMode.DEBUG, "removing element:" + elementId
										+ " in streamchannel:" + channelId + " caused by time out:"
										+ elementTimeOutInMilliseconds + " occurred");
							}
						}
					}
				}

			} catch (Throwable th) {
				// Failures are logged here and call() returns null, so the pool's Future never
				// completes with an exception.
				misaRiaLogger.log(83, LogMode.ERROR,
						"an error occurred during garbage streamchannel:" + channelId + " caused by:", th);
			}
			return null;
		}
	}

}
