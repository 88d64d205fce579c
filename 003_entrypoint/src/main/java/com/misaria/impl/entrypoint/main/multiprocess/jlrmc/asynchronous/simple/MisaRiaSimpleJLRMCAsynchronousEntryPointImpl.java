/*
 * Accepts asynchronous binary requests over a socket, queues each one as a task and acknowledges
 * it with a random task id, while a single background thread runs queued tasks through the process
 * manager. Two lists act as a double buffer. Request handlers append to whichever list mainList
 * points at. The control thread, under the same fair lock, points mainList at the other list and
 * then works through the one it took. Failed tasks stay in their list and are retried on later
 * passes until their probe counter exceeds howManyProbe. start must be called before any task is
 * processed, and stop ends the loop and empties both lists.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.simple;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.base.MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.sender.MisaRiaOutputParameterSender;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MisaRiaSimpleJLRMCAsynchronousEntryPointImpl extends MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint {

	// Lista glowna ktora jest uzywana podczas operacji
	private LinkedList<MisaRiaAsynchronousTask> mainList;
	// Lista pierwsza ktora uzywana jest przez kontroler do wykonywania zadan
	private LinkedList<MisaRiaAsynchronousTask> list1 = new LinkedList<MisaRiaAsynchronousTask>();
	// Lista druga ktora uzywana jest przez kontroler do wykonywania zadan
	private LinkedList<MisaRiaAsynchronousTask> list2 = new LinkedList<MisaRiaAsynchronousTask>();
	/**
	 * Fair lock, so request threads and the control thread acquire it in arrival order; it guards
	 * appends to mainList and the swap of which list mainList points at.
	 */
	private Lock taskLock = new ReentrantLock(true);
	// kontrola dzialania watka glownego
	private volatile boolean runControlThread = false;
	private Thread controlThread;
	// parametry sprawdzania zadan w liscie zadan
	// HOW_MANY_PROBE - ile razy sprawdzamy dane zadanie 
	private int howManyProbe;
	// DELAY_TIME_IN_MILLIS - minimalny czas w milisekundach od dodania zadania do proby jego wykonania
	private int delayTimeInMillis;
	private long SLEEP_TIMEOUT = 2000;
	/**
	 * Created on the control thread inside run, so it stays null until that thread has started;
	 * stop checks for this before unregistering.
	 */
	private MisaRiaThreadWrapper misaRiaThreadWrapper;
	private MisaRiaThreadActivityManager misaRiaThreadActivityManager;
	
	private static final String ERROR_CODE_001="MisaRiaSimpleAsynchronousEntryPointImpl.error.001";
	
	protected MisaRiaInputOutputConverter misaRiaInputOutputConverter;
	
	/**
	 * Zero delay and zero probe limit: a task becomes due once at least one millisecond has passed
	 * since it was queued, and a failing task's counter is never raised.
	 */
	public MisaRiaSimpleJLRMCAsynchronousEntryPointImpl(){
		this(0,0);
	}
	
	public MisaRiaSimpleJLRMCAsynchronousEntryPointImpl(int howManyProbe,int delayTimeInMillis,boolean logPeriodicOnDebug){
		super(logPeriodicOnDebug);
		this.howManyProbe = howManyProbe;
		this.delayTimeInMillis = delayTimeInMillis;
		mainList = list1;
		this.misaRiaThreadActivityManager=MisaRiaThreadActivityManager.getInstance();
		controlThread = new Thread(new TaskControl());
		misaRiaInputOutputConverter = new MisaRiaBinaryInputOutputConverterImpl();
	}
	
	public MisaRiaSimpleJLRMCAsynchronousEntryPointImpl(int howManyProbe,int delayTimeInMillis){
		this(howManyProbe,delayTimeInMillis,false);
	}

	/**
	 * Resets mainList to list1 and starts controlThread; because that Thread object is made once
	 * in the constructor and a Thread can be started only once, start can succeed only once per
	 * instance.
	 */
	@Override
	public void start() {
		mainList = list1;
		runControlThread = true;
		controlThread.start();
	}

	/**
	 * Clears the run flag first so the loop begins no further pass, then interrupts the thread and
	 * clears all lists, so queued tasks not yet executed are discarded rather than run.
	 */
	@Override
	public void stop() {
		runControlThread = false;
		if(misaRiaThreadWrapper!=null){
			this.misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
		}
		try{
			controlThread.interrupt();
		}catch(Throwable e){
			misaRiaLogger.log(3,LogMode.ERROR,"an error occurred during thread "
					+ "interrupted caused by:",e);
		}
		mainList.clear();
		list1.clear();
		list2.clear();
	}
	
	/**
	 * Builds a task with a fresh random hex id and the current time as its input time, appends it
	 * to mainList under taskLock, and replies with that id; the finally block closes the socket in
	 * every case, so the client gets only the acknowledgement, never the task's own result.
	 */
	@Override
	public void doBinaryAsynchronousInternalEntry(Socket socket,
			byte[] misaRiaInputParameterAsByteArray, String applicationName, String serviceName,
			String methodName, String busName, String sessionId, String requestId) {
		MisaRiaAsynchronousTask misaRiaAsynchronousTask = null;
		boolean wasAnswerToClient = false;
		String taskId=null;
		try{
			taskId=MisaRiaSecurityUtil.getSecureRandomHexString();
			misaRiaAsynchronousTask = new MisaRiaAsynchronousTask(taskId,applicationName, serviceName,
					methodName,busName,sessionId,requestId,
					misaRiaInputParameterAsByteArray,System.currentTimeMillis(),0);
			try{
				//zabezpiecz dostep do listy tasków
				taskLock.lock();
				//dodaj task na koniec listy
				mainList.addLast(misaRiaAsynchronousTask);
			}catch(Throwable th){
				misaRiaLogger.log(4,LogMode.ERROR,
						"an error occurred during add task:"+misaRiaAsynchronousTask+" into task list caused by:",th);
			}finally{
				//zwolnij dostep do listy tasków
				taskLock.unlock();
			}
			//wyslij potwierdzenie uruchomienia zadania
			MisaRiaOutputParameterSender.sendCorrectAddedAsynchronousTaskStatus(socket, taskId);
			// Set only after the acknowledgement is sent, so a later failure, such as in debug
			// logging, does not send a second, error reply on the same socket.
			wasAnswerToClient = true;
			if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
				misaRiaLogger.log(42,LogMode.DEBUG,
						"successfully added task:"+misaRiaAsynchronousTask+" into task list");
			}
		}catch(Throwable th){
			misaRiaLogger.log(43,LogMode.ERROR,
					"unexpected error occurred during send correct executing status for task:"+
							misaRiaAsynchronousTask+" caused by:",th);
			//jesli wystapil blad i nie zostala wyslana odpowiedz do klienta to odpowiedz
			if(!wasAnswerToClient){
				String errorMessage="";
				String stackTrace="";
				// In silent message mode the reply leaves out the task id, names and exception
				// message; in silent stack trace mode the stack trace stays an empty string.
				if(!isSilentErrorMessageMode){
					errorMessage = "unexpected error occurred during executing asynchronous task:"+taskId+" for "
							+ "application:"+applicationName+",service name:"+serviceName+",method name:"+
								methodName+",sessionId:"+sessionId+",requestId:"+requestId+
								",bus name:"+busName+" in "+this.getClass().getName()+" caused by:"+th.getMessage();
				}else{
					errorMessage = "unexpected error occurred during execute request, "
							+ "server is in silent message error mode, see logs for details";
				}
				if(!isSilentStackTraceMode){
					stackTrace = MisaRiaUtil.getStringFromThrowable(th);
				}
				MisaRiaOutputParameterSender.sendErrorMessage(socket,errorMessage, ERROR_CODE_001, stackTrace);
			}
		}finally{
			MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,true);
		}
	}
	
	/**
	 * Watek wykonujacy operacje asynchroniczne zdefiniowane w liscie taskow
	 */
	class TaskControl implements Runnable {

		@Override
		public void run() {
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
				misaRiaLogger.log(5,LogMode.DEBUG,"control thread started");
			}
			LinkedList<MisaRiaAsynchronousTask> tempList = null;
			// The wrapper is registered with the shared activity manager while this loop runs;
			// stop unregisters it.
			misaRiaThreadWrapper = new MisaRiaThreadWrapper(this,SLEEP_TIMEOUT,new MisaRiaThreadActivityLogger(){
				public void logError(String message, Throwable th) {
					misaRiaLogger.log(52,LogMode.ERROR,message, th);
				}
			});
			misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);
			while(runControlThread==true){
				try{
					// kolekcja reprezentuje tasku do usuniecia po wykonaniu wszystkich zadan
					LinkedList<MisaRiaAsynchronousTask> elementsToRemoveList = new LinkedList<MisaRiaAsynchronousTask>();
					try{
						//zabezpiecz dostep do listy taskow
						taskLock.lock();
						// After the swap, new requests go to the other list, so tempList is walked
						// without holding the lock. Tasks left in it are visited again on the pass
						// after next, together with any tasks appended meanwhile.
						if(mainList==list1){
							mainList=list2;
							tempList=list1;
						}else{
							mainList=list1;
							tempList=list2;
						}
					}catch(Throwable th){
						misaRiaLogger.log(53,LogMode.ERROR,
								"unexpected error has occurred during change reference on task list caused by:",th);
					}finally{
						//zwolnij dostep do listy taskow
						taskLock.unlock();
					}
					misaRiaThreadWrapper.waitThread();
					if(tempList!=null && tempList.size()>0){
						// Size is read once, and removals happen only after the loop, so every
						// index stays valid during the walk.
						int size = tempList.size();
						for(int i = 0;i<size;i++){
							MisaRiaAsynchronousTask misaRiaAsynchronousTask = tempList.get(i);
							long currentTime = System.currentTimeMillis();
							// jesli roznica pomiedzy biezacym czasem a czasem wejscia do listy 
							// zadan do wykonania zostala przekroczona nastepuje proba wykonania
							// zadania
							long differenceBetweenCurrentTimeAndInputTimeOfTask = 
									currentTime - misaRiaAsynchronousTask.getInputTimeInMillis();
							// The check is strictly greater. With delayTimeInMillis 500 and a task
							// queued at 1000, a check at 1500 gives 500 and skips the task, while
							// a check at 1501 runs it. A skipped task stays in the list.
							if(differenceBetweenCurrentTimeAndInputTimeOfTask>delayTimeInMillis){
								// jesli wartosc licznika jest mniejsza lub rowna wartosci max liczbie prob
								// uruchamienia zadania wykonaj zadanie
								if(misaRiaAsynchronousTask.getProbeCounter()<=howManyProbe){
									try{
										if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
											misaRiaLogger.log(54,LogMode.DEBUG,
													"executing task:"+misaRiaAsynchronousTask);
										}
										byte[] objectToProcess = misaRiaAsynchronousTask.getInputObject();
										misaRiaProcessManager.execute(misaRiaAsynchronousTask.getApplicationName(), objectToProcess);
										// jesli nie bylo bledu w trakcie wykonywania zadania to dopisz do kolekcji
										// zawierajacej zadania do usuniecia z listy
										elementsToRemoveList.addLast(misaRiaAsynchronousTask);
									}catch(Throwable th){
										misaRiaLogger.log(55,LogMode.ERROR,
												"an error occurred during executing task"+
														misaRiaAsynchronousTask+" caused by:",th);
										// jesli byl blad podczas wykonywania zadania to zwieksz liczbe sprob wykonania
										// zadania
										if(howManyProbe>0){
											misaRiaAsynchronousTask.incrementCounter();
										}
									}
								}else{
									elementsToRemoveList.addLast(misaRiaAsynchronousTask);
									misaRiaLogger.log(56,LogMode.WARN,
											"task:"+misaRiaAsynchronousTask+" can not be executed caused by counter "
											+ "is greater than probe limit:"+howManyProbe+" the task is lost");
								}
							}
						}
						try{
							// Executed and dropped tasks are removed together after the walk,
							// matched with equals. Failed tasks and tasks not yet due remain for a
							// later pass.
							tempList.removeAll(elementsToRemoveList);
							elementsToRemoveList.clear();
						}catch(Throwable e){
							misaRiaLogger.log(57,LogMode.ERROR,
									"an error occurred during clear temp task list caused by:",e);
						}
					}else{
						if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
							misaRiaLogger.log(58,LogMode.DEBUG,
									"task list is empty");
						}
					}
					
				}catch(Throwable th){
					misaRiaLogger.log(59,LogMode.ERROR,
							"an error occurred during executing control thread caused by:",th);
				}
			}
		}
	}

	/**
	 * Read by the control thread at each task check without taking taskLock, so a new limit
	 * applies from the next checks on.
	 */
	public void setHowManyProbe(int howManyProbe) {
		this.howManyProbe = howManyProbe;
	}

	/**
	 * Compared against each task's age on every check, so a change affects tasks already queued as
	 * well as new ones.
	 */
	public void setDelayTimeInMillis(int delayTimeInMillis) {
		this.delayTimeInMillis = delayTimeInMillis;
	}
}
