/*
 * One main server with the example, queue and http session repository microservices is started
 * once and shared by every test in the class. The setup reads the queue port back from the
 * rewritten main.yml and builds two delegators on balancers to that server: a queue delegator and
 * an RMC delegator. Remote proxies of the queue manager, the channel manager and two example beans
 * are then produced from those delegators. Tests call the proxies directly or through the client
 * queue, publisher and channel utils, and poll task states with server.await. The delegators are
 * kept in a list so the teardown can stop them before the server is closed.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.example.service.ExampleCallsService;
import com.misaria.example.service.ExampleNoticeBoardService;
import com.misaria.impl.client.delegator.balance.MisaRiaQueueLoadBalancerDelegatorImpl;
import com.misaria.impl.client.delegator.balance.MisaRiaRMCLoadBalancerDelegatorImpl;
import com.misaria.impl.client.delegator.balance.base.MisaRiaLoadBalancerAbstractBaseDelegator;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.client.util.channel.MisaRiaClientChannelUtil;
import com.misaria.impl.client.util.publisher.MisaRiaClientPublisherUtil;
import com.misaria.impl.client.util.queue.MisaRiaClientQueueUtil;
import com.misaria.impl.logger.impl.simple.stdout.MisaRiaSimpleSystemOutLoggerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.function.MisaRiaQueueReactiveFunction;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The queue and channel microservice (application/queue) and the example microservice through a
 * real main server: tasks put on a memory and a disk queue through the main server's queue port
 * run on the example microservice and their results are read back; a service exception comes
 * back as an exception result; a task is published to all subscribers; a stream channel is used
 * through the JLRMC port; the example microservice calls the queue microservice through the main
 * server and its own beans through the inner service processor. The http session repository
 * microservice of the home starts beside them.
 */
class MisaRiaAsynchronousAndCallsIT {

    private static final String QUEUE_MICROSERVICE = "queue";
    private static final String HTTP_SESSION_REPOSITORY_MICROSERVICE = "httpsessionrepository";
    private static final String EXAMPLE_MICROSERVICE = "example";
    /**
     * How long resultThroughClientUtil waits for its function to be called; after that, result.get
     * throws a TimeoutException and the test fails.
     */
    private static final long WAIT_IN_MILLIS = 60000;

    @TempDir
    static Path temp;

    private static MisaRiaMainServerProcess server;
    /**
     * Filled in startMainServer so stopMainServer can stop every delegator it created, in creation
     * order.
     */
    private static final List<MisaRiaLoadBalancerAbstractBaseDelegator> delegators = new ArrayList<>();
    private static MisaRiaQueueManagerService queueManagerService;
    private static MisaRiaChannelManagerService channelManagerService;
    private static ExampleCallsService exampleCallsService;
    private static ExampleNoticeBoardService exampleNoticeBoardService;

    @BeforeAll
    static void startMainServer() throws Exception {
        // Only these three application folders are copied into the home, so no other microservice
        // starts.
        server = MisaRiaMainServerProcess.start(temp, EXAMPLE_MICROSERVICE, QUEUE_MICROSERVICE,
                HTTP_SESSION_REPOSITORY_MICROSERVICE);
        // MisaRiaMainServerProcess keeps no field for the queue port, so it is read from main.yml
        // after the process constructor has written a free port to NODE_PEERS.<name>.queuePort.
        int queuePort = queuePort(temp.resolve("home/start/configuration/main.yml"), server.mainServerName);

        // Each delegator gets its own balancer from clientLoadBalancer; passing the queue port
        // means the balancer's zone entry has both the JLRMC port and the queue port.
        MisaRiaQueueLoadBalancerDelegatorImpl queueDelegator = new MisaRiaQueueLoadBalancerDelegatorImpl(
                server.clientLoadBalancer(queuePort), MisaRiaFSTSerializerImpl.getInstance(), 500, 2);
        MisaRiaRMCLoadBalancerDelegatorImpl rmcDelegator = new MisaRiaRMCLoadBalancerDelegatorImpl(
                server.clientLoadBalancer(queuePort), MisaRiaFSTSerializerImpl.getInstance());
        delegators.add(queueDelegator);
        delegators.add(rmcDelegator);
        // The queue manager proxy is built on the queue delegator, while the channel manager and
        // the example proxies share the RMC delegator; the second argument of produceObject is the
        // bean name inside the target microservice.
        queueManagerService = new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(QUEUE_MICROSERVICE, queueDelegator)
                .produceObject(MisaRiaQueueManagerService.class, "misaRiaQueueManagerService");
        channelManagerService = new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(QUEUE_MICROSERVICE, rmcDelegator)
                .produceObject(MisaRiaChannelManagerService.class, "misaRiaChannelManagerService");
        // One producer bound to EXAMPLE_MICROSERVICE serves both example proxies below.
        MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl example =
                new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(EXAMPLE_MICROSERVICE, rmcDelegator);
        exampleCallsService = example.produceObject(ExampleCallsService.class, "exampleCallsService");
        exampleNoticeBoardService = example.produceObject(ExampleNoticeBoardService.class, "exampleNoticeBoardService");
    }

