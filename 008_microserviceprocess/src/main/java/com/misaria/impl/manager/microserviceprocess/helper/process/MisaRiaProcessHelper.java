/*
 * Starting a microservice here runs in three stages: memory is reserved, initOSProcess launches a
 * JVM and judges its startup output, and then a series of commands for the microservice type is
 * sent to the transmission port. Any failure during a start kills the half-started process. Each
 * command method first probes the port with ECHO and skips its command with a printed note when
 * nothing answers; otherwise it sends through sendCommandToTransmissionEntryPoint, and
 * handleException rewrites any failure into MisaRiaCommandExecutingException. Shutdown sends the
 * stop commands, and the destroy methods end the stream reader, the OS process and the temp files.
 * State shared across calls is the reader map held here and the used-memory counter in
 * MisaRiaSystemContainer, which start raises and the stop paths lower, but only when memory
 * checking is on.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionInput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionOutput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionEchoIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStartApplicationContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStartRegisteredResourcesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStartServersIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStopRegisteredResourcesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut;
import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.enums.additional.MisaRiaAdditionalInformationKey;
import com.misaria.common.enums.serialize.MisaRiaCommonSerializationType;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaCommandExecutingException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaCommandReadTimeoutException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaConnectToProcessException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaOSInitException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaProcessHelperException;
import com.misaria.impl.manager.microserviceprocess.helper.process.output.MisaRiaProcessHelperOutput;
import com.misaria.impl.manager.microserviceprocess.helper.process.reader.MisaRiaProcessStreamsReader;
import com.misaria.impl.manager.microserviceprocess.helper.process.util.MisaRiaProcessHelperUtil;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNotConnectedException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilReadTimeoutException;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.exception.SerializeDeserializeFunctionException;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.memory.MisaRiaMemoryUtil;
import com.misaria.impl.util.memory.exception.MisaRiaMemoryUtilException;
import com.misaria.impl.util.microservice.MisaRiaMicroserviceUtil;
import com.misaria.impl.util.microservice.exception.MisaRiaMicroserviceUtilException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.runnable.MisaRiaInfoAboutTakesTimeRunnable;
import com.misaria.impl.util.runnable.MisaRiaInfoAboutTimeRemainingToTimeoutRunnable;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.*;

/**
 * Starts a microservice as a separate JVM process, drives its startup and shutdown by sending
 * commands to the microservice's transmission port, and keeps one stream reader per running
 * process, keyed by process id. When the memory check flag is on, it also keeps the shared
 * used-memory counter in MisaRiaSystemContainer up to date.
 */
public class MisaRiaProcessHelper {

	/**
	 * Obtained from MisaRiaSystemContainer in the instance initializer; used for the numbered log
	 * entries such as the raw command line, the debug dump of startup output and the outcome of
	 * destroying a failed process.
	 */
	private MisaRiaLogger misaRiaLogger;
	/**
	 * Serializer used in both directions by sendCommandToTransmissionEntryPoint, so every command
	 * and every reply on the transmission port goes through this one instance.
	 */
	private MisaRiaSerializer misaRiaSerializerToCommunicateWithMicroserviceTransmissionEntryPoint;
	/**
	 * Controls both the free-memory check on start and every raise or lower of the shared
	 * used-memory counter; the constructor always overwrites this default with its argument.
	 */
	private boolean checkAvailableOSMemoryOnMicroservicesStart = false;
	private MisaRiaCommunicationTransmissionProtocolUtil misaRiaCommunicationTransmissionProtocolUtil;
	/**
	 * Long-lived stream readers keyed by process id, added by startReadProcessStreams after a
	 * successful start and removed by stopReadProcessStreams in each destroy path. Being a
	 * ConcurrentHashMap, it rejects null keys and null values.
	 */
	private Map<String, MisaRiaProcessStreamsReader> misaRiaProcessStreamsReaderMap;
	/**
	 * Supplies the shared all-process print stream that is handed to each stream reader once a
	 * microservice is running.
	 */
	private MisaRiaMainServerStarterLoggerManager misaRiaStarterLoggerManager;
	
	{
		// The instance initializer runs before the constructor body, so these three references are
		// set for every instance. The starter logger manager is looked up by name and cast, so if
		// another type is registered under that name, construction fails with ClassCastException.
		misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
		misaRiaSerializerToCommunicateWithMicroserviceTransmissionEntryPoint = MisaRiaJavaSerializerImpl.getInstance();
		misaRiaStarterLoggerManager = (MisaRiaMainServerStarterLoggerManager)MisaRiaSingletonManager.getInstanceObjectByName("serverStarterLoggerContainer");
	}
	
