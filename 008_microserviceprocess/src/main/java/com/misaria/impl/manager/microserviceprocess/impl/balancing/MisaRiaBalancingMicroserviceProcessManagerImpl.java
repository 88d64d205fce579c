/*
 * Manages local microservice JVM processes and routes client traffic to them through a priority
 * load balancer, adding balancing behaviour on top of the base process manager. Lifecycle and
 * query calls go to function objects held in an enum-keyed map, which the constructor builds once
 * from shared state: the process configuration map, the process map, the balancer and the lock
 * manager. Most process operations run the base-class step and the matching balancing function one
 * after the other. start scans microservice directories into JVM configurations with allocated
 * ports before it starts the balancer. Requests arrive through doProcess, execute,
 * doQueueCommunicationProcess and doJlrmcCommunicationProcess, which get microservice sockets from
 * the balancer and exchange JLRMC or queue protocol messages over them.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.impl.MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.MisaRiaMicroserviceToJVMConfigurationProducer;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMConfigurationProducerException;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.MisaRiaBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetAvailableMicroservicesNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetLocalMicroservicesInformationFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMainServersAsPeersStateDetailsFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMicroserviceConfigurationAsMapFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMicroserviceLoadBalancersServiceRepositoryFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMicroserviceSystemPropertiesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaRestartProcessesByNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStartAllProcessesOnStartProcessFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStartNewProcessesByNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStopAllProcessesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStopForceAllProcessesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStopForceProcessesByNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.MisaRiaStopProcessesByNamesFunctionImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.producer.MisaRiaFunctionProducer;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.type.MisaRiaBalancingMicroserviceProcessManagerFunctionEnum;
import com.misaria.impl.manager.microserviceprocess.impl.base.MisaRiaBaseMicroserviceProcessManagerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.function.CloseMicroserviceSocketFunction;
import com.misaria.impl.util.communication.function.OpenMicroserviceSocketFunction;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.input.type.CommunicationInputType;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.impl.util.communication.protocol.queue.MisaRiaCommunicationQueueProtocolUtil;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.converter.MisaRiaOutputConverter;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaNotCommissionedTaskException;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Uses inherited state throughout: processMap, jvmProcessConfigurationMap, misaRiaLogger,
 * misaRiaSerializer, the silent-mode flags and isAvailableAllLocalMicroservices. The first four
 * are also handed to the balancing functions, so both sides work on the same objects.
 */
public class MisaRiaBalancingMicroserviceProcessManagerImpl extends MisaRiaBaseMicroserviceProcessManagerImpl {

  /**
   * Both protocol helpers are fetched as singletons in the constructor. The queue helper carries
   * message-by-message relays, and the JLRMC helper carries single request/response exchanges and
   * proxying.
   */
  private MisaRiaCommunicationQueueProtocolUtil misaRiaCommunicationQueueProtocolUtil;
  private MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil;

  /**
   * Next port number to probe when allocating ports. It starts at startPortOffset and
   * getAvailablePorts advances it, so each allocation carries on past ports handed out earlier
   * instead of rescanning from the offset.
   */
  private int lastCheckedPort;

  /**
   * Filled by registerBalancingProcessManagerFunction. A key not registered there gives null from
   * get, and the following doFunction call then throws a NullPointerException.
   */
  private EnumMap<MisaRiaBalancingMicroserviceProcessManagerFunctionEnum, MisaRiaBalancingMicroserviceProcessManagerFunction> misaRiaBalancingProcessManagerFunctionMap = new EnumMap<>(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.class);
  /**
   * Created in the constructor and started only in start. Every communication method and every
   * registered function uses this single instance.
   */
  private MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer;
  /**
   * Read only when the functions are registered, so it must be assigned before
   * registerBalancingProcessManagerFunction runs.
   */
  private int externalHealthCheckPeriod;

  /**
   * Seeds the port search and health-check period, builds and configures the priority balancer,
   * fetches the protocol helpers and then registers the balancing functions.
   */
  public MisaRiaBalancingMicroserviceProcessManagerImpl(boolean isCheckOSProcessAlive,
                                                       int howOftenCheckingOSProcessAliveInMillis,
                                                       boolean isCheckMemory,
                                                       int howOftenCheckingMemoryErrorsInMillis,
                                                       boolean checkAvailableOSMemoryOnMicroservicesStart,
                                                       int startPortOffset,
                                                       int singleRequestRepeatsAmount,
                                                       int howOftenCheckingMicroservicesInMillis,
                                                       int externalHealthCheckPeriod,
                                                       int externalNodePeersStartCheckDelayInMillis,
                                                       MisaRiaBalancerConnectionToServerConfiguration misaRiaConnectionDetailsToConnectMainServersInZone) {
    super(isCheckOSProcessAlive, howOftenCheckingOSProcessAliveInMillis, isCheckMemory, howOftenCheckingMemoryErrorsInMillis, checkAvailableOSMemoryOnMicroservicesStart);
    this.lastCheckedPort = startPortOffset;
    this.externalHealthCheckPeriod = externalHealthCheckPeriod;
    // The balancer is tagged INNER_PROCESS_MANAGER and gets the logger, the checking interval and
    // the repeat count. The zone connection details and the peer check delay are set right after,
    // so they are in place before start launches it.
    misaRiaBaseLoadBalancer = new MisaRiaPriorityLoadBalancerImpl(misaRiaLogger, howOftenCheckingMicroservicesInMillis, singleRequestRepeatsAmount, MisaRiaBalancerType.INNER_PROCESS_MANAGER);
    misaRiaBaseLoadBalancer.setConnectionDetailsToConnectMainServersInZone(misaRiaConnectionDetailsToConnectMainServersInZone);
    misaRiaBaseLoadBalancer.setExternalNodePeersStartCheckDelayInMillis(externalNodePeersStartCheckDelayInMillis);
    this.misaRiaCommunicationQueueProtocolUtil = MisaRiaCommunicationQueueProtocolUtil.getInstance();
    this.misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
    // Must stay after the balancer and externalHealthCheckPeriod are set, because the function
    // producer receives both as constructor arguments.
    registerBalancingProcessManagerFunction();
  }

