/*
 * Manages stream channels and their byte-array result elements, held in a storage object created
 * by class name, and removes channels either at once or after a delay. start() creates and starts
 * the storage, gives the garbage manager four callbacks into it, starts the garbage manager, and
 * registers a loop task that drains the queue of delayed removals. Each public channel operation
 * delegates to the storage and wraps its exception in MisaRiaChannelManagerException. The storage
 * field is assigned only in start(), so those operations need start() first, while stop() shuts
 * the pieces down again.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.channel.impl;

import com.misaria.impl.microservice.partofjlupin.asynchronous.garbage.channel.MisaRiaChannelGarbageManager;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel.MisaRiaChannelManager;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel.exception.MisaRiaChannelManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.MisaRiaChannelAbstractStorage;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.element.MisaRiaStreamChannelElement;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.exception.MisaRiaChannelAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.MisaRiaStreamChannelStatus;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.stream.MisaRiaStreamChannel;

import java.util.concurrent.LinkedBlockingQueue;

public class MisaRiaChannelManagerImpl implements MisaRiaChannelManager {
  /**
   * Kept only to be handed to the garbage manager in the constructor; nothing else here reads it.
   */
  private Integer garbageThreadAmount;

  /**
   * Passed to the garbage manager; the removal queue in this class does not use it.
   */
  private Long channelTimeOutInMilliseconds;

  private Long elementTimeOutInMilliseconds;

  private Integer waitTimeBetweenCheckingTaskInMillis;

  private MisaRiaLogger misaRiaLogger;

  private MisaRiaChannelGarbageManager misaRiaChannelGarbageManager;

  /**
   * Fully qualified class name resolved by reflection in start(); a no-argument instance of it
   * becomes the storage.
   */
  private String storageClassName;

  /**
   * Null until start() assigns it, so channel operations called earlier have no storage to
   * delegate to.
   */
  private MisaRiaChannelAbstractStorage misaRiaChannelAbstractStorage;

  /**
   * Set true only at the end of a fully successful start() and false at the end of stop().
   */
  private boolean isStarted = false;

  /**
   * A LinkedBlockingQueue lets the loop task iterate and remove entries while other threads add to
   * it, because its iterator is weakly consistent and never throws
   * ConcurrentModificationException.
   */
  private LinkedBlockingQueue<StreamChannelToRemove> streamChannelToRemoves;

  /**
   * Identifier returned when the loop task is registered; stop() needs it to stop that task.
   */
  private String loopTaskId;

  public MisaRiaChannelManagerImpl(Integer garbageThreadAmount,
                                  Long channelTimeOutInMilliseconds,
                                  Long elementTimeOutInMilliseconds,
                                  Integer waitTimeBetweenCheckingTaskInMillis,
                                  String storageClassName,
                                  MisaRiaLogger misaRiaLogger) {
    this.garbageThreadAmount = garbageThreadAmount;
    this.channelTimeOutInMilliseconds = channelTimeOutInMilliseconds;
    this.elementTimeOutInMilliseconds = elementTimeOutInMilliseconds;
    this.waitTimeBetweenCheckingTaskInMillis = waitTimeBetweenCheckingTaskInMillis;
    this.misaRiaLogger = misaRiaLogger;
    this.storageClassName = storageClassName;
    this.streamChannelToRemoves = new LinkedBlockingQueue<>();
    // The garbage manager exists from construction, but it receives its storage callbacks only in
    // start().
    this.misaRiaChannelGarbageManager = new MisaRiaChannelGarbageManager(garbageThreadAmount,
      channelTimeOutInMilliseconds,
      elementTimeOutInMilliseconds,
      waitTimeBetweenCheckingTaskInMillis,
      misaRiaLogger);
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void start() throws MisaRiaChannelManagerException {
    // A repeated start() returns at once, so the storage is not created again.
    if (isStarted) {
      return;
    }
    try {
      // The storage class is instantiated by name and must implement MisaRiaChannelAbstractStorage,
      // or the cast fails and start() throws.
      misaRiaChannelAbstractStorage = (MisaRiaChannelAbstractStorage) MisaRiaUtil.generateNewObjectByReflection(storageClassName, null, null);
      misaRiaChannelAbstractStorage.start();

      // The garbage manager passes the channel id as args[0]; storage errors are logged rather
      // than thrown back to it.
      misaRiaChannelGarbageManager.registerDeleteChannelFunction(new MisaRiaCallbackWithArgsFunction() {
        @Override
        public void call(Object[] args) {
          try {
            String channelId = (String) args[0];
            misaRiaChannelAbstractStorage.removeStreamChannel(channelId);
          } catch (MisaRiaChannelAbstractStorageException e) {
            misaRiaLogger.log(1, LogMode.ERROR,
              "an unexpected error occurred during removing streamchannel caused by:", e);
          }
        }
      });

      // Here args[0] is the channel id and args[1] the element id, in that order.
      misaRiaChannelGarbageManager.registerDeleteProperElementInChannelFunction(new MisaRiaCallbackWithArgsFunction() {
        @Override
        public void call(Object[] args) {
          try {
            String channelId = (String) args[0];
            String elementId = (String) args[1];
            misaRiaChannelAbstractStorage.removeStreamChannelElement(channelId, elementId);
          } catch (MisaRiaChannelAbstractStorageException e) {
            misaRiaLogger.log(2, LogMode.ERROR,
              "an unexpected error occurred during removing element in streamchannel caused by:", e);
          }
        }
      });

      // Returns the storage's whole channel map through an unchecked cast to whatever T the caller
      // expects; any failure surfaces as IllegalStateException.
      misaRiaChannelGarbageManager.registerGetChannelsFunction(new MisaRiaCallbackWithResultFunction() {
        @Override
        public <T> T call() throws Throwable {
          try {
            return (T) misaRiaChannelAbstractStorage.getStreamChannelMap();
          } catch (Exception e) {
            throw new IllegalStateException("can not getting channels caused by:", e);
          }
        }
      });

      // Returns the elements of the channel whose id is args[0], cast to the caller's T, with
      // failures rethrown as IllegalStateException.
      misaRiaChannelGarbageManager.registerGetChannelCurrentElementsFunction(new MisaRiaCallbackWithArgsAndResultFunction() {
        @Override
        public <T> T call(Object[] args) throws Throwable {
          try {
            String channelId = (String) args[0];
            return (T) misaRiaChannelAbstractStorage.getStreamChannelElements(channelId);
          } catch (Exception e) {
            throw new IllegalStateException("can not getting streamchannel`s current elements caused by:", e);
          }
        }
      });

      // Started only after all four callbacks above have been registered.
      misaRiaChannelGarbageManager.start();

      MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();
      // The task is registered on the shared loop manager singleton and keeps its id so stop() can
      // end it.
      loopTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
        @Override
        public void call() {
          if (streamChannelToRemoves == null) {
            return;
          }
          // The time is read once per pass and compared with each entry. For example, an entry
          // queued at 10,000 with delay 5,000 is removed on a pass whose currentTime is 15,000 or
          // more; a pass at 14,999 leaves it for later.
          long currentTime = System.currentTimeMillis();
          for (StreamChannelToRemove streamChannelToRemove : streamChannelToRemoves) {
            long startTime = streamChannelToRemove.startTime;
            int delayTime = streamChannelToRemove.delay;
            if (currentTime - startTime >= delayTime) {
              String streamChannelId = streamChannelToRemove.streamId;
              try {
                // The entry leaves the queue only after the storage removal succeeds; on failure
                // it is logged and stays queued, so the next pass tries again.
                removeStreamChannelImmediately(streamChannelId);
                streamChannelToRemoves.remove(streamChannelToRemove);
              } catch (MisaRiaChannelManagerException e) {
                misaRiaLogger.log(2, LogMode.ERROR,
                  "an error occurred during removing stream channel:" + streamChannelId + " caused by:", e);
              }
            }
          }
        }
      }, 3000, misaRiaLogger);
      // Set only when every step has succeeded. Any failure leaves the manager not started and is
      // wrapped in a MisaRiaChannelManagerException.
      this.isStarted = true;
    } catch (Throwable e) {
      throw new MisaRiaChannelManagerException("an unexpected error occurred during starting caused by:", e);
    }
  }

  @Override
  public void stop() throws MisaRiaChannelManagerException {
    try {
      // This exception is thrown inside the try, so the catch below wraps it and the caller sees
      // it as the cause of a second MisaRiaChannelManagerException.
      if (!isStarted) {
        throw new MisaRiaChannelManagerException("MisaRiaChannelManager is not running, invoke start() method first");
      }
      // If stopping the storage throws, the remaining steps are skipped and isStarted stays true.
      misaRiaChannelAbstractStorage.stop();
      misaRiaChannelGarbageManager.stop();
      // Pending delayed removals are dropped, not carried out.
      streamChannelToRemoves.clear();
      MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();
      // A failure to stop the loop task is only logged, so the manager is still marked as stopped.
      try {
        misaRiaLoopManager.stopFunction(loopTaskId);
      } catch (MisaRiaLoopManagerException e) {
        misaRiaLogger.log(3, LogMode.ERROR,
          "an error occurred during stopping checking loop caused by:", e);
      }
      isStarted = false;
    } catch (Throwable throwable) {
      throw new MisaRiaChannelManagerException("an unexpected error occurred during stopping caused by:", throwable);
    }
  }

  @Override
  public void saveStreamChannel(String streamId) throws MisaRiaChannelManagerException {
    try {
      // The new channel is stored under its own id with an open status stamped with the current
      // time.
      misaRiaChannelAbstractStorage.saveStreamChannel(streamId,
        new MisaRiaStreamChannel(streamId,
          new MisaRiaStreamChannelStatus(System.currentTimeMillis(),
            MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN))
      );
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during saving streamchannel caused by:", e);
    }
  }

  @Override
  public void removeStreamChannelImmediately(String streamId) throws MisaRiaChannelManagerException {
    try {
      misaRiaChannelAbstractStorage.removeStreamChannel(streamId);
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during removing streamchannel caused by:", e);
    }
  }

  @Override
  public void removeStreamChannelWithDelay(String streamId, int delayInMillis) throws MisaRiaChannelManagerException {
    try {
      // Only the request time and delay are recorded; the loop task performs the removal on its
      // first pass after the delay has passed, so a delay of 0 removes the channel on the next
      // pass. The queue is created in the constructor, so this call works even before start().
      streamChannelToRemoves.add(new StreamChannelToRemove(streamId, System.currentTimeMillis(), delayInMillis));
    } catch (Throwable throwable) {
      throw new MisaRiaChannelManagerException("an error occurred during scheduling streamchannel to remove caused by:", throwable);
    }
  }

  @Override
  public MisaRiaStreamChannelStatusType getMisaRiaStreamChannelStatusType(String streamId) throws MisaRiaChannelManagerException {
    try {
      MisaRiaStreamChannel misaRiaStreamChannel = misaRiaChannelAbstractStorage.getMisaRiaStreamChannel(streamId);
      // A missing channel is reported as the NOT_EXISTS status instead of an exception.
      if (misaRiaStreamChannel == null) {
        return MisaRiaStreamChannelStatusType.STREAM_CHANNEL_NOT_EXISTS;
      }
      MisaRiaStreamChannelStatus misaRiaStreamChannelStatus = misaRiaStreamChannel.getMisaRiaStreamChannelStatus();
      return misaRiaStreamChannelStatus.getMisaRiaStreamChannelStatusType();
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during getting streamchannel status caused by:", e);
    }
  }

  @Override
  public void putResultToStreamChannel(String streamId, byte[] result) throws MisaRiaChannelManagerException {
    try {
      // Each element gets its creation time and a fresh random hex id, then is appended as the
      // channel's next element.
      misaRiaChannelAbstractStorage.putNextStreamChannelElement(streamId,
        new MisaRiaStreamChannelElement(System.currentTimeMillis(),
          MisaRiaSecurityUtil.getUUIDSecureRandomHexString(),
          result));
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during putting next result to streamchannel caused by:", e);
    }
  }

  @Override
  public byte[] getNextResultFromStreamChannel(String streamId) throws MisaRiaChannelManagerException {
    try {
      // Returns the content of the next element; this method removes nothing itself, as
      // removeNextResultFromStreamChannel makes its own storage call for that.
      MisaRiaStreamChannelElement misaRiaStreamChannelElement = misaRiaChannelAbstractStorage.getNextStreamChannelElement(streamId);
      return misaRiaStreamChannelElement.getContent();
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during getting next result from streamchannel caused by:", e);
    }
  }

  @Override
  public void removeNextResultFromStreamChannel(String streamId) throws MisaRiaChannelManagerException {
    try {
      misaRiaChannelAbstractStorage.removeNextStreamChannelElement(streamId);
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during removing next result from streamchannel caused by:", e);
    }
  }

  @Override
  public Boolean isNextElementInStreamChannel(String streamId) throws MisaRiaChannelManagerException {
    try {
      // Returns the storage's Boolean as is, so callers can check for a next element before
      // reading it.
      return misaRiaChannelAbstractStorage.isNextStreamChannelElement(streamId);
    } catch (MisaRiaChannelAbstractStorageException e) {
      throw new MisaRiaChannelManagerException("an error occurred during checking results in streamchannel caused by:", e);
    }
  }

  /**
   * One pending delayed removal; the loop task reads these fields directly and compares
   * currentTime minus startTime with delay, all in milliseconds.
   */
  class StreamChannelToRemove {
    private long startTime;

    private int delay;

    private String streamId;

    public StreamChannelToRemove(String streamId, long startTime, int delay) {
      this.streamId = streamId;
      this.startTime = startTime;
      this.delay = delay;
    }
  }
}
