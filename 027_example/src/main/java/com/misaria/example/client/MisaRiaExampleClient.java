/*
 * Builds a remote proxy of ExampleService and calls each of its methods. The constructor points a
 * priority load balancer at one main server given by host and port. It wraps the balancer in an
 * RMC delegator with FST serialization, starts the delegator, and then asks a proxy producer for
 * the ExampleService proxy, so every call on that proxy goes through the delegator. run needs a
 * finished constructor and must come before stop, which ends the delegator; main calls them in
 * that order, with stop in a finally block.
 */
package com.misaria.example.client;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.example.service.ExampleService;
import com.misaria.example.service.exception.ExampleDivisionByZeroException;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.structures.property.MisaRiaLoadBalancerProperties;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.client.delegator.balance.MisaRiaRMCLoadBalancerDelegatorImpl;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.logger.impl.simple.stdout.MisaRiaSimpleSystemOutLoggerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;

import java.io.PrintStream;

/**
 * A client program of the example microservice: it calls exampleService of microservice
 * "example" through a main server's JLRMC port with the client library (priority load balancer,
 * RMC delegator with the FST serializer, proxy producer that gives back the service's own
 * exceptions).
 * <p>
 * Usage: MisaRiaExampleClient &lt;host&gt; &lt;jlrmcPort&gt;, with start/lib and application/example on the
 * class path and the --add-opens flags that FST needs (the root pom's misaria.jvm.opens).
 */
public class MisaRiaExampleClient {

    public static final String MICROSERVICE_NAME = "example";
    public static final String SERVICE_NAME = "exampleService";

    private static final String MAIN_SERVER_NAME = "main";
    private static final int REFRESH_PERIOD_IN_MILLIS = 5000;
    private static final int REPEATS_AMOUNT = 1;
    /**
     * In milliseconds: 5 seconds to open a connection to the main server and 30 seconds to wait
     * for a reply.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 5000;
    private static final int READ_TIMEOUT_IN_MILLIS = 30000;

    /**
     * Kept so that stop can end what the constructor started.
     */
    private final MisaRiaRMCLoadBalancerDelegatorImpl delegator;
    private final ExampleService exampleService;

    public MisaRiaExampleClient(String host, int jlrmcPort) throws MisaRiaDelegatorException {
        // OUTER_CLIENT is the type this outside program uses, where the microservice's own
        // configurations use INNER_MICROSERVICE. The logger prints to standard output.
        MisaRiaPriorityLoadBalancerImpl loadBalancer = new MisaRiaPriorityLoadBalancerImpl(
                MisaRiaSimpleSystemOutLoggerImpl.getInstance(), REFRESH_PERIOD_IN_MILLIS, REPEATS_AMOUNT,
                MisaRiaBalancerType.OUTER_CLIENT);

        MisaRiaBalancerConnectionToServerConfiguration connection = new MisaRiaBalancerConnectionToServerConfiguration();
        connection.setConnectionTimeoutInMilliseconds(CONNECTION_TIMEOUT_IN_MILLIS);
        connection.setReadTimeoutInMilliseconds(READ_TIMEOUT_IN_MILLIS);
        // These timeouts apply to connections to the zone's main servers, and the single server
        // configured below is the only one this client knows.
        loadBalancer.setConnectionDetailsToConnectMainServersInZone(connection);

        MisaRiaLoadBalancerProperties properties = new MisaRiaLoadBalancerProperties();
        properties.setMainServerName(MAIN_SERVER_NAME);
        // The entry's name equals the main server name set just above, so the one configured
        // server is the server named as main. The host and port come straight from the arguments.
        properties.setMisaRiaMainServerInZoneConfigurations(new MisaRiaMainServerInZoneConfiguration[]{
                new MisaRiaMainServerInZoneConfiguration(MAIN_SERVER_NAME, host, jlrmcPort, 0, 0, 0)});
        loadBalancer.setMisaRiaLoadBalancerProperties(properties);

        delegator = new MisaRiaRMCLoadBalancerDelegatorImpl(loadBalancer, MisaRiaFSTSerializerImpl.getInstance());
        // The delegator is started before the proxy is produced, so the proxy is created with a
        // delegator that is already running.
        delegator.start();

        MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl producer =
                new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(MICROSERVICE_NAME, delegator);
        // The producer supports exceptions, so ExampleDivisionByZeroException thrown by the remote
        // bean reaches run as that type and not as a delegator error.
        exampleService = producer.produceObject(ExampleService.class, SERVICE_NAME);
    }

    public ExampleService getExampleService() {
        return exampleService;
    }

    public void stop() throws MisaRiaDelegatorException {
        delegator.stop();
    }

    /**
     * Calls each method of the service once and prints what comes back, the service exception
     * of divide by zero included.
     */
    public void run(PrintStream out) {
        // Against ExampleServiceImpl these print 5, ping and "Hello, MisaRia!".
        out.println("add(2, 3) = " + exampleService.add(2, 3));
        out.println("echo(\"ping\") = " + exampleService.echo("ping"));
        out.println("hello(\"MisaRia\") = " + exampleService.hello("MisaRia"));
        try {
            // 10 / 2 gives 5. An exception here is unexpected, so it is wrapped in
            // IllegalStateException, which ends run.
            out.println("divide(10, 2) = " + exampleService.divide(10, 2));
        } catch (ExampleDivisionByZeroException e) {
            throw new IllegalStateException("divide(10, 2) failed", e);
        }
        try {
            // A zero divisor must raise the service exception; a returned value means it did not
            // come back, and run fails.
            int result = exampleService.divide(1, 0);
            throw new IllegalStateException("divide(1, 0) gave " + result + " instead of an exception");
        } catch (ExampleDivisionByZeroException e) {
            // Prints the exception's class, its ERROR_CODE and the message "can not divide 1 by
            // zero".
            out.println("divide(1, 0) threw " + e.getClass().getName() + " [" + e.getErrorCode() + "]: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2 before any connection is made.
        if (args.length != 2) {
            System.err.println("usage: " + MisaRiaExampleClient.class.getName() + " <host> <jlrmcPort>");
            System.exit(2);
        }
        // A port that is not a number throws NumberFormatException before anything is built.
        MisaRiaExampleClient client = new MisaRiaExampleClient(args[0], Integer.parseInt(args[1]));
        try {
            client.run(System.out);
        } finally {
            client.stop();
        }
    }
}