	/**
	 * Only the memory flag varies per instance; the protocol util is obtained through getInstance
	 * and the reader map always starts empty.
	 */
	public MisaRiaProcessHelper(boolean checkAvailableOSMemoryOnMicroservicesStart){
		this.checkAvailableOSMemoryOnMicroservicesStart = checkAvailableOSMemoryOnMicroservicesStart;
		this.misaRiaCommunicationTransmissionProtocolUtil = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
		this.misaRiaProcessStreamsReaderMap = new ConcurrentHashMap<String,MisaRiaProcessStreamsReader>();
	}
	
	
	/**
	 * Method init OS process with JVM microservice linked to socket address, for microservice type NATIVE method
	 * sends to microservice information from MisaRiaSystemContainer (main server in zone configurations, main server name)
	 * and additional information from main server microservice configuration. For microservice type SERVLET
	 * additional information is not sent, servlet context path is negotiated instead.
	 * @param microserviceName microserviceName name
	 * @param misaRiaProcessType microservice type (see MisaRiaMicroserviceType)
	 * @param javaExecutablePath java executable file, useful when JAVA_HOME not set properly
	 * @param additionalClassPath additional class path which will be added for starting JVM
	 * @param servicePort port which must be used to start MisaRia Remote Method Call
	 * @param queuePort port which must be used to start MisaRia Queue
	 * @param transmissionPort port which must be used to transmit message between microservice and main JVM server
	 * @param logMode log mode which must be used to start MisaRia
	 * @param localHostName localHostName where microservice is started
	 * @param waitForProcessInitResponseTime time to wait for response from OS for disposed init process command - value is in milliseconds
	 * @param waitForProcessStartResponseTime time to wait for response from OS for disposed start process command - value is in milliseconds
	 * @param socketConnectionTimeout maximum waiting time for response from remote located process - value is in milliseconds
	 * @param jvmStartOptions JVM start options which be used to execute microservice in JVM, can be null
	 * @param setAllFilesToJVMAppClassLoader option to add all microservice files to JVM application class path for NATIVE microservice
	 * @param tempRunningClassPath used to set temporary path for running microservice
	 * @param memoryNeededInBytes memory in bytes needed for microservice
	 * @param isJmxEnabled set jmx enabled parameter to expose microservice on jmx port
	 * @param jmxOptions jmx options
	 * @param jmxPort jmx port to enable remote connection to microservice
	 * @param printStream microservice system print stream, this could be different than default system out
	 * @return MisaRiaProcessHelperOutput object with started Process and its process id
	 * @throws MisaRiaProcessHelperException method can throw MisaRiaProcessHelperException
	 */
	public MisaRiaProcessHelperOutput initOSProcessAsMicroserviceAndDoOtherSequenceOperation(String microserviceName, MisaRiaMicroserviceType misaRiaProcessType, String javaExecutablePath, String additionalClassPath, int servicePort, int queuePort,
			int transmissionPort, String logMode, String localHostName, long waitForProcessInitResponseTime, long waitForProcessStartResponseTime, int socketConnectionTimeout, String jvmStartOptions, boolean setAllFilesToJVMAppClassLoader, String tempRunningClassPath, Long memoryNeededInBytes, boolean isJmxEnabled, String jmxOptions, int jmxPort, PrintStream printStream) throws MisaRiaProcessHelperException{
		// Declared outside the try so the finally block can reach whatever process got started,
		// whether it came from the returned output or from a MisaRiaOSInitException.
		Process process = null;
		String processId = null;
		// Set by each catch; the finally block destroys the process only when this is true, so a
		// successful start leaves the process running and owned by the caller.
		boolean isErrorOccurred = false;
		try {
			//check memory, if is less than microservice avaliable memory just exit with error
			checkMemorySpaceForMicroserviceAndIncreaseIfAvailable(memoryNeededInBytes, printStream);
			
			// From here on, a MisaRiaOSInitException carries the partly started Process and its id.
			// That lets the finally block below kill it even though initOSProcess never returned.
			MisaRiaProcessHelperOutput misaRiaProcessHelperOutput = initOSProcess(microserviceName, misaRiaProcessType, javaExecutablePath, additionalClassPath, servicePort,
					queuePort, transmissionPort, logMode, localHostName, waitForProcessInitResponseTime, socketConnectionTimeout, jvmStartOptions, setAllFilesToJVMAppClassLoader, tempRunningClassPath, isJmxEnabled, jmxOptions, jmxPort, printStream);
			
			// Copied into the outer variables so that a later command failure still lets the
			// finally block find this process and destroy it.
			process = misaRiaProcessHelperOutput.getProcess();
			processId = misaRiaProcessHelperOutput.getProcessId();
			
			// Only NATIVE and SERVLET get a command sequence; any other type is launched and given
			// a stream reader without further commands. Every step except the
			// additional-configuration one skips its command with a printed note when ECHO gets no
			// reply, so a process that dies mid-sequence does not by itself make this method fail.
			switch (misaRiaProcessType) {
			case NATIVE:{
				
				// NATIVE order: zone configurations, main server name, additional configuration,
				// servers, application container, registered resources. The
				// additional-configuration step sends without an ECHO probe, so an unreachable
				// port fails the start at that step.
				updateMainServerInZoneConfigurationsOnSystemContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				updateMainServerNameOnSystemContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				addAdditionalInformationToMicroserviceConfigurationFromMainServer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				startServers(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);

				startApplicationContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);

				startMicroserviceRegisteredResources(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				break;
			}
			// SERVLET leaves out the additional-configuration and application-container steps.
			// Instead it reads the context path once the servers are up and before the registered
			// resources start.
			case SERVLET:{
				
				updateMainServerInZoneConfigurationsOnSystemContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				updateMainServerNameOnSystemContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				startServers(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				// If ECHO gets no reply, this returns the placeholder text "no context-path is
				// available". That text is then printed and stored on the main server in the same
				// way as a real path.
				String contextPath = getServletContextPath(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				printStream.println("established servlet context path:"+contextPath);
				
				startMicroserviceRegisteredResources(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				//set also negotiated context name in microservice configuration on main server
				MisaRiaMicroserviceConfigurationUtil.setNegotiatedContextNameInMicroserviceConfigurationOnMainServerSide(microserviceName,
						contextPath);
				
				//at the end redirect
				redirectSystemOutAndErr(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
				
				break;
			}
			default:
				break;
			}
			
			// Reached for every microservice type once its commands have returned; the reader gets
			// the process, its id and the shared all-process print stream.
			startReadProcessStreams(process, processId, microserviceName, printStream);
			
			return misaRiaProcessHelperOutput;
		}catch(MisaRiaOSInitException e){
			// Launch failure: the exception carries the process and id that initOSProcess held.
			// Either may be null if the failure came before the process started or before its id
			// was parsed.
			isErrorOccurred = true;
			process = e.getProcess();
			processId = e.getProcessId();
			throw new MisaRiaProcessHelperException("an error occurred during starting microservice:"+microserviceName+" caused by:", e);
		}catch(MisaRiaCommandExecutingException e){
			// A command failed after a successful launch; process and processId were already
			// copied above, so the finally block destroys this process.
			isErrorOccurred = true;
			throw new MisaRiaProcessHelperException("an error occurred during command executing for microservice:"+microserviceName+" caused by:", e);
		}catch(Throwable th){
			// Anything else is wrapped too, including a refused memory check or a
			// NullPointerException from missing configuration. If it came before initOSProcess
			// returned, process is still null and nothing gets destroyed.
			isErrorOccurred = true;
			throw new MisaRiaProcessHelperException("an unexpected error occurred during starting local microservice for microservice name:"+microserviceName+" caused by:", th);
		}finally{
			// Cleanup runs only on failure and never throws. An error while destroying is printed
			// and logged, so the original exception still reaches the caller.
			if(isErrorOccurred){
				printStream.println("try destroy microservice for microservice name:"+microserviceName+" because microservice not started correctly, repair microservice and try start again");
				try{
					if(process != null){
						printStream.println("process for microservice name:"+microserviceName+" is not null and its described by:"+process+", process id:"+processId);
						//try parse process id
						try{
							// Long.parseLong serves only as a guard. A null or non-numeric id
							// throws NumberFormatException, which skips the kill by pid and logs a
							// warning instead. For example, an id of "4711" is killed by pid,
							// while a null id is not.
							Long.parseLong(processId);
							MisaRiaOSUtil.terminateProcessByPid(processId);
							misaRiaLogger.log(12, LogMode.INFO,
									"microservice id:" + processId + " was properly destroy by OS destroy command");
						}catch(Throwable th){
							misaRiaLogger.log(13, LogMode.WARN,"an error occurred during parse microservice id:"+processId+" because is not a number, parse error caused by:"+th.getMessage());
						}
						printStream.println("try forcible destroy process for microservice:"+microserviceName);
						// Runs whether or not the kill by pid worked, so the JVM's own handle on
						// the child process is forcibly ended as well.
						process.destroyForcibly();
						printStream.println("process for microservice:"+microserviceName+" properly destroyed");
					}
				}catch(Exception ex){
					ex.printStackTrace(printStream);
					//log operation without exit
					misaRiaLogger.log(14, LogMode.ERROR, "an error occurred during destroy for microservice:"+microserviceName+" caused by:", ex);
				}
			}
		}
	}
	
	
	/**
	 * Reserves memory before launch when the flag is on. The test compares only free OS memory
	 * with the request: with 2,000,000,000 free and 2,000,000,000 needed the difference is 0 and
	 * the start is refused, while a need of 1,500,000,000 leaves 500,000,000 and proceeds. The
	 * running total for microservices is printed but plays no part in the test.
	 */
	private void checkMemorySpaceForMicroserviceAndIncreaseIfAvailable(Long memoryInBytesNeededForStartMicroservice, PrintStream printStream) throws MisaRiaProcessHelperException{
		// With the flag off nothing is checked or counted, so a null request size does no harm.
		// With the flag on, a null memoryNeededInBytes fails on unboxing with
		// NullPointerException, and the caller wraps that like any other start failure.
		if(checkAvailableOSMemoryOnMicroservicesStart){
			//get actual information about memory usage
			MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
			long currentSystemFreeMemorySize = 0;
			// Read before the test only so it can appear in the messages below.
			Long currentUsedMemoryForMicroservicesInBytes = misaRiaSystemContainer.getCurrentMemorySizeForMicroservicesInBytes(); 
			try{
				currentSystemFreeMemorySize = MisaRiaMemoryUtil.getFreeOSMemory();
			}catch(MisaRiaMemoryUtilException e){
				throw new MisaRiaProcessHelperException("an error occurred during checking memory requirements to start microservice caused by:", e);
			}
			//now check
			if(currentSystemFreeMemorySize - memoryInBytesNeededForStartMicroservice <= 0){
				
				throw new MisaRiaProcessHelperException("can not start microservice because current free system memory in bytes is:"+currentSystemFreeMemorySize+" ("+MisaRiaMemoryUtil.getMemoryDescription(currentSystemFreeMemorySize)+") and this microservice requires in bytes:"+memoryInBytesNeededForStartMicroservice+"("+MisaRiaMemoryUtil.getMemoryDescription(memoryInBytesNeededForStartMicroservice)+")"
						+" but already used memory for all running microservices is:"+currentUsedMemoryForMicroservicesInBytes+" ("+MisaRiaMemoryUtil.getMemoryDescription(currentUsedMemoryForMicroservicesInBytes)+"), increase system memory or decrease total memory (Xmx) requirements for microservice");				
				
			}else{
				printStream.println("already used memory for all running microservices is:"+currentUsedMemoryForMicroservicesInBytes+" ("+MisaRiaMemoryUtil.getMemoryDescription(currentUsedMemoryForMicroservicesInBytes)+")");
				printStream.println("this microservice requires in bytes:"+memoryInBytesNeededForStartMicroservice+"("+MisaRiaMemoryUtil.getMemoryDescription(memoryInBytesNeededForStartMicroservice)+")");
				//increase amount of memory usage
				misaRiaSystemContainer.increaseCurrentMemorySizeForMicroservicesInBytes(memoryInBytesNeededForStartMicroservice);
				currentUsedMemoryForMicroservicesInBytes = misaRiaSystemContainer.getCurrentMemorySizeForMicroservicesInBytes();
				printStream.println("successfully increased used memory for all microservices and now is:"+currentUsedMemoryForMicroservicesInBytes+" ("+MisaRiaMemoryUtil.getMemoryDescription(currentUsedMemoryForMicroservicesInBytes)+")");
			}
		}else{
			printStream.println("checking memory for start process is disabled");
		}		
	}
	
	/**
	 * Counterpart of the increase made in checkMemorySpaceForMicroserviceAndIncreaseIfAvailable.
	 * It does nothing when the flag is off, matching the start side, which then never counted
	 * anything.
	 */
	private void decreaseMemoryForMicroservice(Long memoryInBytesNeededForStartMicroservice, PrintStream printStream){
		if(checkAvailableOSMemoryOnMicroservicesStart){
			MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
			misaRiaSystemContainer.decreaseCurrentMemorySizeForMicroservicesInBytes(memoryInBytesNeededForStartMicroservice);
		}
	}

	/**
	 * Private method to initialize OS process
	 * @param microserviceName microservice name
	 * @param misaRiaProcessType microservice host type
	 * @param javaExecutablePath java executable file, useful when JAVA_HOME not set properly
	 * @param additionalClassPath additional class path which should be added to default microservice class path
	 * @param servicePort microservice JLRMC start in standalone local mode port
	 * @param queuePort microservice queue start in standalone local mode port
	 * @param transmissionPort microservice transmission port for communication with main JVM server
	 * @param logMode microservice log mode
	 * @param localHostName microservice localhost address
	 * @param waitForProcessInitResponseTime time to wait for response from OS for disposed init process command
	 * @param socketConnectionTimeout maximum waiting time for response from remote located OS
	 * @param jvmStartOptions JVM start options which be used to execute microservice in JVM, can be null
	 * @param setAllFilesToJVMAppClassLoader option to add all microservice files to JVM application class path for NATIVE microservice
	 * @param tempRunningClassPath temporary path for running microservice
	 * @param isJmxEnabled set jmx enabled parameter to expose microservice on jmx port
	 * @param jmxOptions jmx options
	 * @param jmxPort jmx port to enable remote connection to microservice
	 * @param printStream microservice system print stream, this could be different than default system out
	 * @return MisaRiaProcessHelperOutput object
	 * @throws MisaRiaOSInitException method can throw MisaRiaOSInitException
	 */
	private MisaRiaProcessHelperOutput initOSProcess(String microserviceName, MisaRiaMicroserviceType misaRiaProcessType, String javaExecutablePath, String additionalClassPath, 
			int servicePort, int queuePort, int transmissionPort, String logMode, String localHostName, long waitForProcessInitResponseTime, int socketConnectionTimeout, String jvmStartOptions, boolean setAllFilesToJVMAppClassLoader, String tempRunningClassPath, boolean isJmxEnabled, String jmxOptions, int jmxPort, PrintStream printStream) throws MisaRiaOSInitException{
		
		// Kept outside the inner try so every wrapping MisaRiaOSInitException can hand the started
		// process, or null, to the caller for destruction.
		Process process = null;
		String processId = null;
		
		try{
			
			printStream.println("init os process for microservice:"+microserviceName);
		
			//init task
			MisaRiaInfoAboutTakesTimeRunnable misaRiaInfoAboutTakesTimeRunnable = new MisaRiaInfoAboutTakesTimeRunnable("init new microservice for microservice:"+microserviceName+" is executing now and takes so far:", printStream, 4000);
			// The progress thread starts before any other work, so it covers the port probe and
			// the launch. The inner finally stops it, interrupts it and waits for it, so it does
			// not outlive this method.
			Thread infoAboutTakesTimeThread = new Thread(misaRiaInfoAboutTakesTimeRunnable);
			infoAboutTakesTimeThread.start();
			
			// The reader threads append to these builders. They are read only after the finally
			// block has stopped the readers.
			StringBuilder processErrorOutputBuilder = new StringBuilder();
			StringBuilder processStandardOutputBuilder = new StringBuilder();
			// Null until started. If something fails earlier, the stop calls in the finally hit a
			// null reference, and the resulting exception is swallowed there.
			Thread processStandardInputStreamReaderThread = null;
			Thread processErrorInputStreamReaderThread = null;
			
			try{
				
				String classPathFileSeparator = MisaRiaOSUtil.getClassPathFileSeparatorBasedOnOSType();
				
				// Refuses to start when anything already answers ECHO on the transmission port.
				// The outer catch wraps this as a MisaRiaOSInitException with a null process, so
				// there is nothing to destroy.
				if(isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
					throw new MisaRiaProcessHelperException("old microservice for microservice:"+microserviceName+" is still alive and responding or another microservice listening on transmission port number:"+transmissionPort+" - stop that old or another microservice to start this microservice on port numbers - "
							+ "jlrmc port:"+servicePort+", transmission port:"+transmissionPort+", queue port:"+queuePort);
				}
				
				List<String> processListParams = new ArrayList<String>();
				
				String java_executable_file = "";
				// A null or empty path falls back to the executable derived from JAVA_HOME.
				if(javaExecutablePath != null && !javaExecutablePath.equals("")){
					
					java_executable_file = javaExecutablePath;
				}else{
					java_executable_file = MisaRiaOSUtil.getJavaExecutableFileBasedOnJAVA_HOME();
				}


				processListParams.add(java_executable_file);
				
				// Options are split on single spaces into separate arguments: "-Xmx256M -Xms64M"
				// becomes two arguments, and a value that itself contains a space cannot be passed
				// as one argument.
				if(jvmStartOptions != null){
					StringTokenizer stringTokenizer = new StringTokenizer(jvmStartOptions, " ");
					while(stringTokenizer.hasMoreElements()){
						String javaStartParam = (String) stringTokenizer.nextElement();
						processListParams.add(javaStartParam);
					}
				}
				
				
				//add jmx options if jmxEnabled
				if(isJmxEnabled){
					processListParams.add("-Dcom.sun.management.jmxremote.port="+jmxPort);
					//add remaining jmx parameters
					if(jmxOptions != null){
						StringTokenizer stringTokenizer = new StringTokenizer(jmxOptions, " ");
						while(stringTokenizer.hasMoreElements()){
							String javaStartParam = (String) stringTokenizer.nextElement();
							processListParams.add(javaStartParam);
						}
					}
				}
				
				
				
				// Class path entries are built from the canonical path of the microservice class
				// path start directory.
				File microserviceClassPathStartDirectory = MisaRiaFileUtil.getMicroserviceClassPathStartDirectory();
				
				String libPath = microserviceClassPathStartDirectory.getCanonicalPath();
				
				processListParams.add("-cp");
				StringBuilder classPathStringBuilder = new StringBuilder();
				classPathStringBuilder.append(libPath+MisaRiaConstants.SYSTEM_FILE_SEP+"*"+classPathFileSeparator);
				classPathStringBuilder.append(libPath+MisaRiaConstants.SYSTEM_FILE_SEP+"ext"+MisaRiaConstants.SYSTEM_FILE_SEP+"*"+classPathFileSeparator);
				
				if(additionalClassPath != null && !additionalClassPath.equals("")){
					classPathStringBuilder.append(additionalClassPath+classPathFileSeparator);
				}
				
				
				// SERVLET always copies the microservice into the temp running path and puts its
				// files on the class path. NATIVE always copies but adds the files only when
				// setAllFilesToJVMAppClassLoader is set. Other types do neither.
				switch(misaRiaProcessType){
				case SERVLET:{
					MisaRiaProcessHelperUtil.createTempDirectoryAndCopyMicroserviceContentIntoThem(microserviceName, tempRunningClassPath, printStream);
					MisaRiaProcessHelperUtil.addFilesToStringBuilderAsClassPathForServletMicroservice(classPathStringBuilder, microserviceName, tempRunningClassPath, printStream);
					break;
				}
				case NATIVE:{
					MisaRiaProcessHelperUtil.createTempDirectoryAndCopyMicroserviceContentIntoThem(microserviceName, tempRunningClassPath, printStream);
					if(setAllFilesToJVMAppClassLoader){
						//modify settings if microservice is native
						MisaRiaProcessHelperUtil.addFilesToStringBuilderAsClassPathForNativeMicroservice(classPathStringBuilder, microserviceName, tempRunningClassPath, printStream);
					}
					break;
				}
				default:
					break;
				}
				
				processListParams.add(classPathStringBuilder.toString());
				
				
				//add application name and init mode
				processListParams.add("com.misaria.starter.microservice.init.MisaRiaMicroserviceInitializer");
				// After the main class come the mode and the per-microservice values in a fixed
				// positional order: name, configuration file name of the type, service, queue and
				// transmission ports, log mode and temp running path.
				processListParams.add("init");
				processListParams.add(microserviceName);
				processListParams.add(misaRiaProcessType.getConfigurationFileName());
				processListParams.add(String.valueOf(servicePort));
				processListParams.add(String.valueOf(queuePort));
				processListParams.add(String.valueOf(transmissionPort));
				processListParams.add(String.valueOf(logMode));
				processListParams.add(tempRunningClassPath);
				
				// The joined string is used only for the log entry. ProcessBuilder receives the
				// list itself, so an argument containing spaces stays one argument even though the
				// logged line cannot show that.
				String processRawCommand = MisaRiaUtil.getListToStringWithWithSpace(processListParams);
				
				misaRiaLogger.log(1, LogMode.INFO, "microservice:"+microserviceName+" raw microservice command:"+processRawCommand);
				
				ProcessBuilder processBuilder = new ProcessBuilder(processListParams);
				// From here on a process exists, and every failure below is wrapped together with
				// this reference so the caller can destroy it.
				process = processBuilder.start();
				final InputStream processErrorStream = process.getErrorStream();
				final InputStream processInputStream = process.getInputStream();
				// Capacity-one queues used as done signals: each reader adds one token when it
				// ends, whether normally or through its catch, and the launching thread polls for
				// it.
				final BlockingQueue<Integer> standardBlockingQueue = new ArrayBlockingQueue<Integer>(1);
				final BlockingQueue<Integer> errorBlockingQueue = new ArrayBlockingQueue<Integer>(1);
				
				// Read once and captured by both readers; it caps how much startup output each
				// stream may deliver.
				int maxResponseSizeInBytesDuringMicroserviceStart = MisaRiaSystemContainer.getInstance().getMaxResponseSizeInBytesDuringMicroserviceStart();
				
				// Reads standard output line by line until end of stream or until a line contains
				// the init end-of-stream marker. The marker line itself is kept, and anything
				// after it is left unread by this thread.
				processStandardInputStreamReaderThread = new Thread(){
					public void run() {
						 
						BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(processInputStream));
						String tempString;
						try {
							int readBytes = 0;
							do{
								tempString = bufferedReader.readLine();
								// The budget counts two bytes per character. With a limit of 1000,
								// five lines of 100 characters reach 1000, and the fifth line
								// throws before it is appended, which ends this reader through its
								// catch.
								if(tempString != null){
									//check memory if available and if currently read bytes is not exceeded max response
			            			readBytes = readBytes+(tempString.length()*2);
			            			//if exceed limit
			            			if(readBytes >= maxResponseSizeInBytesDuringMicroserviceStart){
			            				throw new IllegalStateException("response from microservice:"+microserviceName+" exceeded maximum bytes amount:"+maxResponseSizeInBytesDuringMicroserviceStart);
			            			}
			            			
									// readLine strips line terminators, so the check below never
									// finds one, and each stored line gets a trailing \r\n.
									processStandardOutputBuilder.append(tempString);
									if(tempString.indexOf("\r\n") == -1){
										processStandardOutputBuilder.append("\r\n");
									}
								}
								
							
							}while(tempString != null && 
									tempString.indexOf("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]") == -1);
							// Signals the waiting thread. The catch below signals as well, so a
							// failed read does not leave the waiter blocked for the full timeout.
							standardBlockingQueue.add(1);
						} catch (Throwable e) {
							e.printStackTrace(printStream);
							standardBlockingQueue.add(1);
						}
					}
				};				
				processStandardInputStreamReaderThread.start();
				
				// The same loop runs for the error stream, with its own byte budget and signal
				// queue, so both streams are drained at the same time.
				processErrorInputStreamReaderThread = new Thread(){
					public void run() {
						BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(processErrorStream));
						String tempString;
						try {
            				int readBytes = 0;
							do{
								tempString = bufferedReader.readLine();
								if(tempString != null){
			            			//check memory if available and if currently read bytes is not exceeded max response
			            			readBytes = readBytes + (tempString.length()*2);
			            			//if exceed limit
			            			if(readBytes >= maxResponseSizeInBytesDuringMicroserviceStart){
			            				throw new IllegalStateException("response from microservice:"+microserviceName+" exceeded maximum bytes amount:"+maxResponseSizeInBytesDuringMicroserviceStart);
			            			}
									processErrorOutputBuilder.append(tempString);
									if(tempString.indexOf("\r\n") == -1){
										processErrorOutputBuilder.append("\r\n");
									}
								}
								
							}while(tempString != null && 
									tempString.indexOf("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]") == -1);
							errorBlockingQueue.add(1);
						} catch (Throwable e) {
							e.printStackTrace(printStream);
							errorBlockingQueue.add(1);
						}
					}
				};				
				processErrorInputStreamReaderThread.start();
				
				
				//wait for finished read process streams
				try{
					printStream.println("now main microservice is waiting:"+waitForProcessInitResponseTime+" milliseconds for each microservice input stream (standard, error) to initialize microservice microservice:"+microserviceName+" by operating system");
					// The two polls run one after the other, each with the full timeout, so the
					// total wait can reach twice waitForProcessInitResponseTime, for example
					// 180000 ms for 90000. A poll that times out just returns null and is not
					// treated as an error; the stream contents decide the outcome below.
					standardBlockingQueue.poll(waitForProcessInitResponseTime, TimeUnit.MILLISECONDS);
					errorBlockingQueue.poll(waitForProcessInitResponseTime, TimeUnit.MILLISECONDS);
				}catch(InterruptedException e){
					printStream.println("waiting task was interrupted during init microservice:"+microserviceName);
					//ignore it
				}finally{
					standardBlockingQueue.clear();
					errorBlockingQueue.clear();
				}
				
				
				
			}catch(Throwable th){
				// processId is passed as null here because it is parsed only after this try
				// completes.
				throw new MisaRiaOSInitException("an unexpected error occurred during init os process for microservice:"+microserviceName+" caused by:",
						th, process, null);
			}finally{
				
				// Stops the progress runnable, interrupts its thread and then spins until that
				// thread has ended, so it has finished before the method goes on.
				if(misaRiaInfoAboutTakesTimeRunnable.isRunning()){
					misaRiaInfoAboutTakesTimeRunnable.stop();
				}
				infoAboutTakesTimeThread.interrupt();
				while(infoAboutTakesTimeThread.isAlive()){
					//wait for death
				}
				
				try {
					// Stops each reader whether or not it has finished, so nothing appends to the
					// builders while they are read below. Any throwable from stopping, including
					// one caused by a thread that was never created, is ignored.
					processStandardInputStreamReaderThread.stop();
				} catch (Throwable e1) {
					//ignore
				}	
				try {
					processErrorInputStreamReaderThread.stop();
				} catch (Throwable e1) {
					//ignore
				}

			}
			
			// Applied to both builders, whose contents end with the \r\n appended after their last
			// line, before they are turned into strings.
			MisaRiaUtil.removeLastEndOfLineFromStringBuilder(processErrorOutputBuilder);
			MisaRiaUtil.removeLastEndOfLineFromStringBuilder(processStandardOutputBuilder);
			String processErrorOutputBuilderAsString = processErrorOutputBuilder.toString();
			String processStandardOutputBuilderAsString = processStandardOutputBuilder.toString();
			
			// The full outputs are logged only in DEBUG mode. Otherwise they appear only inside
			// the exception messages below or in the success print.
			if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				misaRiaLogger.log(12, LogMode.DEBUG,
						"microservice:" + microserviceName + 
						"\nprocess standard output:" + processStandardOutputBuilderAsString + 
						"\nprocess error output:" + processErrorOutputBuilderAsString);
			}
			
			try{
				// The process id is the text between the PROCESS_ID opening and closing tags in
				// standard output. If it cannot be extracted, the details go to an error file
				// named parseProcessIdError_ plus the microservice name, and processId stays null,
				// which the success branch still accepts.
				processId= MisaRiaUtil.getValueFromJLNSMessage("[JLPIT]-[PROCESS_ID]", 
						"[/PROCESS_ID]-[/JLPIT]", 
						processStandardOutputBuilderAsString);
			}catch(MisaRiaUtilException e1){
				String fileName = "parseProcessIdError_"+microserviceName;
				try {
					MisaRiaFileUtil.saveLogError("can not parse microservice id from microservice:"+microserviceName+" output stream, error details:"+MisaRiaUtil.getStringFromThrowable(e1), fileName);
				} catch (MisaRiaFileUtilException _e) {
					misaRiaLogger.log(13, LogMode.ERROR,"an error occurred during save log error caused by:", e1);
				}
			}

			// Outcome rules, checked in order. Non-empty error output without the end-of-stream
			// marker fails. Error output with that marker that also holds the init-error marker
			// fails. Empty standard output fails with a sizing hint. Standard output with neither
			// the success marker nor the end-of-stream marker fails. Anything else succeeds, for
			// example error output that is only the end-of-stream marker together with standard
			// output carrying the success marker.
			if(processErrorOutputBuilderAsString.length()>0 && 
					!processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")){
				throw new MisaRiaOSInitException("JVM microservice for microservice:"+microserviceName+" does not initializing correctly by OS and responding with error in microservice error stream:"+processErrorOutputBuilderAsString, 
						process, processId);
			}else if(processErrorOutputBuilderAsString.length()>0 && 
					processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_ERROR]-[/JLPIOST]")){
				throw new MisaRiaOSInitException("Microservice:"+microserviceName+" has an application error and responding with error in microservice error stream:"+processErrorOutputBuilderAsString, 
							process, processId);
			}else if(processErrorOutputBuilderAsString.length()>0 && 
					!processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_ERROR]-[/JLPIOST]")
					&& !processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")){
				throw new MisaRiaOSInitException("Microservice:"+microserviceName+" has an illegal state and responding with error in microservice error stream:"+processErrorOutputBuilderAsString, 
						process, processId);
			}else if(processStandardOutputBuilderAsString.length() == 0){
				throw new MisaRiaOSInitException("JVM microservice for microservice:"+microserviceName+" does not initializing correctly by OS. "
						+ "Standard microservice input stream does not return any content "
						+ "(try increase waitForProcessInitResponseTime property in microservice configuration file - if Xmx parameter equals 256M than waitForProcessInitResponseTime should be at least 90000 value and should be scaled proportionally with Xmx, ex. 512M->180000, 1024M->360000, etc..)", 
							process, processId);				
			}else if(processStandardOutputBuilderAsString.length()>0 && 
					!processStandardOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_SUCCESS]-[/JLPIOST]") 
					&& !processStandardOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")){
				throw new MisaRiaOSInitException("JVM microservice for microservice:"+microserviceName+" does not initializing correctly by OS. "
						+ "Standard microservice input stream stream does not return PROCESS_INIT_SUCCESS"
						+" tag but:"+processStandardOutputBuilderAsString, process, processId);
			}else{
				printStream.println("microservice:"+microserviceName+" returns init microservice information:"+"\n"+processStandardOutputBuilderAsString);
				return new MisaRiaProcessHelperOutput(process, processId);
			}
			
			
		}catch(MisaRiaOSInitException e){
			// This exception already carries the process and id, so it is passed through unchanged
			// rather than wrapped a second time.
			throw e;
		}catch(Throwable th){
			// Any other failure after the inner try, such as one while extracting output or
			// logging, is wrapped with the process and whatever id was parsed.
			throw new MisaRiaOSInitException("an unexpected error occurred during starting os process for microservice:"+microserviceName+" caused by:", th, process, processId);
		}
		
	}

	/**
	 * Each public command method follows one pattern: probe with ECHO, print and return on no
	 * reply, build the input for its operation type, send it with waitForProcessStartResponseTime
	 * as the read timeout, and convert any failure through handleException. Here the payload is
	 * the array of main server in-zone configurations taken from MisaRiaSystemContainer at call
	 * time.
	 */
	public void updateMainServerInZoneConfigurationsOnSystemContainer(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER, microserviceName, printStream);
			return;
		}
		
		MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn = new MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn();
		MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
		MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations = misaRiaSystemContainer.getMisaRiaMainServerInZoneConfigurations();
		misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn.setMisaRiaMainServerInZoneConfigurations(misaRiaMainServerInZoneConfigurations);
		
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			// handleException always throws, turning the failure into a
			// MisaRiaCommandExecutingException whose message names the setting to raise.
			handleException(th, UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER, null, transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}
	
	/**
	 * Sends the main server name held by MisaRiaSystemContainer, read at the moment of the call.
	 */
	public void updateMainServerNameOnSystemContainer(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER, microserviceName, printStream);
			return;
		}
		
		MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
		String mainServerName = misaRiaSystemContainer.getMainServerName();
		MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn = new MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn();
		misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn.setMainServerName(mainServerName);
		
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER, null, transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}
	
	/**
	 * The StartServers input is sent with its operation flag set to true. A read timeout produces
	 * a message that names waitForProcessStartResponseTime and adds the hint that the servers need
	 * more time to start.
	 */
	public void startServers(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(START_SERVERS, microserviceName, printStream);
			return;
		}
		
		
		MisaRiaMicroserviceTransmissionStartServersIn misaRiaMicroserviceTransmissionStartServersIn = new MisaRiaMicroserviceTransmissionStartServersIn();
		misaRiaMicroserviceTransmissionStartServersIn.setDoOperation(true);
		
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(START_SERVERS);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionStartServersIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, START_SERVERS, "microservice`s servers probably need more time to start", transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}
	
	/**
	 * Sends an empty StartApplicationContainer input. Only the NATIVE start sequence calls it,
	 * after the servers have started.
	 */
	public void startApplicationContainer(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(START_APPLICATION_CONTAINER, microserviceName, printStream);
			return;
		}
		
		MisaRiaMicroserviceTransmissionStartApplicationContainerIn misaRiaMicroserviceTransmissionStartApplicationContainerIn = new MisaRiaMicroserviceTransmissionStartApplicationContainerIn();
		
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(START_APPLICATION_CONTAINER);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionStartApplicationContainerIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, START_APPLICATION_CONTAINER, "application context probably need more time to start", transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}
	
	/**
	 * Sent last in the SERVLET sequence, after the context path has been stored on the main server
	 * side.
	 */
	public void redirectSystemOutAndErr(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(REDIRECT_SYSTEM_OUT_AND_ERR, microserviceName, printStream);
			return;
		}
		
		MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn misaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn = new MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(REDIRECT_SYSTEM_OUT_AND_ERR);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, REDIRECT_SYSTEM_OUT_AND_ERR, null, transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}
	
	/**
	 * Asks the microservice to stop its registered resources, then to stop its servers and shut
	 * down, then lowers the used-memory counter. A failure in the first step is only printed. A
	 * failure in the shutdown step propagates, and in that case the counter is not lowered.
	 */
	public void stopMicroserviceSequence(String microserviceName, int transmissionPort, String localHostName, long waitForProcessStopResponseTime, int socketConnectionTimeout,
			Long memoryNeededInBytes, 
			PrintStream printStream) throws MisaRiaCommandExecutingException {
		//send stop command to primary method
		try{
			stopMicroserviceRegisteredResources(microserviceName, transmissionPort, localHostName, waitForProcessStopResponseTime, socketConnectionTimeout, printStream);
		}catch(MisaRiaCommandExecutingException e){
			printStream.println("can not stop load balancers in microservice:"+microserviceName+" caused by:");
			e.printStackTrace(printStream);
			//ignore - just stop microservice
		}
		//finally stop
		stopMicroservice(microserviceName, transmissionPort, localHostName, waitForProcessStopResponseTime, socketConnectionTimeout, printStream);
		decreaseMemoryForMicroservice(memoryNeededInBytes, printStream);
		
	}
	
	/**
	 * Uses waitForProcessStopResponseTime as the read timeout, and a timeout message names that
	 * setting. If ECHO gets no reply, nothing is sent and the method returns normally, so the
	 * sequence still reaches the memory decrease.
	 */
	private void stopMicroservice(String microserviceName, int transmissionPort, String localHostName, long waitForProcessStopResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(STOP_SERVERS_AND_SHUTDOWN_PROCESS, microserviceName, printStream);
			return;
		}
		
		
		MisaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn misaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn = new MisaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(STOP_SERVERS_AND_SHUTDOWN_PROCESS);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStopResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, STOP_SERVERS_AND_SHUTDOWN_PROCESS, null, transmissionPort, microserviceName, "waitForProcessStopResponseTime");
		}
	}
	
	/**
	 * Same pattern with STOP_REGISTERED_RESOURCES. Its exception is the one
	 * stopMicroserviceSequence catches and only prints.
	 */
	private void stopMicroserviceRegisteredResources(String microserviceName, int transmissionPort, String localHostName, long waitForProcessStopResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(STOP_REGISTERED_RESOURCES, microserviceName, printStream);
			return;
		}
		
		
		MisaRiaMicroserviceTransmissionStopRegisteredResourcesIn misaRiaMicroserviceTransmissionStopRegisteredResourcesIn = new MisaRiaMicroserviceTransmissionStopRegisteredResourcesIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(STOP_REGISTERED_RESOURCES);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionStopRegisteredResourcesIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStopResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, STOP_REGISTERED_RESOURCES, null, transmissionPort, microserviceName, "waitForProcessStopResponseTime");
		}
	}
	
	/**
	 * Runs last among the start commands for both microservice types; the command is read with
	 * waitForProcessStartResponseTime as its timeout.
	 */
	private void startMicroserviceRegisteredResources(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(START_REGISTERED_RESOURCES, microserviceName, printStream);
			return;
		}
		
		MisaRiaMicroserviceTransmissionStartRegisteredResourcesIn misaRiaMicroserviceTransmissionStartRegisteredResourcesIn = new MisaRiaMicroserviceTransmissionStartRegisteredResourcesIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(START_REGISTERED_RESOURCES);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionStartRegisteredResourcesIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, START_REGISTERED_RESOURCES, null, transmissionPort, microserviceName, "waitForProcessStopResponseTime");
		}
	}
	
	/**
	 * Reads the microservice's system properties and returns the Spring Boot context path. The key
	 * server.context-path wins over server.servlet.contextPath when both are set. A missing value,
	 * an empty string or a lone "/" is refused, so "/orders" is returned as is while "/" throws.
	 */
	private String getServletContextPath(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
		
		if(!isEchoMicroservice(microserviceName, transmissionPort, localHostName, socketConnectionTimeout, printStream)){
			canNotSendMessageToPrintStream(GET_MICROSERVICE_SYSTEM_PROPERTIES, microserviceName, printStream);
			return "no context-path is available";
		}
		
		MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn = new MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(GET_MICROSERVICE_SYSTEM_PROPERTIES);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn);
		try{
			MisaRiaMicroserviceTransmissionOutput misaRiaMicroserviceTransmissionOutput = sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		
			// The reply payload is cast to the system-properties output type; a reply of any other
			// type ends in ClassCastException, which the generic catch below handles.
			MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut = (MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut)misaRiaMicroserviceTransmissionOutput.getOutput();
			
			if(misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut == null){
				throw new MisaRiaCommandExecutingException("received expected object MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut to read spring boot context path is null");
			}else{
				Properties properties = misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut.getProperties();
				if(properties == null){
					throw new MisaRiaCommandExecutingException("received system properties to read spring boot context path are null ");
				}else{
					//check deprecated
					String context = (String) properties.get("server.context-path");
					if(context == null){
						//check current
						context = (String) properties.get("server.servlet.contextPath");
					}
					if(context == null){
						throw new MisaRiaCommandExecutingException("received spring boot context path is null");
					}else{
						if(context.equals("") || context.equals("/")){
							throw new MisaRiaCommandExecutingException("spring boot context path or must be not empty or not contains only '/' root path");
						}else{
							return context;
						}
					}
					
				} 
			} 
			
		}catch(MisaRiaCommandExecutingException e){
			// This method's own validation errors pass through unchanged; only transport errors
			// and unexpected errors go through handleException.
			throw e;
		}catch(Throwable th){
			handleException(th, START_REGISTERED_RESOURCES, null, transmissionPort, microserviceName, "waitForProcessStopResponseTime");
		}
		return null;
	}

	/**
	 * Returns true only when an ECHO command round-trips within a fixed 30000 ms read timeout.
	 * Every failure of the send, including a remote error reported in the reply, yields false. It
	 * serves as the liveness probe before each command and, in initOSProcess, as the test that the
	 * transmission port is not already in use.
	 */
	public boolean isEchoMicroservice(String microserviceName, int transmissionPort, String localHostName, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {

		MisaRiaMicroserviceTransmissionEchoIn misaRiaMicroserviceTransmissionEchoIn = new MisaRiaMicroserviceTransmissionEchoIn();
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(ECHO);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceTransmissionEchoIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, 30000, socketConnectionTimeout, printStream);
			return true;
		}catch(Throwable th){
			return false;
		}
		
		
	}

	/**
	 * Unlike the other command methods, it sends without an ECHO probe, so an unreachable port
	 * fails here through handleException. It needs the main server's configuration for this
	 * microservice and both JLRMC and QUEUE entry points. If any of them is absent, the lookup
	 * chain throws NullPointerException before anything is sent.
	 */
	public void addAdditionalInformationToMicroserviceConfigurationFromMainServer(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {		
		MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn = new MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn();
		MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
		MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
		MisaRiaMicroserviceAdditionalConfigurationFromMainServer misaRiaMicroserviceAdditionalConfigurationFromMainServer = misaRiaMicroserviceConfiguration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
		String memoryErrorPath = misaRiaMicroserviceAdditionalConfigurationFromMainServer.getMemoryErrorsPath();
		String memoryErrorArchivePath = misaRiaMicroserviceAdditionalConfigurationFromMainServer.getMemoryErrorsArchivePath();
		
		MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
		EnumMap<MisaRiaEntryPointType, MisaRiaMainServerEntryPoint> misaRiaEntryPointTypeMisaRiaMainServerEntryPointEnumMap = misaRiaSystemContainer.getMisaRiaMainServerEntryPointEnumMap();
		MisaRiaMainServerEntryPoint misaRiaJLRMCMainServerEntryPoint = misaRiaEntryPointTypeMisaRiaMainServerEntryPointEnumMap.get(MisaRiaEntryPointType.JLRMC);
		MisaRiaMainServerEntryPoint misaRiaQueueMainServerEntryPoint = misaRiaEntryPointTypeMisaRiaMainServerEntryPointEnumMap.get(MisaRiaEntryPointType.QUEUE);
		
		// Serialization types are matched by name. If no MisaRiaCommonSerializationType has that
		// name, null is stored under the key.
		MisaRiaSerializationType misaRiaSerializationType = misaRiaJLRMCMainServerEntryPoint.getMisaRiaSerializationType();
		if(misaRiaSerializationType != null){
			MisaRiaCommonSerializationType finalMisaRiaCommonSerializationType = null;
			for(MisaRiaCommonSerializationType misaRiaCommonSerializationType : MisaRiaCommonSerializationType.values()){
				if(misaRiaCommonSerializationType.getName().equals(misaRiaSerializationType.getName())){
					finalMisaRiaCommonSerializationType = misaRiaCommonSerializationType;
					break;
				}
			}
			misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn.addObjectToMap(MisaRiaAdditionalInformationKey.MICROSERVICE_JLRMC_ENTRY_POINT_SERIALIZATION_TYPE, finalMisaRiaCommonSerializationType);
		}
		
		// Same name lookup for the QUEUE entry point, reusing the variable. A null serialization
		// type leaves its key out of the map entirely, whereas a type whose name matches no
		// constant stores null under the key.
		misaRiaSerializationType = misaRiaQueueMainServerEntryPoint.getMisaRiaSerializationType();
		if(misaRiaSerializationType != null){
			MisaRiaCommonSerializationType finalMisaRiaCommonSerializationType = null;
			for(MisaRiaCommonSerializationType misaRiaCommonSerializationType : MisaRiaCommonSerializationType.values()){
				if(misaRiaCommonSerializationType.getName().equals(misaRiaSerializationType.getName())){
					finalMisaRiaCommonSerializationType = misaRiaCommonSerializationType;
					break;
				}
			}
			misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn.addObjectToMap(MisaRiaAdditionalInformationKey.MICROSERVICE_QUEUE_ENTRY_POINT_SERIALIZATION_TYPE, finalMisaRiaCommonSerializationType);
		}		
		
		// The remaining entries are always added: the memory error paths from this microservice's
		// configuration, plus the request size limit and the binary protocol buffer size from
		// MisaRiaSystemContainer.
		misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn.
		addObjectToMap(MisaRiaAdditionalInformationKey.MEMORY_ERRORS_PATH, memoryErrorPath);
		
		misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn.
		addObjectToMap(MisaRiaAdditionalInformationKey.MEMORY_ERRORS_ARCHIVE_PATH, memoryErrorArchivePath);		
		
		//add max message size in bytes
		misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn
		.addObjectToMap(MisaRiaAdditionalInformationKey.MAX_REQUEST_SIZE_IN_BYTES_IN_MICROSERVICE, misaRiaSystemContainer.getMaxRequestSizeInBytes());
		
		//add binary protocol buffer size
		misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn
		.addObjectToMap(MisaRiaAdditionalInformationKey.BINARY_PROTOCOL_BUFFER_SIZE_IN_BYTES, misaRiaSystemContainer.getBinaryProtocolBufferSizeInBytes());
		
		MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(ADD_ADDTIONAL_INFORMATION_TO_MICROSERVICE_CONFIGURATION_FROM_MAIN_SERVER);
		misaRiaMicroserviceTransmissionInput.setInput(misaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn);
		try{
			sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
		}catch(Throwable th){
			handleException(th, ADD_ADDTIONAL_INFORMATION_TO_MICROSERVICE_CONFIGURATION_FROM_MAIN_SERVER, null, transmissionPort, microserviceName, "waitForProcessStartResponseTime");
		}
	}

	/**
	 * Teardown on stop: ends this process's stream reader, destroys the process through
	 * MisaRiaMicroserviceUtil with the given delay and owner, lowers the used-memory counter, then
	 * clears the microservice's temp directory and bad-log directory. Only file-utility and
	 * microservice-utility failures are wrapped; stopping the reader swallows its own errors.
	 */
	public void destroyProcessOnStopWithDeletingTempFiles(String processName, String processId, Process process, Long memoryNeededInBytes, PrintStream printStream, int timeToWait, Object threadOwner) throws MisaRiaProcessHelperException{
		try {
			stopReadProcessStreams(processId, processName, printStream);
			MisaRiaMicroserviceUtil.destroyProcessInternalWithDelay(processName, processId, process, printStream, timeToWait, threadOwner);
			decreaseMemoryForMicroservice(memoryNeededInBytes, printStream);
			//remove old temp files
			MisaRiaFileUtil.deleteMicroserviceTempDirectoryContent(processName);
			MisaRiaFileUtil.deleteMicroserviceBadLogDirectoryContent(processName);
		} catch (MisaRiaFileUtilException|MisaRiaMicroserviceUtilException e) {
			throw new MisaRiaProcessHelperException("an error occurred during destroying process:"+processName+" during stopping procedure caused by:", e);
		}
	}
	
	
	/**
	 * Identical to the stop teardown above except that the used-memory counter is left unchanged.
	 * Pairing it with stopMicroserviceSequence, which already lowers the counter, therefore does
	 * not lower it twice.
	 */
	public void destroyProcessOnStopWithDeletingTempFilesWithoutUpdateMemoryNeeded(String processName, String processId, Process process, PrintStream printStream, int timeToWait, Object threadOwner) throws MisaRiaProcessHelperException{
		try {
			stopReadProcessStreams(processId, processName, printStream);
			MisaRiaMicroserviceUtil.destroyProcessInternalWithDelay(processName, processId, process, printStream, timeToWait, threadOwner);
			//remove old temp files
			MisaRiaFileUtil.deleteMicroserviceTempDirectoryContent(processName);
			MisaRiaFileUtil.deleteMicroserviceBadLogDirectoryContent(processName);
		} catch (MisaRiaFileUtilException|MisaRiaMicroserviceUtilException e) {
			throw new MisaRiaProcessHelperException("an error occurred during destroying process:"+processName+" during stopping procedure caused by:", e);
		}
	}
	
	/**
	 * Teardown on restart: differs from the stop variant in leaving the memory counter alone and
	 * in calling deleteOldMicroserviceTempDirectoriesContent instead of
	 * deleteMicroserviceTempDirectoryContent.
	 */
	public void destroyProcessOnRestartWithDeletingTempFiles(String processName, String processId, Process process, PrintStream printStream, int timeToWait, Object threadOwner) throws MisaRiaProcessHelperException{
		try {
			stopReadProcessStreams(processId, processName, printStream);
			MisaRiaMicroserviceUtil.destroyProcessInternalWithDelay(processName, processId, process, printStream, timeToWait, threadOwner);
			//remove old temp files
			MisaRiaFileUtil.deleteOldMicroserviceTempDirectoriesContent(processName);
			MisaRiaFileUtil.deleteMicroserviceBadLogDirectoryContent(processName);
		} catch (MisaRiaFileUtilException|MisaRiaMicroserviceUtilException e) {
			throw new MisaRiaProcessHelperException("an error occurred during destroying process:"+processName+" during restart procedure caused by:", e);
		}
	}
	
	//**************************************************************************************************
	//********************************* MisaRiaProcessStreamsReader reader management procedures  *******
	//**************************************************************************************************
	private void stopReadProcessStreams(String processId, String microserviceName, PrintStream printStream){
		try{
			printStream.println("start procedure 'stopReadProcessStreams' for microservice:"+microserviceName);
			// The lookup uses the id given at start. A null id makes ConcurrentHashMap throw
			// NullPointerException, which the catch prints to standard error rather than to the
			// given print stream. An unknown id does nothing apart from the two progress lines.
			MisaRiaProcessStreamsReader misaRiaProcessStreamsReader = misaRiaProcessStreamsReaderMap.get(processId);
			if(misaRiaProcessStreamsReader != null){
				// The reader is stopped before its entry is removed, so the entry stays in the map
				// if stopping throws.
				misaRiaProcessStreamsReader.stop(printStream);
				misaRiaProcessStreamsReaderMap.remove(processId);
			}
			printStream.println("stop procedure 'stopReadProcessStreams' for microservice:"+microserviceName);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void startReadProcessStreams(Process process, String processId, String microserviceName, PrintStream printStream){
		printStream.println("start procedure 'startReadProcessStreams' for microservice:"+microserviceName);
		
		//print all process streams to main server print stream
		MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy = misaRiaStarterLoggerManager.getMisaRiaMainServerPrintStreamManageStrategy();
		PrintStream processPrintStream = misaRiaMainServerPrintStreamManageStrategy.getAllProcessSystemOutPrintStream();
		
		// start() is called before the reader is registered. With a null processId, the put below
		// throws NullPointerException after start() has already run, and a repeated id replaces
		// the earlier entry without stopping that earlier reader.
		MisaRiaProcessStreamsReader misaRiaProcessStreamsReader = new MisaRiaProcessStreamsReader(process, processId, microserviceName, processPrintStream);
		misaRiaProcessStreamsReader.start();
		misaRiaProcessStreamsReaderMap.put(processId, misaRiaProcessStreamsReader);
		printStream.println("stop procedure 'startReadProcessStreams' for microservice:"+microserviceName);
	}
	
	
	//**************************************************************************************************
	//********************************* Common procedures  *********************************************
	//**************************************************************************************************

	private MisaRiaMicroserviceTransmissionOutput sendCommandToTransmissionEntryPoint(MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput, String microserviceName, String address, Integer transmissionPort, long readTimeout, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException, MisaRiaConnectToProcessException, MisaRiaCommandReadTimeoutException{
		
		// The operation type's text names the command in every progress line and error message of
		// this call.
		String commandName = misaRiaMicroserviceTransmissionInput.getMisaRiaMicroserviceTransmissionCommandInterpreterOperationType().toString();
		printStream.println("start sending command:"+commandName+" to microservice:"+microserviceName+" linked to address:"+address+" and port:"+transmissionPort+" with timeout:"+readTimeout);
		
		// Countdown reporter for this command's read timeout. It is started inside the try and
		// always stopped and interrupted in the finally, whatever the outcome.
		MisaRiaInfoAboutTimeRemainingToTimeoutRunnable misaRiaInfoAboutTimeRemainingToTimeoutRunnable = 
				new MisaRiaInfoAboutTimeRemainingToTimeoutRunnable(microserviceName, commandName, true, readTimeout, printStream, misaRiaLogger);
		Thread infoAboutTimeRemainingToTimeoutThread = new Thread(misaRiaInfoAboutTimeRemainingToTimeoutRunnable);
		
		try{
			infoAboutTimeRemainingToTimeoutThread.start();
			
			//send command to transmission entry point
			MisaRiaMicroserviceTransmissionOutput misaRiaMicroserviceTransmissionOutput = (MisaRiaMicroserviceTransmissionOutput) misaRiaCommunicationTransmissionProtocolUtil.
					sendAndReceiveObjectWithPrintStreamingAndSocketManaging((int)readTimeout, 
							address, transmissionPort, socketConnectionTimeout, misaRiaMicroserviceTransmissionInput, true, new PrintStreamFunction() {
						
						// Each line the protocol util streams back is echoed to the caller's print
						// stream, prefixed with the microservice name and the command name.
						@Override
						public void println(String line) {
							printStream.println("output line from microservice:"+microserviceName+" during executing command:"+commandName+":"+line);
						}
					}, new SerializeDeserializeFunction() {
						
						@Override
						public byte[] serialize(Object input) throws SerializeDeserializeFunctionException {
							// Both directions use the shared serializer field and turn its
							// MisaRiaSerializeException into
							// SerializeDeserializeFunctionException.
							try {
								return misaRiaSerializerToCommunicateWithMicroserviceTransmissionEntryPoint.
										serialize(input, null);
							} catch (MisaRiaSerializeException e) {
								throw new SerializeDeserializeFunctionException("an error occurred during serialize input caused by:", e);
							}
						}
						
						@Override
						public Object deserialize(byte[] outputAsByteArray) throws SerializeDeserializeFunctionException {
							try {
								return misaRiaSerializerToCommunicateWithMicroserviceTransmissionEntryPoint.deserialize(outputAsByteArray);
							} catch (MisaRiaSerializeException e) {
								throw new SerializeDeserializeFunctionException("an error occurred during deserialize input caused by:", e);
							}
						}
					});
			
			// A reply can arrive and still report failure: the global error flag turns it into
			// MisaRiaCommandExecutingException, carrying the remote stack trace as text.
			if(misaRiaMicroserviceTransmissionOutput.isGlobalError()){
				throw new MisaRiaCommandExecutingException("an error occurred during executing command:"+commandName+
						", remote exception details:"+misaRiaMicroserviceTransmissionOutput.getThrowableStackAsString());
			}else{
				printStream.println("successfully executed command:"+commandName+" on microservice:"+microserviceName);
				return misaRiaMicroserviceTransmissionOutput;
			}
		}catch(MisaRiaCommunicationProtocolUtilReadTimeoutException e){
			// Protocol failures are split so handleException can tailor its message: read timeouts
			// and failed connections get their own exception types, and everything else is wrapped
			// as a command failure.
			throw new MisaRiaCommandReadTimeoutException("read timeout:"+readTimeout+" milliseconds occurred during waiting to read input data caused by:", e);
		}catch(MisaRiaCommunicationProtocolUtilNotConnectedException e){
			throw new MisaRiaConnectToProcessException("an error occurred during connecting with microservice:"+microserviceName+" caused by:", e);
		} catch(MisaRiaCommandExecutingException e){
			// The global-error exception thrown above is passed through here instead of being
			// wrapped again by the generic catch.
			throw e;
		} catch (Throwable th) {
			throw new MisaRiaCommandExecutingException("an unexpected error occurred during executing command:"+commandName+" on microservice:"+microserviceName+" caused by:", th);
		}finally{
			
			// Stopping the runnable and then interrupting its thread ends the countdown even when
			// sending failed; an error while interrupting is only logged.
			if(misaRiaInfoAboutTimeRemainingToTimeoutRunnable != null){
				misaRiaInfoAboutTimeRemainingToTimeoutRunnable.stop();
			}
			
			try{
				if(infoAboutTimeRemainingToTimeoutThread != null){
					infoAboutTimeRemainingToTimeoutThread.interrupt();
				}
			}catch(Throwable th){
				misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during stop thread caused by:", th);
				//ignore
			}
		}
		
		
	}
	
	private void handleException(Throwable th, MisaRiaMicroserviceTransmissionCommandInterpreterOperationType misaRiaMicroserviceTransmissionCommandInterpreterOperationType, String additionalMessageOnEnd, int transmissionPort, String microserviceName, String variableName) throws MisaRiaCommandExecutingException{
		// Always throws MisaRiaCommandExecutingException; only the message differs. For a read
		// timeout, the message names the setting to raise and appends the optional hint:
		// START_SERVERS adds the servers-need-more-time text after naming
		// waitForProcessStartResponseTime. A null or empty hint is left out.
		if(th instanceof MisaRiaCommandReadTimeoutException){
			String errorMessage;
			if(additionalMessageOnEnd != null && !additionalMessageOnEnd.equals("")){
				errorMessage = "timeout occurred during executing command:"+
						misaRiaMicroserviceTransmissionCommandInterpreterOperationType.toString()+
						" on microservice:"+microserviceName+
						" try increase "+variableName+" value, "+additionalMessageOnEnd+" - error caused by:";
			}else{
				errorMessage = "timeout occurred during executing command:"+
						misaRiaMicroserviceTransmissionCommandInterpreterOperationType.toString()+
						" on microservice:"+microserviceName+
						" try increase "+variableName+" value - error caused by:";
			}
			throw new MisaRiaCommandExecutingException(errorMessage, th);
		}else if(th instanceof MisaRiaConnectToProcessException){
			// A failed connection is reported as the microservice not listening on the
			// transmission port, and any other cause gets the generic message. In every case the
			// original throwable is kept as the cause.
			throw new MisaRiaCommandExecutingException("microservice:"+microserviceName+" does not listen currently on transmission port:"+transmissionPort+
					" can not execute operation:"+misaRiaMicroserviceTransmissionCommandInterpreterOperationType.toString()+" caused by:", th);
		}else{
			throw new MisaRiaCommandExecutingException("an unexpected error occurred during executing command:"+
					misaRiaMicroserviceTransmissionCommandInterpreterOperationType.toString()+" on microservice:"+microserviceName+" caused by:", th);
		}
	}

	/**
	 * Prints only. Callers return right after it without sending or throwing, so a skipped command
	 * shows up only in this print stream.
	 */
	private void canNotSendMessageToPrintStream(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType misaRiaMicroserviceTransmissionCommandInterpreterOperationType, String microserviceName, PrintStream printStream){
		printStream.println("can not send command:"+misaRiaMicroserviceTransmissionCommandInterpreterOperationType+
				" because microservice:"+microserviceName+" does not listen on transmission port");
	}
	
	
}
