/*
 * Serves queue requests for a microservice: each accepted socket carries one request, which
 * doEntry reads, deserializes into an input parameter and routes by the queue operation type
 * stored in that parameter's map. Each sequence method runs a service call through the inherited
 * misaRiaServiceProcessor and then talks to the peer in control-tagged frames. The usual shape is
 * a tag 3 frame, a tag 3 reply that must carry the same transmission token, and a closing tag 0 or
 * tag 1 frame. Work that follows a confirmed exchange, such as commit status changes, clean-up and
 * task bodies, is submitted to a fixed thread pool after the peer has been answered. Results of
 * executed tasks are forwarded through a delegator backed by a priority load balancer. start must
 * run before any request is served, because it creates the pool and the delegator that the
 * sequences and stop use.
 */
package com.misaria.impl.entrypoint.microservice.queue;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.enums.queue.MisaRiaQueueKey;
import com.misaria.common.enums.queue.MisaRiaQueueOperationSequenceType;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.client.delegator.balance.MisaRiaQueueLoadBalancerDelegatorImpl;
import com.misaria.impl.entrypoint.microservice.base.MisaRiaBaseAbstractMicroserviceEntryPoint;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNoInputDataAvailableException;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.queue.MisaRiaCommunicationQueueProtocolUtil;
import com.misaria.impl.util.communication.protocol.queue.helper.MisaRiaCommunicationQueueProtocolUtilHelper;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Extends the base entry point, which provides the misaRiaServiceProcessor field used by every
 * sequence here and the start and stop behaviour that the overrides below call first.
 */
public class MisaRiaQueueMicroserviceEntryPointImpl extends MisaRiaBaseAbstractMicroserviceEntryPoint {

	/**
	 * Created in start with threadAmount threads and reset to null by stop after shutdownNow.
	 * Sequences submit follow-up work here only after they have sent their last frame, so pool
	 * tasks never touch the socket.
	 */
	private ExecutorService asynchronousInvokerThreadPool;
	/**
	 * Built anew on every start. Only the pool task of doStartExecuteTaskCommunicationSequence
	 * uses it, to send a finished task's output on as a PUT_TASK_RESULT_SEQUENCE request. stop
	 * stops it last.
	 */
	private MisaRiaDelegator misaRiaDelegator;
	
	/**
	 * Passed unboxed to Executors.newFixedThreadPool, so null throws NullPointerException and a
	 * value below one throws IllegalArgumentException when start runs.
	 */
	private Integer threadAmount;
	/**
	 * Handed to the priority load balancer together with repeatsAmount. repeatsAmount is also
	 * given to the delegator, so one setting bounds repeats at both levels.
	 */
	private Integer howOftenCheckingServerInMillis;
	private Integer repeatsAmount;
	/**
	 * Given to the delegator only, as the pause between repeated probes.
	 */
	private Integer timeToWaitBetweenRepeatProbeInMillis;
	
	/**
	 * These five collaborators are looked up once in the constructor and kept for the life of the
	 * instance, so later changes in the container or singletons are not seen here.
	 */
	private MisaRiaLogger misaRiaLogger;
	private MisaRiaSerializer misaRiaSerializer;
	private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;
	private MisaRiaCommunicationQueueProtocolUtilHelper misaRiaCommunicationQueueProtocolUtilHelper;
	private MisaRiaCommunicationQueueProtocolUtil misaRiaCommunicationQueueProtocolUtil;
	
	/**
	 * Only stores the four settings and looks up shared collaborators. No thread, balancer or
	 * delegator exists until start is called.
	 */
	public MisaRiaQueueMicroserviceEntryPointImpl(
			Integer threadAmount,
			Integer howOftenCheckingServerInMillis,
			Integer repeatsAmount,
			Integer timeToWaitBetweenRepeatProbeInMillis) {
		this.threadAmount = threadAmount;
		this.howOftenCheckingServerInMillis = howOftenCheckingServerInMillis;
		this.repeatsAmount = repeatsAmount;
		this.timeToWaitBetweenRepeatProbeInMillis = timeToWaitBetweenRepeatProbeInMillis;
		
		misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
		misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
		misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
		misaRiaCommunicationQueueProtocolUtilHelper = MisaRiaCommunicationQueueProtocolUtilHelper.getInstance();
		misaRiaCommunicationQueueProtocolUtil = MisaRiaCommunicationQueueProtocolUtil.getInstance();
	}
	
	/**
	 * Prepares the pool, balancer and delegator that request handling needs. It runs after the
	 * base start so that the base state is set up first.
	 */
	@Override
	public void start() {
		super.start();
		
		// An existing pool is kept across repeated start calls. stop sets the field back to null,
		// so a start after stop creates a fresh pool instead of reusing a shut-down one.
		if(asynchronousInvokerThreadPool == null) {
			asynchronousInvokerThreadPool = Executors.newFixedThreadPool(threadAmount);
		}
		
		// A new balancer and delegator replace any earlier ones on each start, even when the pool
		// is kept. Any delegator from an earlier start is not stopped here.
		MisaRiaLoadBalancer misaRiaLoadBalancer = new 
				MisaRiaPriorityLoadBalancerImpl(misaRiaLogger, 
											   howOftenCheckingServerInMillis, 
											   repeatsAmount, 
											   MisaRiaBalancerType.INNER_MICROSERVICE);
		
		// The delegator wraps the balancer just built, so every delegated result goes through
		// priority balancing with the same repeat count.
		misaRiaDelegator = new 
				MisaRiaQueueLoadBalancerDelegatorImpl(misaRiaLoadBalancer,
													 misaRiaSerializer,
													 timeToWaitBetweenRepeatProbeInMillis,
													 repeatsAmount);
	}
	
