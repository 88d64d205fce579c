/*
 * Runs a configurable TCP listening server. Setters collect socket, SSL, timeout and pool
 * settings, and start turns them into a plain or SSL server socket factory, produces the
 * ServerSocket, and submits a ServiceStrategy to a single-thread executor that runs the listen
 * loop. The socket and future containers created in start are shared with that strategy, and each
 * runs its own life-control thread. Stopping takes two steps: beginStop or beginStopForce stops
 * the strategy, closes the server socket and waits a bounded time, and then commitStop closes
 * leftover sockets, cancels threads and clears isStarted.
 */
package com.misaria.impl.server.jnative.defaults;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.server.jnative.defaults.factory.socket.base.MisaRiaBaseServerSocketFactory;
import com.misaria.impl.server.jnative.defaults.factory.socket.nossl.MisaRiaNoSSLServerSocketFactoryImpl;
import com.misaria.impl.server.jnative.defaults.factory.socket.ssl.MisaRiaSSLServerSocketFactoryImpl;
import com.misaria.impl.server.jnative.defaults.factory.strategy.service.MisaRiaConnectionStrategyCallableFactory;
import com.misaria.impl.server.jnative.defaults.factory.strategy.service.impl.MisaRiaAddingConnectionServiceStrategyFactoryImpl;
import com.misaria.impl.server.jnative.defaults.strategy.service.ServiceStrategy;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;
import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MisaRiaNativeDefaultServerImpl implements MisaRiaNativeServer {

	/**
	 * Produced in start, which overwrites any value given through setServerSocket; closed by the
	 * stop procedure.
	 */
	private ServerSocket serverSocket;

	/**
	 * Passed to the factory, then replaced after start by the socket's actual local port, so
	 * getPort reports the bound port rather than the configured one.
	 */
	private int port = 0;
	// the local address to listen on; null listens on all of them
	private String bindAddress;
	private int backlog = 0;
	/**
	 * Milliseconds (480000 is eight minutes), given both to the server socket factory and to the
	 * connection strategy.
	 */
	private int readTimeout = 480000;
	private int receiveBufferSize = 0;
	private boolean isReuseAddress = false;
	/**
	 * Milliseconds beginStop waits for sockets and threads; beginStop stores 60000 here if the
	 * value is zero or negative.
	 */
	private int waitToShutdownThreadsOnStop = 60000;
	/**
	 * Lifetime limit handed to the future container; the socket container gets this plus 5000, so
	 * 605000 by default.
	 */
	private int threadExecutingTimeOut = 600000;
	private String serverName = "default server name";
	private boolean destroyThreadOnTimeout = false;

	/**
	 * A new single-thread executor is made on each start; it runs only the ServiceStrategy and is
	 * shut down with shutdownNow when stopping.
	 */
	private ExecutorService mainListenServerSocketLoopExecutorService;
	/**
	 * Zero or negative is replaced by DEFAULT_THREAD_POOL_SIZE at start; the socket container is
	 * sized to this plus 50, e.g. 562 for the default 512.
	 */
	private int threadPoolSize;

	private static final int DEFAULT_THREAD_POOL_SIZE = 512;
	private boolean logPeriodicOnDebug = true;

	/**
	 * The SSL fields below are copied into the SSL factory only when this is true.
	 */
	private boolean isSSL;
	private String sslCertificateFileName;
	private boolean twoWaySSLAuthentication;
	private String sslPrivateKeyFileName;
	private String clientSslCertificatesDirectoryPath;
	private MisaRiaEntryPointType misaRiaEntryPointType;
	private boolean isStartOnMainServerInitialize = true;

	protected MisaRiaEntryPoint misaRiaEntryPoint;
	private MisaRiaLogger misaRiaLogger;

	/**
	 * Defaults to the adding-connection factory set in the constructor; replacing it is only
	 * useful before start, which is where it builds the strategy.
	 */
	private MisaRiaConnectionStrategyCallableFactory misaRiaConnectionStrategyCallableFactory;
	private ServiceStrategy serviceStrategy;
	private ClassLoader classLoader;

	/**
	 * Volatile so a start or stop on another thread sees the current value; set once the server
	 * socket exists and cleared only by commitStop.
	 */
	private volatile boolean isStarted = false;

	private MisaRiaSocketContainer misaRiaSocketContainer;
	private MisaRiaFutureContainer misaRiaFutureContainer;

	/**
	 * Handed to the socket container when start creates it, so changing it later affects only the
	 * next start.
	 */
	private boolean isWaitForFinishExecuteAllRequests = true;

	/**
	 * Takes the class loader and logger from the system container singleton; setClassLoader can
	 * replace the loader before start.
	 */
	public MisaRiaNativeDefaultServerImpl(String serverName, boolean logPeriodicOnDebug) {
		MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
		classLoader = misaRiaSystemContainer.getClassLoader();
		misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
		misaRiaConnectionStrategyCallableFactory = new MisaRiaAddingConnectionServiceStrategyFactoryImpl();
		this.serverName = serverName;
		this.logPeriodicOnDebug = logPeriodicOnDebug;
	}

	public MisaRiaNativeDefaultServerImpl(String name) {
		this(name, true);
	}

	public MisaRiaNativeDefaultServerImpl() {
		this("default server named by MisaRia Next Server");
	}

	/**
	 * Starts at most once: a second call returns while isStarted is true, and only commitStop
	 * clears it. Any failure is rethrown as MisaRiaServerException, and the finally block then runs
	 * beginStopForce, which waits only 2000 ms for what was already created.
	 */
	public void start() throws MisaRiaServerException {
		// Lets the finally block tell a failed start apart from a successful one, since the catch
		// rethrows before finally runs.
		boolean isError = false;
		if (isStarted) {
			return;
		}

		try {
			// Covers zero as well as negative sizes, e.g. an unset pool becomes 512.
			if (threadPoolSize <= 0) {
				threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
				misaRiaLogger.log(3, LogMode.INFO, "server name:" + serverName
						+ " thread pool size is lower than zero and will be set to default value:" + threadPoolSize);
			}
			misaRiaLogger.log(32, LogMode.INFO,
					"server name:" + serverName + " thread pool size is:" + threadPoolSize);

			misaRiaSocketContainer = new MisaRiaSocketContainer(serverName, threadPoolSize + 50,
					isWaitForFinishExecuteAllRequests, logPeriodicOnDebug);
			// The socket lifetime check runs with threadExecutingTimeOut + 5000, e.g. 600000
			// becomes 605000.
			misaRiaSocketContainer.startSocketTimeLifeControlThread(threadExecutingTimeOut + 5000);

			misaRiaFutureContainer = new MisaRiaFutureContainer(serverName);
			misaRiaFutureContainer.startThreadTimeLifeControlThread(threadExecutingTimeOut);

			mainListenServerSocketLoopExecutorService = Executors.newSingleThreadExecutor();
			MisaRiaBaseServerSocketFactory jlLupinServerSocketFactory = null;
			if (isSSL) {
				jlLupinServerSocketFactory = new MisaRiaSSLServerSocketFactoryImpl();
				((MisaRiaSSLServerSocketFactoryImpl) jlLupinServerSocketFactory)
						.setSslCertificateFileName(sslCertificateFileName);
				((MisaRiaSSLServerSocketFactoryImpl) jlLupinServerSocketFactory)
						.setTwoWaySSLAuthentication(twoWaySSLAuthentication);
				((MisaRiaSSLServerSocketFactoryImpl) jlLupinServerSocketFactory)
						.setSslPrivateKeyFileName(sslPrivateKeyFileName);
				((MisaRiaSSLServerSocketFactoryImpl) jlLupinServerSocketFactory)
						.setClientSslCertificatesDirectoryPath(clientSslCertificatesDirectoryPath);
				misaRiaLogger.log(33, LogMode.INFO,
						"established ssl server socket factory");
			} else {
				jlLupinServerSocketFactory = new MisaRiaNoSSLServerSocketFactoryImpl();
				misaRiaLogger.log(34, LogMode.INFO,
						"established no ssl server socket factory");
			}
			jlLupinServerSocketFactory.setBacklog(backlog);
			jlLupinServerSocketFactory.setPort(port);
			// A host name is resolved here, so an unknown host throws and ends in the catch block,
			// triggering beginStopForce.
			jlLupinServerSocketFactory.setBindAddress(bindAddress == null ? null : InetAddress.getByName(bindAddress));
			jlLupinServerSocketFactory.setReadTimeout(readTimeout);
			jlLupinServerSocketFactory.setReceiveBufferSize(receiveBufferSize);
			jlLupinServerSocketFactory.setReuseAddress(isReuseAddress);

			// The factory applies the settings copied above when it creates the socket.
			serverSocket = jlLupinServerSocketFactory.produceServerSocket();

			// Set before the strategy is submitted, so if a later step fails, the flag stays true
			// after beginStopForce and further start calls return at once until commitStop runs.
			isStarted = true;
			misaRiaLogger.log(35, LogMode.INFO,
					"server name:" + serverName + " socket established:" + serverSocket);

			// Read back from the socket so the port reported afterwards matches the one actually
			// listening.
			port = serverSocket.getLocalPort();
			misaRiaLogger.log(36, LogMode.INFO,
					"received buffer size: " + serverSocket.getReceiveBufferSize());
			// The strategy receives the same socket and future containers that the stop procedure
			// later waits on and closes.
			serviceStrategy = misaRiaConnectionStrategyCallableFactory.getConnectionStrategyCallable(
					destroyThreadOnTimeout, serverSocket, misaRiaSocketContainer, misaRiaFutureContainer, misaRiaEntryPoint,
					threadPoolSize, serverName, misaRiaLogger, classLoader, readTimeout, logPeriodicOnDebug);
			startListenLoop(serviceStrategy);
			misaRiaLogger.log(37, LogMode.INFO,
					"server name:" + serverName + " start listen correctly");
		} catch (Throwable th) {
			isError = true;
			throw new MisaRiaServerException(
					"an unexpected error occurred during starting server:" + serverName + " on port:" + port + " caused by:", th);
		}finally {
			if (isError) {
				beginStopForce();
			}
		}
	}
	
	/**
	 * Delegates to the strategy, which exists only after a start reached it; called earlier,
	 * serviceStrategy is null and this throws NullPointerException.
	 */
	public long getActiveThreads(){
		return serviceStrategy.getActiveThreads();
	}
	
	public long getMaxAvailableThreads(){
		return serviceStrategy.getMaxAvailableThreads();
	}

	/**
	 * Guard against a missing executor; submit hands the strategy to the single listen thread and
	 * returns without waiting.
	 */
	private void startListenLoop(ServiceStrategy serviceStrategy) throws Exception {
		if (mainListenServerSocketLoopExecutorService == null) {
			throw new MisaRiaServerException("server name:" + serverName
					+ " main listen pool is null information MisaRiaDefaultBaseServerImpl all wrapper");
		}
		mainListenServerSocketLoopExecutorService.submit(serviceStrategy);
	}

	/**
	 * Uses a fixed 2000 ms wait instead of waitToShutdownThreadsOnStop; start also calls this
	 * after any failure.
	 */
	public void beginStopForce() throws MisaRiaServerException {
		misaRiaLogger.log(7, LogMode.INFO,
				"server name:" + serverName + " stop force begin");
		stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(2000);
		misaRiaLogger.log(72, LogMode.INFO,
				"server name:" + serverName + " stop force finished");
	}

	public void beginStop() throws MisaRiaServerException {
		misaRiaLogger.log(8, LogMode.INFO,
				"server name:" + serverName + " stop begin");
		// The replacement is stored in the field, so later stops also use 60000 unless the setter
		// is called again.
		if (waitToShutdownThreadsOnStop <= 0) {
			waitToShutdownThreadsOnStop = 60000;
		}
		stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(waitToShutdownThreadsOnStop);
		misaRiaLogger.log(82, LogMode.INFO,
				"server name:" + serverName + " stop finished");
	}

	/**
	 * Meant to follow beginStop or beginStopForce: anything still open after their wait is closed
	 * or cancelled here. The null checks let it run when start never created the containers.
	 */
	public void commitStop() throws MisaRiaServerException {
		misaRiaLogger.log(9, LogMode.INFO,
				"server name:" + serverName + " commit stop begin");
		if (misaRiaSocketContainer != null) {
			misaRiaSocketContainer.closeAllSocketWithIOStreams();
		}
		if (misaRiaFutureContainer != null) {
			misaRiaFutureContainer.cancelAllActiveThreads();
		}
		misaRiaLogger.log(92, LogMode.INFO,
				"server name:" + serverName + " commit stop finished");
		isStarted = false;
	}

	/**
	 * Order matters: the strategy is told to stop before its server socket is closed, and closing
	 * the socket unblocks a pending accept. A close failure is only logged, so the waits still
	 * run. The socket and future containers each get the full wait value, one after the other.
	 * shutdownNow comes last and interrupts the listen thread if it is still running.
	 */
	private void stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(int waitToShutdownThreadsOnStop) {
		if (serviceStrategy != null) {
			serviceStrategy.stop();
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Throwable e) {
			misaRiaLogger.log(10, LogMode.ERROR, "server name:" + serverName
					+ " an error occurred during closing server socket in selfStop procedure, caused by:", e);
		}

		if (misaRiaSocketContainer != null) {
			// The life-control thread is stopped first so it no longer acts on sockets while the
			// container waits for them to close.
			misaRiaSocketContainer.stopSocketTimeLifeControlThread();
			misaRiaSocketContainer.waitForCloseAllSocket(waitToShutdownThreadsOnStop);
		}

		if (misaRiaFutureContainer != null) {
			misaRiaFutureContainer.stopThreadTimeLifeControlThread();
			misaRiaFutureContainer.waitForFinishAllThreads(waitToShutdownThreadsOnStop);
		}

		if (mainListenServerSocketLoopExecutorService != null) {
			mainListenServerSocketLoopExecutorService.shutdownNow();
		}
		misaRiaLogger.log(102, LogMode.INFO,
				"server name:" + serverName + " stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime finished");
	}

	public boolean isWaitForFinishExecuteAllRequests() {
		return isWaitForFinishExecuteAllRequests;
	}

	public void setWaitForFinishExecuteAllRequests(boolean isWaitForFinishExecuteAllRequests) {
		this.isWaitForFinishExecuteAllRequests = isWaitForFinishExecuteAllRequests;
	}

	public int getWaitToShutdownThreadsOnStop() {
		return waitToShutdownThreadsOnStop;
	}

	/**
	 * No check here; zero or negative is replaced only when beginStop runs.
	 */
	public void setWaitToShutdownThreadsOnStop(int waitToShutdownThreadsOnStop) {
		this.waitToShutdownThreadsOnStop = waitToShutdownThreadsOnStop;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public void setReadTimeout(int soTimeout) {
		this.readTimeout = soTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.isReuseAddress = reuseAddress;
	}

	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	public void setMisaRiaConnectionStrategyCallableFactory(
			MisaRiaConnectionStrategyCallableFactory misaRiaConnectionStrategyCallableFactory) {
		this.misaRiaConnectionStrategyCallableFactory = misaRiaConnectionStrategyCallableFactory;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public void setMisaRiaEntryPoint(MisaRiaEntryPoint misaRiaEntryPoint) {
		this.misaRiaEntryPoint = misaRiaEntryPoint;
	}

	public MisaRiaEntryPoint getMisaRiaEntryPoint() {
		return misaRiaEntryPoint;
	}

	public void setClassLoader(ClassLoader currentClassLoader) {
		this.classLoader = currentClassLoader;
	}

	/**
	 * Read only in start, where it sets both container lifetimes.
	 */
	public void setThreadExecutingTimeOut(int threadExecutingTimeOut) {
		this.threadExecutingTimeOut = threadExecutingTimeOut;
	}

	public boolean isDestroyThreadOnTimeout() {
		return destroyThreadOnTimeout;
	}

	public void setDestroyThreadOnTimeout(boolean destroyThreadOnTimeout) {
		this.destroyThreadOnTimeout = destroyThreadOnTimeout;
	}

	public String getName() {
		return serverName;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean SSL) {
		isSSL = SSL;
	}

	public String getSslCertificateFileName() {
		return sslCertificateFileName;
	}

	public void setSslCertificateFileName(String sslCertificateFileName) {
		this.sslCertificateFileName = sslCertificateFileName;
	}

	public boolean isTwoWaySSLAuthentication() {
		return twoWaySSLAuthentication;
	}

	public void setTwoWaySSLAuthentication(boolean twoWaySSLAuthentication) {
		this.twoWaySSLAuthentication = twoWaySSLAuthentication;
	}

	public String getSslPrivateKeyFileName() {
		return sslPrivateKeyFileName;
	}

	public void setSslPrivateKeyFileName(String sslPrivateKeyFileName) {
		this.sslPrivateKeyFileName = sslPrivateKeyFileName;
	}

	public String getClientSslCertificatesDirectoryPath() {
		return clientSslCertificatesDirectoryPath;
	}

	public void setClientSslCertificatesDirectoryPath(String clientSslCertificatesDirectoryPath) {
		this.clientSslCertificatesDirectoryPath = clientSslCertificatesDirectoryPath;
	}

	public MisaRiaEntryPointType getMisaRiaEntryPointType() {
		return misaRiaEntryPointType;
	}

	public void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType) {
		this.misaRiaEntryPointType = misaRiaEntryPointType;
	}

	public boolean isStartOnMainServerInitialize() {
		return isStartOnMainServerInitialize;
	}

	public void setStartOnMainServerInitialize(boolean startOnMainServerInitialize) {
		this.isStartOnMainServerInitialize = startOnMainServerInitialize;
	}

}