  /**
   * Order matters here. The base start runs first, then directories are scanned into JVM
   * configurations with ports, and only then is the balancer started. An unchecked failure in the
   * scan, such as a file-listing or port-search IllegalStateException, propagates and leaves the
   * balancer unstarted.
   */
  @Override
  public void start(final PrintStream printStream) throws MisaRiaProcessManagerException {
    super.start(printStream);
    setCurrentMicroserviceConfiguration(printStream);
    misaRiaBaseLoadBalancer.start();
  }

  /**
   * Re-runs the directory scan without restarting anything. New microservices get freshly
   * allocated ports, while known ones keep their ports and get a regenerated configuration.
   */
  public void reloadProcessesConfiguration(final PrintStream printStream) throws MisaRiaProcessManagerException {
    setCurrentMicroserviceConfiguration(printStream);
  }

  /**
   * Stops the base manager before the balancer. If the base stop throws, the balancer stop is not
   * reached.
   */
  @Override
  public void stop(PrintStream printStream) throws MisaRiaProcessManagerException {
    super.stop(printStream);
    misaRiaBaseLoadBalancer.stop();
  }

  /**
   * Fetches the START_NEW_PROCESSES_BY_NAMES function once and wraps it as the callback that the
   * base internal start invokes. Whatever argument array the base passes goes to the function
   * unchanged.
   */
  public MisaRiaOperationOnMicroserviceSummary startAllProcessesOnStartProcess(PrintStream printStream) {
    final MisaRiaBalancingMicroserviceProcessManagerFunction misaRiaBalancingMicroserviceProcessManagerFunction = misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES);
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = super.startAllProcessesOnStartProcessInternal(printStream, new MisaRiaCallbackWithArgsFunction() {
      @Override
      public void call(Object[] args) throws Exception {
        misaRiaBalancingMicroserviceProcessManagerFunction.doFunction(args);
      }
    });
    return misaRiaOperationOnProcessSummary;
  }

  /**
   * Marks the name activated after the start attempt, whatever the returned summary reports.
   */
  public MisaRiaOperationOnMicroserviceSummary startActivatedProcess(PrintStream printStream, String name) {
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = startNewProcessesByNames(printStream, name);
    setActivatedMicroservice(name);
    return misaRiaOperationOnMicroserviceSummary;
  }

  /**
   * The base start runs first. The balancing function then gets {names, printStream} in that
   * positional order, and its return value is dropped, so the caller sees only the base summary.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary startNewProcessesByNames(final PrintStream printStream, final String... names) {
    final MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = super.startNewProcessesByNames(printStream, names);
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES).doFunction(new Object[]{names, printStream});
    return misaRiaOperationOnProcessSummary;
  }

  /**
   * Keeps the processMap reference held before the base start, then compares it by keys with the
   * main server's configuration map. Names returned by MisaRiaUtil.getDifferenceByKeysBetweenMaps
   * go to the START_NEW_PROCESSES_BY_NAMES function together with the print stream. Only the base
   * summary is returned.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary startAllNewProcesses(PrintStream printStream) {
    Map oldProcessMap = processMap;
    final MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = super.startAllNewProcesses(printStream);
    final MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
    Map currentConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfigurationMap();
    String[] newMicroservices = MisaRiaUtil.getDifferenceByKeysBetweenMaps(oldProcessMap, currentConfiguration);
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES).doFunction(new Object[]{newMicroservices, printStream});
    return misaRiaOperationOnProcessSummary;
  }

  /**
   * Request path with three stages: one JLRMC exchange, conversion by the output converter, and
   * writing each converted chunk to the client socket. Each stage has its own catch, which logs,
   * sends an error through the same converter and returns. The finally block closes the client
   * socket with keep-alive handling on every exit path.
   */
  @Deprecated
  public void doProcess(final String processName, final String serverName, final String sessionId, final Socket remoteSocket, final byte[] inputObjectByteArray, final MisaRiaOutputConverter misaRiaOutputConverter) {
    try {
      byte[] outputObjectByteArray = null;
      try {
        // serverName and sessionId are forwarded into the protocol input, whereas execute passes
        // null for both.
        outputObjectByteArray = executeJlrmcCommunication(processName, serverName, sessionId, inputObjectByteArray);
      } catch (Throwable th) {
        misaRiaLogger.log(3, LogMode.ERROR, "an unexpected error occurred during sending/getting data to/from microservice:" + processName + ", caused by:", th);
        // Any Throwable from the exchange, balancer failures included, is reported to the client
        // with a 404 status and code error.002.
        sendProcessError(processName, "an unexpected error occurred during sending/getting data to/from microservice:" + processName + " caused by (highest message):" + MisaRiaUtil.getHighestMessageFromThrowable(th), "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.002", "404 Not Found", th, remoteSocket, misaRiaOutputConverter);
        return;
      }
      byte[][] convertedOutputObjectByteArrays = null;
      try {
        // The converter may split one output into several byte arrays, and the loop below writes
        // each of them in order.
        convertedOutputObjectByteArrays = misaRiaOutputConverter.convertOutputObject(outputObjectByteArray);
      } catch (Exception e) {
        misaRiaLogger.log(3, LogMode.ERROR, "an unexpected error occurred during converting output data from microservice:" + processName + ", caused by:", e);
        sendProcessError(processName, "an unexpected error occurred during converting output data from microservice:" + processName + " caused by (highest message):" + MisaRiaUtil.getHighestMessageFromThrowable(e), "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.003", "500 Internal Server Error", e, remoteSocket, misaRiaOutputConverter);
        return;
      }
      try {
        for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
          misaRiaOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
        }
      } catch (IOException e) {
        misaRiaLogger.log(3, LogMode.ERROR, "an unexpected error occurred during sending data to remote client from microservice:" + processName + ", caused by:", e);
        sendProcessError(processName, "an unexpected error occurred during sending data to remote client from microservice:" + processName + " caused by (highest message):" + MisaRiaUtil.getHighestMessageFromThrowable(e), "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.003", "500 Internal Server Error", e, remoteSocket, misaRiaOutputConverter);
        return;
      }
    } finally {
      try {
        // A failure while closing is only logged, so it does not replace the result already sent
        // to the client.
        MisaRiaNetUtil.closeResourceOnSocketAndSocketWithKeepAliveSettings(remoteSocket);
      } catch (Throwable th) {
        misaRiaLogger.log(32, LogMode.ERROR, "an unexpected error occurred during finishing doProcess method caused by:", th);
      }
    }
  }

  /**
   * Runs the task on an instance the balancer reaches. No reachable instance gives
   * MisaRiaNotCommissionedTaskException, so the caller may try again later.
   */
  @Override
  public byte[] execute(String microserviceName, byte[] misaRiaInputParameterAsByteArray) throws MisaRiaProcessManagerException {
    try {
      // Passes null for server name and session id, so the protocol input carries only the
      // microservice name and the payload.
      return executeJlrmcCommunication(microserviceName, null, null, misaRiaInputParameterAsByteArray);
    } catch (MisaRiaLoadBalancerException | MisaRiaNotConnectedWithServerException e) {
      throw new MisaRiaNotCommissionedTaskException("no instance of microservice:" + microserviceName + " can take the task caused by:", e);
    } catch (Throwable th) {
      // Any other failure, such as a protocol or I/O error during the exchange, is wrapped as a
      // general process manager error instead of the retryable exception.
      throw new MisaRiaProcessManagerException("an error occurred during executing task on microservice:" + microserviceName + " caused by:", th);
    }
  }

  /**
   * One JLRMC send and receive through the balancer; returns the microservice's output bytes.
   */
  private byte[] executeJlrmcCommunication(final String processName, final String serverName, final String sessionId, final byte[] inputObjectByteArray) throws Throwable {
    // The balancer picks the instance and supplies the socket. The callback builds the protocol
    // input, sends it and reads one reply on that same socket, and the reply's output becomes the
    // result cast to byte[]. Failures are left to the callers, execute and doProcess, to classify.
    return (byte[]) misaRiaBaseLoadBalancer.executeBalanceCommunication(processName, PortType.JLRMC, new MisaRiaLoadBalancerCommunicationResultFunction() {
      public <T> T doCommunication(final Socket microserviceSocket) throws Throwable {
        final MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput.Builder().microserviceName(processName).sessionId(sessionId).serverName(serverName).input(inputObjectByteArray).createMisaRiaCommunicationProtocolInput();
        misaRiaCommunicationJlrmcProtocolUtil.send(microserviceSocket, misaRiaCommunicationProtocolInput);
        final MisaRiaCommunicationProtocolOutput _misaRiaCommunicationProtocolOutput = misaRiaCommunicationJlrmcProtocolUtil.receive(microserviceSocket);
        // T is set by the unchecked cast in the enclosing method, so the output must really be a
        // byte array or that cast fails.
        return (T) _misaRiaCommunicationProtocolOutput.getOutput();
      }
    });
  }

  /**
   * Reads the first queue message from the client to learn the target microservice and the mode.
   * When additional1 equals the PUBLISH_SUBSCRIBER name, the message is handled only on this node.
   * Any other value, null included, goes through balanced routing. Errors are logged and not
   * rethrown, and the client socket is closed in finally on both branches.
   */
  public void doQueueCommunicationProcess(final Socket remoteSocket, final String serverName) {
    try {
      final MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput = misaRiaCommunicationQueueProtocolUtil.receive(remoteSocket);
      final String microserviceName = misaRiaCommunicationProtocolOutput.getMicroserviceName();
      // The null check comes first, so a message without additional1 takes the balanced branch
      // instead of throwing.
      if (misaRiaCommunicationProtocolOutput.getAdditional1() != null && misaRiaCommunicationProtocolOutput.getAdditional1().equals(CommunicationInputType.PUBLISH_SUBSCRIBER.getName())) {
        misaRiaBaseLoadBalancer.executeCommunicationOnThisNode(microserviceName, PortType.QUEUE, new MisaRiaLoadBalancerCommunicationResultFunction() {
          public <T> T doCommunication(final Socket microserviceSocket) throws Throwable {
            executeQueueCommunicationProcessInternal(microserviceName, serverName, misaRiaCommunicationProtocolOutput, microserviceSocket, remoteSocket);
            // The relay writes its results straight to the client socket, so there is nothing to
            // return to the balancer.
            return null;
          }
        });
      } else {
        misaRiaBaseLoadBalancer.executeBalanceCommunication(microserviceName, PortType.QUEUE, new MisaRiaLoadBalancerCommunicationResultFunction() {
          public <T> T doCommunication(final Socket microserviceSocket) throws Throwable {
            executeQueueCommunicationProcessInternal(microserviceName, serverName, misaRiaCommunicationProtocolOutput, microserviceSocket, remoteSocket);
            return null;
          }
        });
      }
    } catch (Throwable th) {
      misaRiaLogger.log(4, LogMode.ERROR, "an error occurred during queue process communication caused by:", th);
    } finally {
      MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
    }
  }

  /**
   * Relays a conversation between client and microservice through one reused input object. Each
   * loop pass sends the input to the microservice, copies the reply's payload, control tag, token,
   * request id and session id back into it, and forwards it to the client. A reply control tag of
   * 1 or less ends the exchange; a higher tag makes the loop read the client's next message and go
   * round again. For example, a reply tagged 2 triggers another client read, and a later reply
   * tagged 0 ends the relay after being forwarded.
   */
  private void executeQueueCommunicationProcessInternal(String microserviceName, String serverName, MisaRiaCommunicationProtocolOutput _misaRiaCommunicationProtocolOutput, Socket microserviceSocket, Socket remoteSocket) throws Throwable {
    final MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
    misaRiaCommunicationProtocolInput.setMicroserviceName(microserviceName);
    misaRiaCommunicationProtocolInput.setRequestId(_misaRiaCommunicationProtocolOutput.getRequestId());
    misaRiaCommunicationProtocolInput.setSessionId(_misaRiaCommunicationProtocolOutput.getSessionId());
    // microserviceName and serverName are set once here and kept for every message in the loop.
    // Only the fields copied from received messages change.
    misaRiaCommunicationProtocolInput.setServerName(serverName);
    misaRiaCommunicationProtocolInput.setInput(_misaRiaCommunicationProtocolOutput.getOutput());
    misaRiaCommunicationProtocolInput.setControlTag(_misaRiaCommunicationProtocolOutput.getControlTag());
    misaRiaCommunicationProtocolInput.setTransmissionToken(_misaRiaCommunicationProtocolOutput.getTransmissionToken());
    while (true) {
      misaRiaCommunicationQueueProtocolUtil.send(microserviceSocket, misaRiaCommunicationProtocolInput);
      _misaRiaCommunicationProtocolOutput = misaRiaCommunicationQueueProtocolUtil.receive(microserviceSocket);
      misaRiaCommunicationProtocolInput.setInput(_misaRiaCommunicationProtocolOutput.getOutput());
      misaRiaCommunicationProtocolInput.setControlTag(_misaRiaCommunicationProtocolOutput.getControlTag());
      misaRiaCommunicationProtocolInput.setTransmissionToken(_misaRiaCommunicationProtocolOutput.getTransmissionToken());
      misaRiaCommunicationProtocolInput.setRequestId(_misaRiaCommunicationProtocolOutput.getRequestId());
      misaRiaCommunicationProtocolInput.setSessionId(_misaRiaCommunicationProtocolOutput.getSessionId());
      // The message forwarded to the client carries this server's microserviceName and serverName,
      // not values from the microservice reply.
      misaRiaCommunicationQueueProtocolUtil.send(remoteSocket, misaRiaCommunicationProtocolInput);
      if (_misaRiaCommunicationProtocolOutput.getControlTag() <= 1) {
        break;
      }
      // Blocks until the client sends its next message, then copies that message's fields into the
      // input for the next send to the microservice.
      _misaRiaCommunicationProtocolOutput = misaRiaCommunicationQueueProtocolUtil.receive(remoteSocket);
      misaRiaCommunicationProtocolInput.setInput(_misaRiaCommunicationProtocolOutput.getOutput());
      misaRiaCommunicationProtocolInput.setControlTag(_misaRiaCommunicationProtocolOutput.getControlTag());
      misaRiaCommunicationProtocolInput.setTransmissionToken(_misaRiaCommunicationProtocolOutput.getTransmissionToken());
      misaRiaCommunicationProtocolInput.setRequestId(_misaRiaCommunicationProtocolOutput.getRequestId());
      misaRiaCommunicationProtocolInput.setSessionId(_misaRiaCommunicationProtocolOutput.getSessionId());
    }
  }

  /**
   * Hands the whole exchange to the JLRMC helper's proxy, which asks for a microservice socket by
   * name through the first function and hands it back through the second. Sockets come from the
   * balancer's first available open JLRMC socket and are returned to the balancer instead of being
   * closed. Errors are logged, and the client socket is closed in finally.
   */
  public void doJlrmcCommunicationProcess(final Socket remoteSocket, final String serverName) {
    try {
      misaRiaCommunicationJlrmcProtocolUtil.doProxy(remoteSocket, serverName, new OpenMicroserviceSocketFunction() {
        public Socket getSocket(String microserviceName) throws Throwable {
          return misaRiaBaseLoadBalancer.getFirstAvailableOpenSocket(microserviceName, PortType.JLRMC);
        }
      }, new CloseMicroserviceSocketFunction() {
        public void closeSocket(Socket socket) {
          misaRiaBaseLoadBalancer.returnSocket(socket);
        }
      });
    } catch (Throwable th) {
      misaRiaLogger.log(4, LogMode.ERROR, "an error occurred during jlrmc process communication caused by:", th);
    } finally {
      MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
    }
  }


  /**
   * The restart function receives {printStream, names}, the reverse of the start function's order.
   * Only details marked as executed correctly move their process to RUNNING; failed ones keep
   * their earlier state, and a null detail list leaves every state untouched. The summary itself
   * must not be null, since it is dereferenced directly.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary restartProcessesByNames(final PrintStream printStream, final String... names) {
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = (MisaRiaOperationOnMicroserviceSummary) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.RESTART_PROCESSES_BY_NAMES).doFunction(new Object[]{printStream, names});
    List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailList = misaRiaOperationOnProcessSummary.getMisaRiaOperationOnProcessStatusDetailsList();
    if (misaRiaOperationOnProcessStatusDetailList != null) {
      for (final MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail : misaRiaOperationOnProcessStatusDetailList) {
        if (misaRiaOperationOnProcessStatusDetail.getExecutedCorrectly()) {
          final String processName = misaRiaOperationOnProcessStatusDetail.getName();
          setCurrentProcessState(processName, MisaRiaMicroserviceState.RUNNING);
        }
      }
    }
    return misaRiaOperationOnProcessSummary;
  }

  /**
   * Captures the activated list, marks everything deactivated, stops, and then restores the
   * captured list, so stopping does not change which microservices count as activated.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary stopAllProcesses(boolean logError, PrintStream printStream) {
    List<String> activatedMicroservices = super.getActivatedMicroservicesList();
    super.setDeactivatedAllMicroservicesInternal();
    // The balancing stop runs before the base stop, while all names are still marked deactivated.
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_ALL_PROCESSES).doFunction(new Object[]{printStream});
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = super.stopAllProcesses(logError, printStream);
    super.setActivatedMicroservicesInternal(activatedMicroservices.toArray(new String[activatedMicroservices.size()]));
    return misaRiaOperationOnMicroserviceSummary;
  }

  /**
   * Same snapshot, deactivate, stop and restore sequence as stopAllProcesses, limited to the given
   * names. The balancing function gets {printStream, names}.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary stopProcessesByNames(final PrintStream printStream, final String... names) {
    List<String> activatedMicroservices = super.getActivatedMicroservicesList();
    //set those microservices as deactivated while they are being stopped
    super.setDeactivatedMicroservicesInternal(names);
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_PROCESSES_BY_NAMES).doFunction(new Object[]{printStream, names});
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = super.stopProcessesByNames(printStream, names);
    // Restores the whole snapshot, which also reactivates any named microservice that was
    // activated before the stop.
    super.setActivatedMicroservicesInternal(activatedMicroservices.toArray(new String[activatedMicroservices.size()]));
    return misaRiaOperationOnMicroserviceSummary;
  }

  /**
   * Force variant of stopAllProcesses. Only the function key and the base method differ; the
   * sequence is the same.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary stopForceAllProcesses(PrintStream printStream) {
    List<String> activatedMicroservices = super.getActivatedMicroservicesList();
    super.setDeactivatedAllMicroservicesInternal();
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_FORCE_ALL_PROCESSES).doFunction(new Object[]{printStream});
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = super.stopForceAllProcesses(printStream);
    super.setActivatedMicroservicesInternal(activatedMicroservices.toArray(new String[activatedMicroservices.size()]));
    return misaRiaOperationOnMicroserviceSummary;
  }

  /**
   * Force variant for the given names, following the same order as stopProcessesByNames.
   */
  @Override
  public MisaRiaOperationOnMicroserviceSummary stopForceProcessesByNames(final PrintStream printStream, final String... names) {
    List<String> activatedMicroservices = super.getActivatedMicroservicesList();
    super.setDeactivatedMicroservicesInternal(names);
    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_FORCE_PROCESSES_BY_NAMES).doFunction(new Object[]{printStream, names});
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = super.stopForceProcessesByNames(printStream, names);
    super.setActivatedMicroservicesInternal(activatedMicroservices.toArray(new String[activatedMicroservices.size()]));
    return misaRiaOperationOnMicroserviceSummary;
  }

  /**
   * Returns an immutable empty list while local microservices are flagged unavailable. Otherwise
   * it takes the list from the function and removes deactivated names from it in place, so that
   * list must be mutable. A null result is returned as null.
   */
  public List<String> getAvailableMicroservicesNames() {
    if (!isAvailableAllLocalMicroservices) {
      return Collections.EMPTY_LIST;
    }
    final List<String> availableMicroservices = (List<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES).doFunction(new Object[]{});
    if (availableMicroservices != null) {
      availableMicroservices.removeAll(getDeactivatedMicroservicesList());
    }
    return availableMicroservices;
  }

  /**
   * Unlike getAvailableMicroservicesNames, this check reads neither the all-local availability
   * flag nor the deactivated list. It gives true only if the function's list contains the name,
   * and false when that list is null.
   */
  public boolean isAvailableMicroservice(String microserviceName) {
    final List<String> availableMicroservices = (List<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES).doFunction(new Object[]{});
    if (availableMicroservices != null) {
      if (availableMicroservices.contains(microserviceName)) {
        return true;
      }
      return false;
    }
    return false;
  }

  public Map getMicroservicesCurrentRepository() {
    return (Map) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICES_CURRENT_REPOSITORY).doFunction(new Object[]{});
  }

  public List getLocalMicroservicesInformation() {
    return (List) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_LOCAL_MICROSERVICES_INFORMATION).doFunction(new Object[]{});
  }

  /**
   * Passes the name as the only argument and casts the result to a set of names.
   */
  public Set<String> getMicroserviceRemotelyServicesNames(final String microserviceName) {
    return (Set<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_REMOTELY_SERVICES_NAMES).doFunction(new Object[]{microserviceName});
  }

  /**
   * Wraps the single status detail from the function in a one-element list. Any Throwable, a
   * failed cast included, becomes an error summary carrying the stack trace as text, so failures
   * reach the caller inside the summary rather than as exceptions.
   */
  public MisaRiaOperationOnMicroserviceSummary setMicroserviceConfigurationAsMap(String microserviceName, Map configurationMap) {
    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
    try {
      MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = (MisaRiaOperationOnMicroserviceStatusDetail) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.SET_MICROSERVICE_CONFIGURATION_AS_MAP).doFunction(new Object[]{microserviceName, configurationMap});
      List<MisaRiaOperationOnMicroserviceStatusDetail> resultList = new ArrayList<>();
      resultList.add(misaRiaOperationOnProcessStatusDetail);
      misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(resultList);
    } catch (Throwable th) {
      misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
      misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
    }
    return misaRiaOperationOnProcessSummary;
  }

  public Map getMicroserviceConfigurationAsMap(String microserviceName) {
    return (Map) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_CONFIGURATION_AS_MAP).doFunction(new Object[]{microserviceName});
  }

  /**
   * The function is called with a null argument array instead of an empty one, as
   * getOtherMainServersAsPeersStateDetails also does.
   */
  public MisaRiaOperationOnMicroserviceSummary propagateMainServerChangeConfigurationToRunningProcesses() {
    return (MisaRiaOperationOnMicroserviceSummary) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.PROPAGATE_MAIN_SERVER_CHANGE_CONFIGURATION_TO_RUNNING_PROCESSES).doFunction(null);
  }

  /**
   * Exceptions from the function, checked or unchecked, are wrapped in
   * MisaRiaProcessManagerException; Errors pass through unwrapped.
   */
  public Map getMicroserviceLoadBalancersServiceRepository(String microserviceName) throws MisaRiaProcessManagerException {
    try {
      return (Map) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY).doFunction(new Object[]{microserviceName});
    } catch (Exception e) {
      throw new MisaRiaProcessManagerException("an error occurred during getting microservice load balancers service repository caused by:", e);
    }
  }


  public Map getOtherMainServersAsPeersStateDetails() {
    return (Map) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MAIN_SERVERS_AS_PEERS_STATE_DETAILS).doFunction(null);
  }

  /**
   * Checks the name against the function's available list first and asks the base for the port
   * check only after that. A name missing from the list, or a null list, gives false without
   * touching the port.
   */
  @Override
  public boolean isMicroserviceAvailableOnPort(String microserviceName, int port, PrintStream ps) {
    final List<String> listOfAvailableMicroservices = (List<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES).doFunction(new Object[]{});
    if (listOfAvailableMicroservices != null) {
      if (listOfAvailableMicroservices.contains(microserviceName)) {
        return super.isMicroserviceAvailableOnPort(microserviceName, port, ps);
      }
      return false;
    }
    return false;
  }

  /**
   * Makes getAvailableMicroservicesNames return an empty list until
   * setAvailableAllLocalMicroservices is called. isAvailableMicroservice does not read this flag.
   */
  public void setUnavailableAllLocalMicroservices() {
    isAvailableAllLocalMicroservices = Boolean.FALSE;
  }

  public void setAvailableAllLocalMicroservices() {
    isAvailableAllLocalMicroservices = Boolean.TRUE;
  }

  /**
   * Same wrapping as getMicroserviceLoadBalancersServiceRepository, applied to the system
   * properties of one microservice.
   */
  public Properties getMicroserviceSystemProperties(String microserviceName) throws MisaRiaProcessManagerException {
    try {
      return (Properties) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_SYSTEM_PROPERTIES).doFunction(new Object[]{microserviceName});
    } catch (Exception e) {
      throw new MisaRiaProcessManagerException("an error occurred during getting microservice system properties caused by:", e);
    }
  }

  /**
   * Works in two passes. First, each microservice directory holding a native or servlet
   * configuration file gets a generated configuration, registered in the main server container,
   * plus a YAML-based JVM configuration producer. Second, each producer is turned into a JVM
   * process configuration and added to the base manager. A configuration error for one
   * microservice is printed and that microservice is skipped, while a directory-listing failure
   * aborts the whole scan.
   */
  private void setCurrentMicroserviceConfiguration(PrintStream printStream) throws MisaRiaProcessManagerException {
    File[] microservices = null;
    try {
      microservices = MisaRiaFileUtil.getMicroservicesNamesAsFileArray();
    } catch (MisaRiaFileUtilException e) {
      // This unchecked exception escapes through start and reloadProcessesConfiguration, even
      // though those methods declare MisaRiaProcessManagerException.
      throw new IllegalStateException("can not start microservices manager caused by:", e);
    }
    if (microservices != null) {
      Map<String, MisaRiaMicroserviceToJVMConfigurationProducer> misaRiaLocalServerProcessConfiguratorProducerMap = new HashMap<String, MisaRiaMicroserviceToJVMConfigurationProducer>();
      for (File microserviceDirectory : microservices) {
        // File.list returns null when the path is not a directory or cannot be read. The null
        // check below treats that the same as finding no configuration file.
        String[] configurationFiles = microserviceDirectory.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.equals(MisaRiaCommonMicroserviceType.NATIVE.getConfigurationFileName()) || name.equals(MisaRiaCommonMicroserviceType.SERVLET.getConfigurationFileName());
          }
        });
        String microserviceName = microserviceDirectory.getName();
        if (configurationFiles != null && configurationFiles.length > 0) {
          MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = null;
          try {
            misaRiaMicroserviceConfiguration = MisaRiaMicroserviceConfigurationUtil.generateMisaRiaMicroserviceConfiguration(microserviceName);
            // If either configuration step throws MisaRiaConfigurationUtilException, the container
            // registration and producer creation below are skipped for that microservice.
            MisaRiaMicroserviceConfigurationUtil.addAdditionalInformationFromAndOnMainServerToMisaRiaMicroserviceConfigurationAndCreateNeededDirectories(misaRiaMicroserviceConfiguration);
            final MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            misaRiaMainServerContainer.addMicroserviceConfiguration(microserviceName, misaRiaMicroserviceConfiguration);
            misaRiaLocalServerProcessConfiguratorProducerMap.put(microserviceName, new MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl(microserviceName, misaRiaMicroserviceConfiguration, misaRiaLogger));
          } catch (MisaRiaConfigurationUtilException e) {
            printStream.println("microservice:" + microserviceName + " can not be started caused by:");
            e.printStackTrace(printStream);
          }
        } else {
          printStream.println("!WARN microservice:" + microserviceName + " does not have configuration file");
        }
      }
      // HashMap iteration order is unspecified, so which microservice gets the lower ports during
      // one scan is not fixed.
      final Set<Map.Entry<String, MisaRiaMicroserviceToJVMConfigurationProducer>> entrySet = misaRiaLocalServerProcessConfiguratorProducerMap.entrySet();
      for (Map.Entry<String, MisaRiaMicroserviceToJVMConfigurationProducer> entry : entrySet) {
        String microserviceName = entry.getKey();
        MisaRiaMicroserviceToJVMConfigurationProducer misaRiaMicroserviceToJVMProcessConfigurationProducer = entry.getValue();
        // New names get freshly allocated ports. Names already in the map keep their existing
        // ports, so a reload does not move a configured microservice.
        if (!jvmProcessConfigurationMap.containsKey(microserviceName)) {
          int portsAmount = misaRiaMicroserviceToJVMProcessConfigurationProducer.getPortsAmount();
          printStream.println("configuring new microservice:" + microserviceName + " with ports amount:" + portsAmount);
          // The limit of 200 is exceeded after 201 probes; the IllegalStateException thrown then
          // aborts the whole scan, including microservices not yet configured.
          Integer[] ports = getAvailablePorts(portsAmount, 200);
          printStream.println("available ports for microservice:" + microserviceName + ":" + Arrays.asList(ports));
          MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = null;
          try {
            // The producer builds the JVM configuration from the ports just found. If it fails,
            // the stack trace is printed and this microservice gets no process configuration.
            misaRiaJVMProcessConfiguration = misaRiaMicroserviceToJVMProcessConfigurationProducer.produceMisaRiaJVMProcessConfiguration(ports, printStream);
            super.addProcessConfiguration(microserviceName, misaRiaJVMProcessConfiguration, printStream);
          } catch (MisaRiaMicroserviceToJVMConfigurationProducerException e) {
            e.printStackTrace(printStream);
          }
        } else {
          // The old configuration supplies the port array that the regenerated configuration
          // reuses.
          MisaRiaJVMProcessConfiguration oldMisaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(microserviceName);
          Integer[] ports = oldMisaRiaJVMProcessConfiguration.getPorts();
          MisaRiaJVMProcessConfiguration newMisaRiaJVMProcessConfiguration = null;
          try {
            newMisaRiaJVMProcessConfiguration = misaRiaMicroserviceToJVMProcessConfigurationProducer.produceMisaRiaJVMProcessConfiguration(ports, printStream);
            super.addProcessConfiguration(microserviceName, newMisaRiaJVMProcessConfiguration, printStream);
          } catch (MisaRiaMicroserviceToJVMConfigurationProducerException e) {
            // On failure, the previous configuration stays in place but is flagged so that it can
            // not be started.
            oldMisaRiaJVMProcessConfiguration.setCanBeStarted(Boolean.FALSE);
            e.printStackTrace(printStream);
          }
        }
      }
    } else {
      printStream.println("there are no configured microservices");
    }
  }

  /**
   * Walks upward from lastCheckedPort, collecting ports the local OS reports as free. counter
   * counts every probe, free or not, and the search fails once it exceeds endOfSearch. After a
   * busy port, the next probe jumps ahead by the current counter value instead of by one. Example
   * with lastCheckedPort at 5000 and amount 2: 5000 is free, giving counter 1 and next port 5001.
   * 5001 is busy, so counter becomes 2 and the next port is 5003. 5003 is free, fills the second
   * slot and leaves lastCheckedPort at 5004.
   */
  private Integer[] getAvailablePorts(int amount, int endOfSearch) {
    int i = 0, counter = 0;
    // An amount of 0 returns an empty array without probing any port.
    Integer[] ports = new Integer[amount];
    while (i < amount) {
      if (counter > endOfSearch) {
        throw new IllegalStateException("can not find any available ports because limit has been reached");
      }
      if (MisaRiaNetUtil.isAvailablePortOnLocalOS(lastCheckedPort)) {
        ports[i] = lastCheckedPort;
        i++;
        lastCheckedPort++;
        counter++;
      } else {
        //skip further ahead after each unavailable port
        counter++;
        lastCheckedPort += counter;
      }
    }
    return ports;
  }

  /**
   * Applies the silent modes before sending. Silent message mode swaps the text for
   * DEFAULT_SILENT_ERROR_MESSAGE, and silent stack-trace mode sends no trace. A failure while
   * sending is only logged, so the catch blocks in doProcess can still return normally.
   */
  private void sendProcessError(final String processName, String errorMessage, final String errorCode, final String httpResponseStatus, final Throwable th, final Socket remoteSocket, final MisaRiaOutputConverter misaRiaOutputConverter) {
    String stackTrace = null;
    if (isSilentErrorMessageMode) {
      errorMessage = DEFAULT_SILENT_ERROR_MESSAGE;
    }
    if (isSilentStackTraceMode) {
      stackTrace = null;
    } else {
      stackTrace = MisaRiaUtil.getStringFromThrowable(th);
    }

    try {
      sendProcessError(processName, errorMessage, errorCode, httpResponseStatus, stackTrace, remoteSocket, misaRiaOutputConverter);
    } catch (Exception e) {
      misaRiaLogger.log(32, LogMode.ERROR, "an error occurred during sending error message caused by:", e);
    }
  }

  /**
   * Builds an exception model, wraps it in an output parameter flagged as a service error,
   * serializes it, and writes it through the same converter used for normal replies, so the client
   * receives the error in the usual output format. A SocketException and any other failure are
   * both rethrown as RuntimeException, with different messages.
   */
  private void sendProcessError(final String processName, final String errorMessage, final String errorCode, final String httpResponseStatus, final String stackTrace, final Socket remoteSocket, final MisaRiaOutputConverter misaRiaOutputConverter) throws MisaRiaProcessManagerException {
    try {
      final MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
      misaRiaExceptionModel.setErrorMessage(errorMessage);
      misaRiaExceptionModel.setErrorCode(errorCode);
      misaRiaExceptionModel.setErrorHttpResponseStatus(httpResponseStatus);
      misaRiaExceptionModel.setSourceStackTrace(stackTrace);
      MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
      misaRiaOutputParameter.setExecutedServiceError(true);
      misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
      // Uses the inherited serializer, the same instance handed to the balancing functions.
      final byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
      final byte[][] convertedOutputObjectByteArrays = misaRiaOutputConverter.convertOutputObject(misaRiaOutputParameterAsByteArray);
      for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
        misaRiaOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
      }
    } catch (SocketException se) {
      throw new RuntimeException("an socket error occurred (information threadExecutingTimeOut property on this server (maybe control thread closed server socket because timeout occurred) or client closed the connection) during send data to client from microservice:" + processName + " caused by:", se);
    } catch (Throwable th) {
      throw new RuntimeException("an unexpected error occurred during send data to client from microservice:" + processName + " caused by:", th);
    }
  }

  /**
   * Builds one function per enum key from a producer that receives the shared maps, balancer, init
   * helper, logger, serializer, lock manager, silent flags and health-check period. A key without
   * a put here has no function, so a new enum value needs a matching registration line.
   */
  private void registerBalancingProcessManagerFunction() {
    final MisaRiaFunctionProducer misaRiaFunctionProducer = new MisaRiaFunctionProducer(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.RESTART_PROCESSES_BY_NAMES, misaRiaFunctionProducer.produce(MisaRiaRestartProcessesByNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.START_ALL_PROCESSES_ON_START_PROCESS, misaRiaFunctionProducer.produce(MisaRiaStartAllProcessesOnStartProcessFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES, misaRiaFunctionProducer.produce(MisaRiaStartNewProcessesByNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_ALL_PROCESSES, misaRiaFunctionProducer.produce(MisaRiaStopAllProcessesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_FORCE_ALL_PROCESSES, misaRiaFunctionProducer.produce(MisaRiaStopForceAllProcessesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_PROCESSES_BY_NAMES, misaRiaFunctionProducer.produce(MisaRiaStopProcessesByNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.STOP_FORCE_PROCESSES_BY_NAMES, misaRiaFunctionProducer.produce(MisaRiaStopForceProcessesByNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES, misaRiaFunctionProducer.produce(MisaRiaGetAvailableMicroservicesNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICES_CURRENT_REPOSITORY, misaRiaFunctionProducer.produce(MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_LOCAL_MICROSERVICES_INFORMATION, misaRiaFunctionProducer.produce(MisaRiaGetLocalMicroservicesInformationFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_REMOTELY_SERVICES_NAMES, misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.SET_MICROSERVICE_CONFIGURATION_AS_MAP, misaRiaFunctionProducer.produce(MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_CONFIGURATION_AS_MAP, misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceConfigurationAsMapFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.PROPAGATE_MAIN_SERVER_CHANGE_CONFIGURATION_TO_RUNNING_PROCESSES, misaRiaFunctionProducer.produce(MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY, misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceLoadBalancersServiceRepositoryFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MICROSERVICE_SYSTEM_PROPERTIES, misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceSystemPropertiesFunctionImpl.class));
    misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingMicroserviceProcessManagerFunctionEnum.GET_MAIN_SERVERS_AS_PEERS_STATE_DETAILS, misaRiaFunctionProducer.produce(MisaRiaGetMainServersAsPeersStateDetailsFunctionImpl.class));
  }
}