	/**
	 * Waits until the pool reports no active threads, then shuts the pool down and stops the
	 * delegator. This assumes start has run, since the pool field is cast and read without a null
	 * check before the loop.
	 */
	@Override
	public void stop() {
		super.stop();
		
		
		// Declared outside the try so the finally block can unregister it. It stays null only if
		// its constructor throws.
		MisaRiaThreadWaiter _misaRiaThreadWaiter = null;
		
		try {
		
			// The waiter is tied to this object with the value 1000L, and its errors are sent to
			// the entry point's logger at ERROR level.
			_misaRiaThreadWaiter = 
					new MisaRiaThreadWaiter(this, 1000L, 
							new MisaRiaThreadActivityLogger() {
								
								public void logError(String message, Throwable th) {
									misaRiaLogger.log(3, LogMode.ERROR, message, th);
								}
							});
			
			// Registered with the shared manager only while the wait loop runs. The finally block
			// unregisters it on every exit, including when waitThread or logging throws.
			this.misaRiaThreadWaiterManager.registerThread(_misaRiaThreadWaiter);
			
			int activeThreads = 0;
			// Polls the active count, leaves at zero, and otherwise waits on the waiter before
			// polling again. Example: with two running tasks, each pass logs a count of 2 or 1 and
			// waits, and the loop ends on the first poll that reads 0. Tasks still queued and not
			// yet picked up do not count as active, so they can be dropped by the shutdownNow call
			// below.
			while(true) {
				
				// The cast holds because start creates the pool with Executors.newFixedThreadPool,
				// which returns a ThreadPoolExecutor. getActiveCount is an approximate count per
				// the JDK.
				activeThreads =  ((ThreadPoolExecutor)asynchronousInvokerThreadPool).getActiveCount();
				
				if(activeThreads <= 0) {
					
					// Debug messages are built only when the logger is in DEBUG mode, which avoids
					// the string concatenation on every poll.
					if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
						this.misaRiaLogger.log(32, LogMode.DEBUG, 
								"thread pool threads counter is:" + activeThreads + " and now this thread pool will be closed");
					}
					
					break;
				} else {
					
					if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
						this.misaRiaLogger.log(33, LogMode.DEBUG, 
								"thread pool threads counter is:" + activeThreads + " and now waits to finish all threads or wait on timeout for executing threads");
					}
				}
				
				if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					this.misaRiaLogger.log(34, LogMode.DEBUG, 
							"wait");
				}
				// The stopping thread stays here until the waiter returns, then the loop reads the
				// count again. A pool task that never ends keeps stop in this loop.
				_misaRiaThreadWaiter.waitThread();
			}
		} finally {
			
			if(_misaRiaThreadWaiter != null) {
				this.misaRiaThreadWaiterManager.unregisterThread(_misaRiaThreadWaiter);
			}
		}
		
		// shutdownNow interrupts running tasks and discards queued ones. Setting the field to null
		// afterwards lets the next start build a new pool.
		if(asynchronousInvokerThreadPool != null) {
			if(!asynchronousInvokerThreadPool.isShutdown()) {
				asynchronousInvokerThreadPool.shutdownNow();
				asynchronousInvokerThreadPool = null;
			}
		}
		
		// The delegator is stopped only after the pool loop, so running tasks of
		// doStartExecuteTaskCommunicationSequence can still call delegate while the loop waits. A
		// failure here is logged and not rethrown, so stop still returns normally.
		try {
			misaRiaDelegator.stop();
		} catch (MisaRiaDelegatorException e) {
			misaRiaLogger.log(0, LogMode.ERROR, "an error occurred during stopping delegator caused by:", e);
		}
	}

	/**
	 * Handles exactly one request per socket. It reads the opening frame, deserializes it,
	 * dispatches it, and always closes the socket in finally. The sequence methods catch their own
	 * Throwables, so the catch blocks here mostly see failures that happen before dispatch, such
	 * as a bad first tag, a wrong payload type or a missing operation type.
	 */
	public void doEntry(Socket socket, String serverName) {
		
		boolean sendStep = false;
		
		MisaRiaInputParameter misaRiaInputParameter = null;
		try {
			
			// Reads the opening frame. When no input is available, the specific exception below is
			// thrown, and it is logged without any reply.
			MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput = 
					misaRiaCommunicationQueueProtocolUtil.receive(socket);
			
			// control tag 2 marks the beginning of a transmission
			if(misaRiaCommunicationProtocolOutput.getControlTag() != 2) {
				// Any first tag other than 2 aborts before deserialization. The Throwable catch
				// then answers with a tag 1 error frame.
				throw new IllegalStateException(
						"wrong first control tag in communication (must be:BEGIN_TRANSMISSION) but is:" + 
								misaRiaCommunicationProtocolOutput.getControlTag());
			}
			
			byte[] output = misaRiaCommunicationProtocolOutput.getOutput();
			
			// The payload must deserialize to a MisaRiaInputParameter. Any other type fails the
			// cast, and the peer receives an error frame.
			misaRiaInputParameter = 
					(MisaRiaInputParameter) misaRiaSerializer.deserialize(output, new Object[] {});
			
			// The server name is taken from the frame header and overwrites whatever the
			// serialized parameter carried.
			misaRiaInputParameter.setServerName(misaRiaCommunicationProtocolOutput.getServerName());

			// If the map has no operation type, the switch on null throws NullPointerException,
			// which is answered with an error frame below.
			MisaRiaQueueOperationSequenceType misaRiaQueueOperationSequenceType =
					(MisaRiaQueueOperationSequenceType) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.QUEUE_OPERATION_TYPE);
			
			// Token of the opening frame. The sequences compare each tag 3 reply's token against
			// it and send it back on most of their frames.
			Long transmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();
			
			// The status query and the two removal operations share the one-frame standard
			// sequence. Every other operation has a confirmation round with the peer.
			switch(misaRiaQueueOperationSequenceType) {
			
				case PUT_TASK_ON_QUEUE_SEQUENCE:
					doPutTaskOnQueueCommunicationSequence(socket, misaRiaInputParameter, transmissionToken);
				break;
				
				case GET_TASK_RESULT_SEQUENCE:
					doGetTaskResultCommunicationSequence(socket, misaRiaInputParameter, transmissionToken);
				break;	
			
				case START_EXECUTE_TASK_SEQUENCE:
					doStartExecuteTaskCommunicationSequence(socket, misaRiaInputParameter, transmissionToken);
				break;
				
				case START_EXECUTE_TASK_WITHOUT_RESULT_SEQUENCE:
					doStartExecuteTaskWithoutResultCommunicationSequence(socket, misaRiaInputParameter, transmissionToken);
				break;
				
				case GET_TASK_STATUS_SEQUENCE:
					doStandardCommunicationSequence(socket, misaRiaInputParameter);
				break;
				
				case REMOVE_ALL_TASK_INFORMATION:
					doStandardCommunicationSequence(socket, misaRiaInputParameter);
				break;
				
				case REMOVE_TASK_STATUS:
					doStandardCommunicationSequence(socket, misaRiaInputParameter);
				break;
				
				case PUT_TASK_RESULT_SEQUENCE:
					doPutTaskResultCommunicationSequence(socket, misaRiaInputParameter, transmissionToken);
				break;
				
				// Reached only for enum constants not listed above. Their failure is answered like
				// any other with a tag 1 error frame.
				default:
					throw new IllegalArgumentException("method for sequence name:" + 
														misaRiaQueueOperationSequenceType + " not found");
			}
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			misaRiaLogger.log(1,
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream caused by:",
					e);
		} catch (Throwable th) {
			// Session and request ids are printed only once deserialization has succeeded. Before
			// that, placeholder texts are logged instead.
			misaRiaLogger.log(12,
					LogMode.ERROR, 
					"an error occurred during executing queue request described by session id:"
							+ (misaRiaInputParameter != null ? 
									misaRiaInputParameter.getSessionId() : "'session id not found before deserialization'")
							+ " and request id:"
							+ (misaRiaInputParameter != null ?
									misaRiaInputParameter.getRequestId() : "'request id not found before deserialization'") + " caused by:", th);
			
			// sendStep is never set to true in this method, so every failure caught here is
			// answered with a tag 1 error frame carrying the top throwable message and the
			// identifier string ending in 001.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 1, 
							"unexpected error occurred during executing queue request caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th), 
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.001", th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					// A failing error send is only logged, so doEntry itself never throws.
					misaRiaLogger.log(13,
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		} finally {
			// Runs on every path, including after an error frame has been sent, so no connection
			// is reused for a second request.
			MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
		}
	}

	/**
	 * This method put task on queue. 
	 */
	private void doPutTaskOnQueueCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter, Long transmissionToken) {
		
		// sendStep is set true just before each send and just before the token-mismatch throw, and
		// reset to false after a frame is received. The catch sends an error frame only while it
		// is false. As a result, a failed send or a wrong token is only logged, while a failing
		// service call or a wrong reply tag is answered.
		boolean sendStep = false;
		MisaRiaOutputParameter misaRiaOutputParameter = null;
		
		String taskId = null;
		
		try {
			
			// Element 0 holds the queue name used later for the status calls. An empty param array
			// throws ArrayIndexOutOfBoundsException, which is answered with an error frame.
			if(misaRiaInputParameter.getParamArray()[0] == null) {
				throw new IllegalArgumentException("given queue name is null");
			}
			
			// The original request is invoked unchanged. On success, its result object is the new
			// task id that is cast below.
			misaRiaOutputParameter = misaRiaServiceProcessor.invoke(misaRiaInputParameter);
				
			// A service error ends the exchange with one tag 1 frame carrying the serialized
			// output and the token. No reply is read and no status is set.
			if(misaRiaOutputParameter.isExecutedServiceError()) {
				
				byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
				
				MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
						new MisaRiaCommunicationProtocolInput();
				
				misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
				misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				
				sendStep = true;
				
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				return;
			}

			// A result that is not a String throws ClassCastException while sendStep is still
			// false, so the peer gets an error frame.
			taskId = (String) misaRiaOutputParameter.getResultObject();
			
			byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
					new MisaRiaCommunicationProtocolInput();
			
			// The tag 3 frame carries the full output, task id included. The peer must answer with
			// tag 3 and the same token before the task is marked ready.
			misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
			misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
			misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			
			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
					misaRiaCommunicationQueueProtocolUtil.receive(socket);
			
			// Reset so that a wrong tag from the peer is answered with an error frame, while a
			// token mismatch below is not.
			sendStep = false;
			
			if(misaRiaCommunicationProtocolOutput.getControlTag() != 3) {
				
				throw new IllegalStateException(
						"wrong control tag in communication (must be:CONTINUE_TRANSMISSION) but is:" + 
								misaRiaCommunicationProtocolOutput.getControlTag());
			}
			
			Long commitTransmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();
			
			// Example: if the opening token was 42 and the reply carries 43 or null, the code
			// throws with sendStep true. The failure is logged, no error frame is sent, and
			// doEntry closes the socket without a reply.
			if(commitTransmissionToken == null || !commitTransmissionToken.equals(transmissionToken) ) {
				sendStep = true;
				throw new IllegalStateException(
						"getting transmission token:" + transmissionToken + " is not equal with returned transmission token:" + commitTransmissionToken);
			}
			
			String queueName = (String) misaRiaInputParameter.getParamArray()[0];
			
			// The first status change, to TASK_READY_TO_EXECUTE, uses the same service name and
			// ids as the request and runs on this thread before the peer gets its last frame.
			MisaRiaInputParameter innerMisaRiaInputParameter = new MisaRiaInputParameter();
			innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
			innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
			
			innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
			innerMisaRiaInputParameter.setMethodName("setTaskStatusType");
			
			innerMisaRiaInputParameter.setParamArray(new Object[] {
					taskId,
					queueName,
					MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE
			});
			
			misaRiaOutputParameter = misaRiaServiceProcessor.invoke(innerMisaRiaInputParameter);
			
			// If the status change fails, its serialized output is sent as a tag 1 frame, and the
			// commit status is never set.
			if(misaRiaOutputParameter.isExecutedServiceError()) {
				misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
				misaRiaCommunicationProtocolInput = 
						new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
				misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				sendStep = true;
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);	
			} else {
				
				// The tag 0 frame is prepared now but sent only after the commit status call
				// below. That call runs on this thread, so the peer waits for it.
				misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				
				sendStep = true;
				
				// A failing commit status change is only logged, so the peer still receives tag 0
				// even if the task never reaches TASK_READY_TO_EXECUTE_COMMIT.
				try {
					
					innerMisaRiaInputParameter = new MisaRiaInputParameter();
					
					innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
					innerMisaRiaInputParameter.setMethodName("setTaskStatusType");
					innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
					innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
					
					innerMisaRiaInputParameter.setParamArray(new Object[] {
							taskId,
							queueName,
							MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT
					});
					
					misaRiaServiceProcessor.invoke(innerMisaRiaInputParameter);
				} catch(Throwable th) {
					
					misaRiaLogger.log(2,
							LogMode.ERROR, 
							"an unexpected error occurred during invoking status change method described by session id:"
									+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", th);
				}
				
				// The closing frame carries the token but no payload.
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			}
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			// Ids are safe to read here because doEntry only dispatches after deserialization has
			// succeeded. No reply is sent, since no input arrived.
			misaRiaLogger.log(22,
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
		} catch (Throwable th) {
			misaRiaLogger.log(23,
					LogMode.ERROR, 
							"an error occurred during executing doPutTaskOnQueueCommunicationSequence method described by session id:"
									+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " and task id:" + taskId + " caused by:", th);

			// This sequence answers with an error frame tagged 0, while the standard, get-result
			// and execute sequences use tag 1.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 0, 
							"unexpected error occurred during executing doPutTaskOnQueueCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.002",
							th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(24,
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
			
	
	/**
	 * Used for the status query and the two removal operations. It makes one service call and
	 * sends its serialized output as a single tag 1 frame with request and session ids but no
	 * transmission token. No reply is read.
	 */
	private void doStandardCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter) {
		
		boolean sendStep = false;

		MisaRiaOutputParameter misaRiaOutputParameter = null;
		
		try {
				
			misaRiaOutputParameter = misaRiaServiceProcessor.invoke(misaRiaInputParameter);
			byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
					new MisaRiaCommunicationProtocolInput();
			misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
			misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
			
			// A failed send is only logged, because the frame may already be partly written to the
			// socket.
			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
		} catch(Throwable th) {

			misaRiaLogger.log(3,
					LogMode.ERROR, 
					"an error occurred during executing doStandardCommunicationSequence method described by session id:"
					+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", th);

			// Reached with sendStep false only when the invoke or the serialization failed, and
			// the peer then gets a tag 1 error frame.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 1, 
							"unexpected error occurred during executing doStandardCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.003", 
							th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(32,
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
	
	/**
	 * This method get task result and sends it on socket.  
	 */
	private void doGetTaskResultCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter, Long transmissionToken) {
		
		// sendStep follows the same rule as in doPutTaskOnQueueCommunicationSequence: set before
		// sends and before a token-mismatch throw, and cleared after a receive.
		boolean sendStep = false;
		MisaRiaOutputParameter misaRiaOutputParameter = null;
			
		String taskId = null;
		
		try {
			
			// Element 0 is the task id and element 1 the queue name. Both are checked before any
			// service call, so a missing value is answered with an error frame.
			if(misaRiaInputParameter.getParamArray()[0] == null) {
				throw new IllegalArgumentException("given taskId is null");
			}
			
			if(misaRiaInputParameter.getParamArray()[1] == null) {
				throw new IllegalArgumentException("given queueName is null");
			}
		
			// The original request is invoked, and its output, the stored result, is what the peer
			// receives in the tag 3 frame below.
			misaRiaOutputParameter = misaRiaServiceProcessor.invoke(misaRiaInputParameter);
				
			// A service error is returned at once as a tag 1 frame with the serialized output and
			// the token, and the task status is left unchanged.
			if(misaRiaOutputParameter.isExecutedServiceError()) {
				
				byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
				
				MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
						new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
				misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
				
				sendStep = true;
				
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				return;
			}

			taskId = (String) misaRiaInputParameter.getParamArray()[0];
			
			byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
			
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
					new MisaRiaCommunicationProtocolInput();
			misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
			// The peer reads the result from this frame. What it sends back decides whether the
			// result is marked downloaded.
			misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
			misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
					misaRiaCommunicationQueueProtocolUtil.receive(socket);

			sendStep = false;
			
			// A tag 0 reply from the peer ends the exchange. This side echoes tag 0 with the token
			// and returns, making no status change and submitting no removal.
			if(misaRiaCommunicationProtocolOutput.getControlTag() == 0) {
				
				misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

				sendStep = true;
				
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				
				return;
			}
			
			// Any reply other than tag 0 or tag 3 is answered with an error frame, because
			// sendStep was reset after the receive.
			if(misaRiaCommunicationProtocolOutput.getControlTag() != 3) {
				
				throw new IllegalStateException(
						"wrong control tag in communication (must be:CONTINUE_TRANSMISSION) but is:" + 
								misaRiaCommunicationProtocolOutput.getControlTag());
			}
			
			String queueName = (String) misaRiaInputParameter.getParamArray()[1];
			
			Long commitTransmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();
			
			// A missing or different token is only logged, and the peer gets no further frame.
			if(commitTransmissionToken == null || !commitTransmissionToken.equals(transmissionToken) ) {
				sendStep = true;
				throw new IllegalStateException(
						"getting transmission token:" + transmissionToken + " is not equal with returned transmission token:" + commitTransmissionToken);
			}
			
			// TASK_DOWNLOADED is set on this thread before the closing frame, using the task id
			// and queue name from the request.
			MisaRiaInputParameter innerMisaRiaInputParameter = new MisaRiaInputParameter();
			innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
			innerMisaRiaInputParameter.setMethodName("setTaskStatusType");
			innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
			innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
			innerMisaRiaInputParameter.setParamArray(new Object[] { 
					taskId,
					queueName,
					MisaRiaQueueTaskState.TASK_DOWNLOADED });
			
			misaRiaServiceProcessor.invoke(innerMisaRiaInputParameter);
			
			if(misaRiaOutputParameter.isExecutedServiceError()) {
				
				misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
				misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
				misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
				
				sendStep = true;
								
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);			
			} else {

				// The tag 0 frame is sent before the commit and clean-up are submitted, so the
				// peer is answered without waiting for them.
				misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
				misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
				
				sendStep = true;
				
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				
				// taskId is assigned twice in this method, so it is not effectively final. The
				// anonymous Callable needs this final copy, while queueName and the parameter can
				// be captured directly.
				final String _taskId = taskId;
				
				// The pool task first sets TASK_DOWNLOADED_COMMIT and then removes all information
				// for the task. Each step has its own try, so a failed status change still lets
				// the removal run. The returned Future is dropped, so failures are seen only in
				// the log.
				asynchronousInvokerThreadPool.submit(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						
						
						MisaRiaInputParameter _innerMisaRiaInputParameter = null;
						
						try {
							
							_innerMisaRiaInputParameter = new MisaRiaInputParameter();
							
							_innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
							_innerMisaRiaInputParameter.setMethodName("setTaskStatusType");
							_innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
							_innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
							
							_innerMisaRiaInputParameter.setParamArray(new Object[] {
									_taskId,
									queueName,
									MisaRiaQueueTaskState.TASK_DOWNLOADED_COMMIT
							});
						
							misaRiaServiceProcessor.invoke(_innerMisaRiaInputParameter);
						} catch(Exception e) {

							misaRiaLogger.log(4, 
									LogMode.ERROR, 
									"an unexpected error occurred during invoking setting status function described by session id:"
											+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
						}
						
						try {
							
							_innerMisaRiaInputParameter = new MisaRiaInputParameter();
							
							_innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
							// Removal gets only the task id and queue name, under the same service
							// name and ids as the request.
							_innerMisaRiaInputParameter.setMethodName("removeAllTaskInformation");
							_innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
							_innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
							
							_innerMisaRiaInputParameter.setParamArray(new Object[] {
									_taskId,
									queueName
									});
							
							misaRiaServiceProcessor.invoke(_innerMisaRiaInputParameter);
						} catch(Exception e) {
							misaRiaLogger.log(43, 
									LogMode.ERROR, 
									"an unexpected error occurred during invoking removing task output function described by session id:"
											+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
						}
						
						return null;
					}
				});
			}
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			// No input arrived from the peer, so the failure is only logged.
			misaRiaLogger.log(44, 
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
		} catch (Throwable th) {
			misaRiaLogger.log(45, 
					LogMode.ERROR, 
					"an error occurred during executing doGetTaskResultCommunicationSequence method described by session id:"
									+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " and task id:" + taskId + " caused by:", th);

			// Reached with sendStep false for parameter checks, a failing first invoke or
			// serialization, or a wrong reply tag. These are answered with a tag 1 error frame.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 1, 
							"unexpected error occurred during executing doGetTaskResultCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.004",
							th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					
					misaRiaLogger.log(46, 
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
	
	/**
	 * This method start execute task and delegates its result. 
	 */
	private void doStartExecuteTaskCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter, Long transmissionToken) {
		
		boolean sendStep = false;
		
		try {
			
			// The request map carries the inner request to run later, the microservice, service
			// and method names that should receive its result, and the task id and queue name. If
			// the inner request is missing, getParamArray throws, and the peer gets an error
			// frame.
			final MisaRiaInputParameter innerMisaRiaInputParameterToExecuteOnProperService =
					(MisaRiaInputParameter) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.INNER_MISARIA_INPUT_PARAMETER_TO_EXECUTE_ON_PROPER_SERVICE);
			
			final String resultMicroserviceName = 
					(String) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.RESULT_MICROSERVICE_NAME);
			
			final String resultServiceName =
					(String) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.RESULT_SERVICE_NAME);
			
			final String resultMethodName = 
					(String) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.RESULT_METHOD_NAME);
			
			final String taskId =
					(String) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.TASK_ID);
			
			final String queueName = 
					(String) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.QUEUE_NAME);
			
			// Each inner argument arrives as serialized bytes and is replaced in place by its
			// deserialized object. Example: an array {b0, b1} of byte arrays becomes {o0, o1}
			// before any frame is sent. An element that is not a byte array throws
			// ClassCastException, which is answered with an error frame. A null array means the
			// call has no arguments.
			if(innerMisaRiaInputParameterToExecuteOnProperService.getParamArray() != null) {

				Object[] paramArray = innerMisaRiaInputParameterToExecuteOnProperService.getParamArray();
				
				for(int i=0;i<paramArray.length;i++) {
					
					byte[] serializedArg = (byte[])paramArray[i];
					
					Object deserializedObject = misaRiaSerializer.deserialize(serializedArg, new Object[]{});
					
					paramArray[i] = deserializedObject;
				}
			}
			
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
					new MisaRiaCommunicationProtocolInput();
			
			// The tag 3 frame carries no payload. The pool task is submitted only after the peer
			// confirms with tag 3 and the same token.
			misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
			misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
					misaRiaCommunicationQueueProtocolUtil.receive(socket);
			
			// Cleared so that a wrong reply tag is answered with an error frame, while a token
			// mismatch is only logged.
			sendStep = false;
			
			if(misaRiaCommunicationProtocolOutput.getControlTag() != 3)  {
				
				throw new IllegalStateException(
						"wrong control tag in communication (must be:CONTINUE_TRANSMISSION) but is:" + 
								misaRiaCommunicationProtocolOutput.getControlTag());
			}
	
			Long commitTransmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();

			if(commitTransmissionToken == null || !commitTransmissionToken.equals(transmissionToken) ) {
				sendStep = true;
				throw new IllegalStateException(
						"getting transmission token:" + transmissionToken + " is not equal with returned transmission token:" + commitTransmissionToken);
			}

			// The closing frame carries request and session ids but no transmission token, unlike
			// the closing frames of the put and get sequences.
			misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
			misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
			
			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			// After the peer is answered, the pool runs the inner request. It then builds a
			// PUT_TASK_RESULT_SEQUENCE request addressed to the result microservice, service and
			// method, with params {taskId, queueName, serialized output}. That layout matches what
			// doPutTaskResultCommunicationSequence reads as elements 0, 1 and 2.
			asynchronousInvokerThreadPool.submit(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					
					try {
						MisaRiaOutputParameter misaRiaOutputParameter = misaRiaServiceProcessor.invoke(innerMisaRiaInputParameterToExecuteOnProperService);
					
						// The whole output parameter is serialized, exception model included, and
						// it becomes element 2 of the delegated request.
						byte[] output = misaRiaSerializer.serialize(misaRiaOutputParameter);
						
						MisaRiaInputParameter _misaRiaInputParameter = new MisaRiaInputParameter();
						
						_misaRiaInputParameter.addToMap(MisaRiaQueueKey.QUEUE_OPERATION_TYPE, MisaRiaQueueOperationSequenceType.PUT_TASK_RESULT_SEQUENCE);
						// When the executed call produced an exception model, it is sent in the
						// map. The receiving side then stores it through putTaskResultAsException
						// instead of taking the confirmation path.
						_misaRiaInputParameter.addToMap(MisaRiaQueueKey.EXCEPTION_MODEL, misaRiaOutputParameter.getMisaRiaExceptionModel());
						_misaRiaInputParameter.setMethodName(resultMethodName);
						_misaRiaInputParameter.setApplicationName(resultMicroserviceName);
						_misaRiaInputParameter.setServiceName(resultServiceName);
						_misaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
						_misaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
						_misaRiaInputParameter.setParamArray(new Object[] { taskId, queueName, output });
					
						// A failure anywhere in the task, including in delegate, is only logged.
						// The Future is dropped, so nothing reaches the thread that submitted the
						// task.
						misaRiaDelegator.delegate(_misaRiaInputParameter);
					} catch(Exception e) {
						misaRiaLogger.log(5, 
								LogMode.ERROR, 
								"an error occurred during executing task described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
					}
						
					return null;
				}
			});
			
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			misaRiaLogger.log(52, 
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
		} catch (Throwable th) {
			misaRiaLogger.log(53, 
					LogMode.ERROR, 
							"an error occurred during executing doStartExecuteTaskCommunicationSequence method described by session id:"
									+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", th);

			// Reached with sendStep false for a missing inner request, failing argument
			// deserialization or a wrong reply tag. These are answered with a tag 1 error frame.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 1, 
							"unexpected error occurred during executing doExecuteTaskCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.005", th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(54, 
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
	
	
	/**
	 * This method start execute task without delegating its result. 
	 */
	private void doStartExecuteTaskWithoutResultCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter, Long transmissionToken) {
		
		boolean sendStep = false;
		
		try {
			
			// Unpacks and deserializes the inner request the same way as
			// doStartExecuteTaskCommunicationSequence, but reads no result names, task id or queue
			// name.
			final MisaRiaInputParameter innerMisaRiaInputParameterToExecuteOnProperService =
					(MisaRiaInputParameter) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.INNER_MISARIA_INPUT_PARAMETER_TO_EXECUTE_ON_PROPER_SERVICE);
			
			// Arguments are deserialized in place before the first frame, so a bad argument is
			// reported to the peer instead of failing later in the pool.
			if(innerMisaRiaInputParameterToExecuteOnProperService.getParamArray() != null) {
				
				Object[] paramArray = innerMisaRiaInputParameterToExecuteOnProperService.getParamArray();
				
				for(int i=0;i<paramArray.length;i++) {
					
					byte[] serializedArg = (byte[])paramArray[i];
					
					Object deserializedObject = misaRiaSerializer.deserialize(serializedArg, new Object[]{});
					
					paramArray[i] = deserializedObject;
				}
			}
			
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
					new MisaRiaCommunicationProtocolInput();
			
			misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
			// The peer must confirm this payload-free tag 3 frame with tag 3 and the same token
			// before the task is submitted.
			misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
					misaRiaCommunicationQueueProtocolUtil.receive(socket);
			
			sendStep = false;
			
			if(misaRiaCommunicationProtocolOutput.getControlTag() != 3)  {
				
				throw new IllegalStateException(
						"wrong control tag in communication (must be:CONTINUE_TRANSMISSION) but is:" + 
								misaRiaCommunicationProtocolOutput.getControlTag());
			}
	
			Long commitTransmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();

			// A missing or different token is only logged, and the task is not run.
			if(commitTransmissionToken == null || !commitTransmissionToken.equals(transmissionToken) ) {
				sendStep = true;
				throw new IllegalStateException(
						"getting transmission token:" + transmissionToken + " is not equal with returned transmission token:" + commitTransmissionToken);
			}

			// The closing tag 0 frame has no token, as in the sequence with a result.
			misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
			misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
			misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
			misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
			
			sendStep = true;
			
			misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
			
			// The pool task only invokes the inner request. Its output is discarded, and a failure
			// is logged without telling anyone else.
			asynchronousInvokerThreadPool.submit(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					
					try {
						misaRiaServiceProcessor.invoke(innerMisaRiaInputParameterToExecuteOnProperService);
					} catch(Exception e) {
						misaRiaLogger.log(5, 
								LogMode.ERROR, 
								"an error occurred during executing task described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
					}
						
					return null;
				}
			});
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			misaRiaLogger.log(52, 
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream described by session id:"
										+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
		} catch (Throwable th) {
			misaRiaLogger.log(53, 
					LogMode.ERROR, 
							"an error occurred during executing doStartExecuteTaskCommunicationSequence method described by session id:"
									+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", th);

			// The error frame uses the same identifier string ending in 005 and the same log codes
			// as the sequence with a result, so these entries look alike in logs.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 1, 
							"unexpected error occurred during executing doExecuteTaskCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.005", th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(54, 
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
	
	/**
	 * This method put result of task on queue. 
	 */
	private void doPutTaskResultCommunicationSequence(Socket socket, MisaRiaInputParameter misaRiaInputParameter, Long transmissionToken) {
	
		// sendStep follows the same rule as the other confirming sequences.
		boolean sendStep = false;
		MisaRiaOutputParameter misaRiaOutputParameter = null;

		String taskId = null;
		
		try {
			
			// Element 0 is the task id, element 1 the queue name and element 2 the serialized
			// result, as built by the execute sequence. Only the task id is checked for null.
			if(misaRiaInputParameter.getParamArray()[0] == null) {
				throw new IllegalArgumentException("given taskId is null");
			}

			taskId = (String) misaRiaInputParameter.getParamArray()[0];
			
			String queueName = (String) misaRiaInputParameter.getParamArray()[1];
					
			// A present exception model selects a one-frame path. The model is stored through
			// putTaskResultAsException, and the peer gets tag 1 with the output on a service error
			// or tag 0 with the token on success. There is no confirmation round and no finished
			// status on this path.
			if(misaRiaInputParameter.getFromMap(MisaRiaQueueKey.EXCEPTION_MODEL) != null) {
				
				MisaRiaExceptionModel misaRiaExceptionModel =
						(MisaRiaExceptionModel) misaRiaInputParameter.getFromMap(MisaRiaQueueKey.EXCEPTION_MODEL);
				
				MisaRiaInputParameter _innerMisaRiaInputParameter = new MisaRiaInputParameter();
				_innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
				_innerMisaRiaInputParameter.setMethodName("putTaskResultAsException");
				_innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
				_innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
				
				_innerMisaRiaInputParameter.setParamArray(new Object[] {
						taskId,
						queueName,
						misaRiaExceptionModel
				});
				
				misaRiaOutputParameter = misaRiaServiceProcessor.invoke(_innerMisaRiaInputParameter);
				
				if(misaRiaOutputParameter.isExecutedServiceError()) {
					byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
					MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
							new MisaRiaCommunicationProtocolInput();
					misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
					misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
					misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
					misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
					misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

					sendStep = true;
					
					misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				} else {
					
					MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
							new MisaRiaCommunicationProtocolInput();
					misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
					misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
					misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
					misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

					sendStep = true;
					
					misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				}
			} else {
			
				// Without an exception model, the request is invoked as sent, with the service and
				// method names the delegating side put in it. A service error ends the exchange at
				// once with a tag 1 frame.
				misaRiaOutputParameter = misaRiaServiceProcessor.invoke(misaRiaInputParameter);
				
				if(misaRiaOutputParameter.isExecutedServiceError()) {
					byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
					MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
							new MisaRiaCommunicationProtocolInput();
					misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
					misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
					misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
					misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
					misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());

					sendStep = true;
					
					misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
					return;
				} 
					
				MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = 
						new MisaRiaCommunicationProtocolInput();
				// This payload-free tag 3 frame asks the peer to confirm before the task is marked
				// finished.
				misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
				misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
				misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
				misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
				
				sendStep = true;
				
				misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				
				MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
						misaRiaCommunicationQueueProtocolUtil.receive(socket);
				
				sendStep = false;
				
				// Any reply other than tag 3 is answered with a tag 0 error frame, because
				// sendStep was cleared after the receive.
				if(misaRiaCommunicationProtocolOutput.getControlTag() != 3) {
					
					throw new IllegalStateException(
							"wrong control tag in communication (must be:CONTINUE_TRANSMISSION) but is:" + 
									misaRiaCommunicationProtocolOutput.getControlTag());
				}
				
				// The finished state depends only on whether element 2 is null. Example: params
				// {"t1", "q1", bytes} select TASK_FINISHED_WITH_RESULT, while {"t1", "q1", null}
				// keeps TASK_FINISHED_WITH_NO_RESULT.
				MisaRiaQueueTaskState misaRiaQueueTaskState =
						MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT;
				
				if(misaRiaInputParameter.getParamArray()[2] != null) {
					misaRiaQueueTaskState = MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT;
				}
				
				Long commitTransmissionToken = misaRiaCommunicationProtocolOutput.getTransmissionToken();
				
				// The state above is computed before this check, but it is used only when the
				// tokens match.
				if(commitTransmissionToken == null || !commitTransmissionToken.equals(transmissionToken) ) {
					sendStep = true;
					throw new IllegalStateException(
							"getting transmission token:" + transmissionToken + " is not equal with returned transmission token:" + commitTransmissionToken);
				}
				
				// The finished state is set on this thread. If that call fails, the peer gets a
				// tag 1 frame and the commit state is never set.
				MisaRiaInputParameter innerMisaRiaInputParameter = new MisaRiaInputParameter();
				innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
				innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
				innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
				innerMisaRiaInputParameter.setMethodName("setTaskStatusType");

				innerMisaRiaInputParameter.setParamArray(new Object[] {
						taskId,
						queueName,
						misaRiaQueueTaskState
				});
				
				misaRiaOutputParameter = misaRiaServiceProcessor.invoke(innerMisaRiaInputParameter);
				
				if(misaRiaOutputParameter.isExecutedServiceError()) {
					byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
					misaRiaCommunicationProtocolInput = 
							new MisaRiaCommunicationProtocolInput();
					misaRiaCommunicationProtocolInput.setControlTag((byte) 1);
					misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
					misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
					misaRiaCommunicationProtocolInput.setRequestId(misaRiaInputParameter.getRequestId());
					misaRiaCommunicationProtocolInput.setSessionId(misaRiaInputParameter.getSessionId());
					
					sendStep = true;
					
					misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
				} else {
					
					// Success is acknowledged with tag 0 and the token before the commit state is
					// submitted to the pool.
					misaRiaCommunicationProtocolInput = 
							new MisaRiaCommunicationProtocolInput();
					misaRiaCommunicationProtocolInput.setControlTag((byte) 0);
					misaRiaCommunicationProtocolInput.setTransmissionToken(transmissionToken);
					misaRiaCommunicationProtocolInput.setRequestId(
							misaRiaInputParameter.getRequestId());
					misaRiaCommunicationProtocolInput.setSessionId(
							misaRiaInputParameter.getSessionId());
					
					sendStep = true;
					
					misaRiaCommunicationQueueProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
					
					// Both taskId and misaRiaQueueTaskState are reassigned in this method, so
					// final copies are needed for capture by the anonymous Callable.
					final String _taskId = taskId;
					
					final MisaRiaQueueTaskState _misaRiaQueueTaskState = misaRiaQueueTaskState;
					
					asynchronousInvokerThreadPool.submit(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							
							MisaRiaInputParameter _innerMisaRiaInputParameter = null;
							
							try {
								
								_innerMisaRiaInputParameter = new MisaRiaInputParameter();
								_innerMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
								_innerMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
								_innerMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
								_innerMisaRiaInputParameter.setMethodName("setTaskStatusType");
								
								// The commit state mirrors the state chosen above:
								// TASK_FINISHED_WITH_RESULT becomes
								// TASK_FINISHED_WITH_RESULT_COMMIT, and any other state becomes
								// TASK_FINISHED_WITH_NO_RESULT_COMMIT.
								MisaRiaQueueTaskState commitTaskState =
										MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT_COMMIT;
								
								if(_misaRiaQueueTaskState.equals((MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT))) {
									commitTaskState = MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT;
								}
								_innerMisaRiaInputParameter.setParamArray(new Object[] {
										_taskId,
										queueName,
										commitTaskState
								});
								
								// A failing commit is only logged, and the peer has already been
								// told the exchange succeeded.
								misaRiaServiceProcessor.invoke(_innerMisaRiaInputParameter);
							} catch(Exception e) {
								
								misaRiaLogger.log(6, 
										LogMode.ERROR, 
										"an unexpected error occurred during executing setting task status described by session id:"
												+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId()  + " caused by:", e);
							}
							
								return null;
							}
					});
				}
			}
		} catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e) {
			misaRiaLogger.log(63, 
					LogMode.ERROR, 
					"an unexpected error occurred during received input stream described by session id:"
											+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:", e);
		} catch (Throwable th) {
			
			misaRiaLogger.log(64, 
					LogMode.ERROR, 
					"an error occurred during executing doPutTaskResultCommunicationSequence method described by session id:"
							+ misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId() + " and task id:" + taskId + " caused by:", th);
			
			// Like doPutTaskOnQueueCommunicationSequence, this sequence answers failures with an
			// error frame tagged 0, using the identifier string ending in 006.
			if(!sendStep) {
				try {
					misaRiaCommunicationQueueProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameterWithControlTag(socket, 
							(byte) 0, 
							"unexpected error occurred during executing doPutTaskResultCommunicationSequence method caused by:" + MisaRiaUtil.getHighestMessageFromThrowable(th),
							"com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl.006", 
							th);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(65,
							LogMode.ERROR, 
							"an error occurred during sending error message caused by:",
							e);
				}
			}
		}
	}
	
	/**
	 * Reports QUEUE as this entry point's type. It is fixed and does not depend on any setting.
	 */
	@Override
	public MisaRiaEntryPointType getMisaRiaEntryPointType() {
		return MisaRiaEntryPointType.QUEUE;
	}

}