    @AfterAll
    static void stopMainServer() throws Exception {
        // The finally block closes the server even if a delegator's stop throws; delegators after
        // the one that threw are then left unstopped.
        try {
            for (MisaRiaLoadBalancerAbstractBaseDelegator delegator : delegators) {
                delegator.stop();
            }
        } finally {
            // Null when MisaRiaMainServerProcess.start failed in startMainServer, which has
            // already closed what it started.
            if (server != null) {
                server.close();
            }
        }
    }

    @Test
    void theQueueAndHttpSessionRepositoryMicroservicesOfTheHomeRunWithTheMainServer() throws Exception {
        // The information HTTP port answers with one JSON document, which is read straight into a
        // tree.
        JsonNode state = new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL());
        for (String microservice : new String[]{QUEUE_MICROSERVICE, HTTP_SESSION_REPOSITORY_MICROSERVICE}) {
            // A pointer that matches nothing yields a missing node whose text is empty, so the
            // assertion fails and prints the whole state.
            assertEquals("RUNNING", state.at("/MICROSERVICES/RUNTIME/state/" + microservice + "/currentProcessState").asText(), state.toString());
        }
        // The services listing of the queue microservice is compared as text; quoting the names
        // keeps a longer bean name from matching.
        String queueServices = state.at("/MICROSERVICES/RUNTIME/services/" + QUEUE_MICROSERVICE).toString();
        assertTrue(queueServices.contains("\"misaRiaQueueManagerService\"") && queueServices.contains("\"misaRiaChannelManagerService\""),
                queueServices);
    }

    @Test
    void aTaskOnTheMemoryQueueRunsOnTheExampleMicroserviceAndItsResultIsReadBack() throws Exception {
        // putAndReadResult has already asserted that add(2, 3) gave 5 and that the task was
        // removed after its result was read.
        String taskId = putAndReadResult("memory", 5);
        assertTrue(taskId.endsWith("_MEMORY"), taskId);
        // A second task, hello("memory"), goes through the client queue util and must come back as
        // "Hello, memory!".
        assertEquals("Hello, memory!", resultThroughClientUtil("memory", "hello", "memory"));
    }

    @Test
    void aTaskOnTheDiskQueueRunsOnTheExampleMicroserviceAndItsResultIsReadBack() throws Exception {
        String taskId = putAndReadResult("disk", 5);
        assertTrue(taskId.endsWith("_DISK"), taskId);
        // The disk queue must have created its folder under home/distributed_storage/<main server
        // name>/disk in the temporary home.
        assertTrue(Files.isDirectory(temp.resolve("home/distributed_storage").resolve(server.mainServerName).resolve("disk")));
        assertEquals("Hello, disk!", resultThroughClientUtil("disk", "hello", "disk"));
    }

    @Test
    void aTaskWhoseServiceThrowsComesBackAsAnExceptionResult() throws Exception {
        // divide(1, 0) makes exampleService throw; state() returns null while the status call
        // fails, so the wait simply keeps polling until the exception state appears.
        String taskId = queueManagerService.putTaskInput("memory", EXAMPLE_MICROSERVICE, "exampleService", "divide", new Object[]{1, 0});
        server.await("the task has finished with an exception", () ->
                state(taskId, "memory") == MisaRiaQueueTaskState.TASK_FINISHED_WITH_EXCEPTION_RESULT);

        // divide(7, 0) through the client util: onError completes the future with the Throwable,
        // and the message must name the exception type and its text "can not divide 7 by zero".
        Object result = resultThroughClientUtil("memory", "divide", 7, 0);
        Throwable throwable = assertInstanceOf(Throwable.class, result);
        assertTrue(throwable.getMessage().contains("ExampleDivisionByZeroException")
                && throwable.getMessage().contains("can not divide 7 by zero"), throwable.getMessage());
    }

    @Test
    void aTaskPublishedToAllSubscribersRunsOnTheExampleMicroservice() throws Exception {
        // nanoTime makes the notice unique, so contains() cannot be satisfied by a notice posted
        // earlier on the same board.
        String notice = "published at " + System.nanoTime();
        String taskId = new MisaRiaClientPublisherUtil("memory", queueManagerService, MisaRiaSimpleSystemOutLoggerImpl.getInstance())
                .publishTaskToAllSubscribers(EXAMPLE_MICROSERVICE, "exampleNoticeBoardService", "post", new Object[]{notice});
        assertTrue(taskId.endsWith("_MEMORY"), taskId);
        // notices() is called through the RMC proxy every 500 ms until the published post has run.
        server.await("the notice is on the board", () -> exampleNoticeBoardService.notices().contains(notice));
    }

    @Test
    void aStreamChannelIsOpenedWrittenPeekedReadAndClosed() throws Exception {
        MisaRiaClientChannelUtil channel = new MisaRiaClientChannelUtil("sample", channelManagerService);
        String streamId = channel.openStreamChannel();
        assertEquals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN, channel.getMisaRiaStreamChannelStatusType(streamId));

        channel.putNextElementToStreamChannel(streamId, "first");
        channel.putNextElementToStreamChannel(streamId, "second");
        // getNextResultFromStreamChannel only peeks, so the same head element is returned again by
        // the removing call below; elements come out in the order they were put.
        assertEquals("first", channel.getNextResultFromStreamChannel(streamId));
        assertEquals("first", channel.getNextResultWithRemoveFromStreamChannel(streamId));
        assertEquals("second", channel.getNextResultFromStreamChannel(streamId));
        assertEquals("second", channel.getNextResultWithRemoveFromStreamChannel(streamId));

        // After an immediate close the channel is gone entirely rather than left in a closed
        // state.
        channel.closeStreamChannelImmediately(streamId);
        assertEquals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_NOT_EXISTS, channel.getMisaRiaStreamChannelStatusType(streamId));
    }

    @Test
    void theExampleMicroserviceCallsTheQueueMicroserviceAndItsOwnBeans() throws Exception {
        // Each call runs inside the example microservice: the first goes back through the main
        // server to the queue microservice's channel, the others reach the example's own beans.
        assertEquals("across", exampleCallsService.echoThroughChannel("across"));
        assertEquals("Hello, inside!", exampleCallsService.helloInside("inside"));
        assertEquals("Hello, invoker!", exampleCallsService.helloThroughInvoker("invoker"));
    }

    /**
     * Puts exampleService.add(2, 3) on the queue, waits until it has finished and reads its result,
     * which also takes the task off the queue.
     */
    private static String putAndReadResult(String queueName, int expected) throws Exception {
        // The task id must start with the main server name, "{$}", the queue name and "{$}"; for
        // example "main{$}memory{$}…" for queue memory on a server named main.
        String taskId = queueManagerService.putTaskInput(queueName, EXAMPLE_MICROSERVICE, "exampleService", "add", new Object[]{2, 3});
        assertTrue(taskId.startsWith(server.mainServerName + "{$}" + queueName + "{$}"), taskId);
        // Either finished-with-result state is accepted; any other state, or null from a failed
        // status call, keeps the loop polling.
        server.await("the task on queue " + queueName + " has finished", () -> {
            MisaRiaQueueTaskState state = state(taskId, queueName);
            return state == MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT || state == MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT;
        });
        // The result arrives as the FST bytes of a MisaRiaOutputParameter and is decoded with the
        // same serializer singleton.
        Object result = queueManagerService.getTaskResult(taskId, queueName);
        MisaRiaOutputParameter output = (MisaRiaOutputParameter) MisaRiaFSTSerializerImpl.getInstance().deserialize((byte[]) result);
        assertEquals(expected, output.getResultObject());
        // Reading the result takes the task off the queue, so the status call eventually fails and
        // state() returns null.
        server.await("the downloaded task is removed", () -> state(taskId, queueName) == null);
        return taskId;
    }

    /**
     * What the client queue util hands its function for a task of exampleService: the result, or
     * the error.
     */
    private static Object resultThroughClientUtil(String queueName, String methodName, Object... args) throws Exception {
        // A new util for each call; it is started before the put and stopped in finally, even when
        // the wait times out.
        MisaRiaClientQueueUtil queue = new MisaRiaClientQueueUtil(queueName, queueManagerService, MisaRiaSimpleSystemOutLoggerImpl.getInstance());
        queue.start();
        try {
            String taskId = queue.putTaskInput(EXAMPLE_MICROSERVICE, "exampleService", methodName, args);
            CompletableFuture<Object> result = new CompletableFuture<>();
            // The function is registered after the put and is keyed by the task id that the put
            // returned.
            queue.registerFunctionOnTaskResult(taskId, new MisaRiaQueueReactiveFunction() {
                @Override
                public void onSuccess(String id, Object value) {
                    result.complete(value);
                }

                @Override
                public void onError(String id, Throwable throwable) {
                    // The error is handed back as the value instead of failing the future, so
                    // callers can inspect it with assertInstanceOf.
                    result.complete(throwable);
                }
            });
            return result.get(WAIT_IN_MILLIS, TimeUnit.MILLISECONDS);
        } finally {
            queue.stop();
        }
    }

    /**
     * Any exception from the status call becomes null, which the callers read as "no such task
     * (yet or any more)".
     */
    private static MisaRiaQueueTaskState state(String taskId, String queueName) {
        try {
            return queueManagerService.getTaskStatusType(taskId, queueName);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static int queuePort(Path mainYml, String mainServerName) throws Exception {
        try (Reader reader = Files.newBufferedReader(mainYml)) {
            // Reads NODE_PEERS.<main server name>.queuePort as rewritten by the process
            // constructor; a missing section ends in a NullPointerException or ClassCastException.
            Map<String, Object> configuration = new Yaml().load(reader);
            Map<String, Object> peers = (Map<String, Object>) configuration.get("NODE_PEERS");
            return (Integer) ((Map<String, Object>) peers.get(mainServerName)).get("queuePort");
        }
    }
}
