/*
 * Drives the queue manager service of a microservice that runs memory queues, the way a client
 * calls it: putting task input, moving its status, storing and reading a result, and removing it.
 * It also covers the garbage manager dropping a task left too long and a task whose send fails.
 * Each test gets a freshly started microservice, which is stopped afterwards. state() turns a
 * missing status into null, so eventually() can wait either for a status or for the task to
 * vanish.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueTaskStatusTypeNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.misaria.impl.microservice.partofjlupin.asynchronous.MisaRiaAsynchronousMicroservice.eventually;
import static com.misaria.impl.microservice.partofjlupin.asynchronous.MisaRiaAsynchronousMicroservice.queue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tasks on memory queues of the queue microservice, called through the bean
 * misaRiaQueueManagerService as a client calls it.
 */
class MisaRiaMemoryQueueTest {

    /**
     * Storage class put into every queue definition below; the configuration test reads it back
     * unchanged through getStorageClassName.
     */
    private static final String MEMORY =
            "com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.memory.MisaRiaMemoryQueueStorageImpl";

    private final MisaRiaAsynchronousMicroservice microservice = new MisaRiaAsynchronousMicroservice("memoryqueue");
    private MisaRiaQueueManagerService queues;

    @BeforeEach
    void start() throws Exception {
        // The configuration test maps the numbers after the storage class: the fourth is how long
        // a task may stay without a result, the fifth is the delay before sending, and the last is
        // the number of send probes. So "shortlived" differs from "tasks" only in its 1500 ms
        // lifetime, and "unreachable" sends after 0 ms with a single probe.
        microservice.file("queues.yml", MisaRiaAsynchronousMicroservice.QUEUES_YML_HEAD
                // never sent here: the target microservice is not running
                + queue("tasks", MEMORY, 300, 600000, 600000, 3)
                + queue("shortlived", MEMORY, 300, 1500, 600000, 3)
                // sent at once, to a microservice no server knows
                + queue("unreachable", MEMORY, 300, 600000, 0, 1))
                .start();
        // The service is fetched only after start(), because the beans exist only once the
        // microservice runs.
        queues = microservice.service(MisaRiaQueueManagerService.class);
    }

    @AfterEach
    void stop() throws Exception {
        microservice.stop();
    }

    @Test
    void aTaskIsPutChangesStateKeepsItsResultAndIsRemoved() throws Exception {
        // The arguments are byte arrays because the last test shows plain objects such as 2 and 3
        // are refused by this queue.
        String taskId = queues.putTaskInput("tasks", "sample", "calculatorService", "add",
                new Object[]{new byte[]{2}, new byte[]{3}});
        // The id holds the node, the queue name between "{$}" separators and a "_MEMORY" suffix;
        // the id is passed as the assertion message when this fails.
        assertTrue(taskId.startsWith("NODE_1{$}tasks{$}") && taskId.endsWith("_MEMORY"), taskId);
        assertEquals(MisaRiaQueueTaskState.TASK_NEW, queues.getTaskStatusType(taskId, "tasks"));

        // the queue entry point sets this when the client commits; the garbage manager commits it
        queues.setTaskStatusType(taskId, "tasks", MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE);
        // The switch to the COMMIT state is made in the background, not by this call, so the test
        // polls for up to 5000 ms instead of asserting at once.
        assertTrue(eventually(5000, () -> state(taskId, "tasks") == MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT));

        // No result exists until putTaskResult, so reading one earlier throws.
        assertThrows(MisaRiaQueueResultNotFoundException.class, () -> queues.getTaskResult(taskId, "tasks"));
        queues.putTaskResult(taskId, "tasks", new byte[]{5});
        queues.setTaskStatusType(taskId, "tasks", MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT);
        assertArrayEquals(new byte[]{5}, queues.getTaskResult(taskId, "tasks"));

        // A single removal clears both the status and the stored result, as the two assertions
        // below show.
        queues.removeAllTaskInformation(taskId, "tasks");
        assertThrows(MisaRiaQueueTaskStatusTypeNotFoundException.class, () -> queues.getTaskStatusType(taskId, "tasks"));
        assertThrows(MisaRiaQueueResultNotFoundException.class, () -> queues.getTaskResult(taskId, "tasks"));
    }

    @Test
    void theGarbageManagerRemovesATaskLeftTooLong() throws Exception {
        // No result is ever put, so after the 1500 ms lifetime the garbage manager removes the
        // task; 8000 ms leaves room for its check interval.
        String taskId = queues.putTaskInput("shortlived", "sample", "calculatorService", "add", new Object[]{});
        assertEquals(MisaRiaQueueTaskState.TASK_NEW, queues.getTaskStatusType(taskId, "shortlived"));

        assertTrue(eventually(8000, () -> state(taskId, "shortlived") == null));
    }

    @Test
    void aTaskThatCanNotBeSentIsDroppedAfterItsSendProbes() throws Exception {
        String taskId = queues.putTaskInput("unreachable", "absent", "calculatorService", "add", new Object[]{});
        // Setting the committed state directly makes the task eligible for sending at once,
        // because this queue's send delay is 0.
        queues.setTaskStatusType(taskId, "unreachable", MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT);

        // The first failed send puts the task back as ready again because of the send exception.
        // With only one probe allowed, the next wait expects the task to be dropped entirely.
        assertTrue(eventually(10000, () -> state(taskId, "unreachable")
                == MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION));
        assertTrue(eventually(15000, () -> state(taskId, "unreachable") == null));
    }

    @Test
    void callsTheQueueCanNotServeAreRefused() {
        // A queue name missing from queues.yml is refused with its name in the message.
        MisaRiaQueueManagerServiceException unknown = assertThrows(MisaRiaQueueManagerServiceException.class,
                () -> queues.putTaskInput("absent", "sample", "calculatorService", "add", new Object[]{}));
        assertTrue(unknown.getMessage().contains("can not find queue by name:absent"), unknown.getMessage());

        // arguments come serialized through the QUEUE port; plain objects mean the wrong port
        MisaRiaQueueManagerServiceException notSerialized = assertThrows(MisaRiaQueueManagerServiceException.class,
                () -> queues.putTaskInput("tasks", "sample", "calculatorService", "add", new Object[]{2, 3}));
        // Integers instead of byte arrays are refused with a message naming PortType.QUEUE.
        assertTrue(notSerialized.getMessage().contains("PortType.QUEUE"), notSerialized.getMessage());
    }

    /**
     * Returns null only when the status is not found. Any other failure is rethrown unchecked, so
     * a broken call fails the poll instead of being read as a removed task.
     */
    private MisaRiaQueueTaskState state(String taskId, String queueName) {
        try {
            return queues.getTaskStatusType(taskId, queueName);
        } catch (MisaRiaQueueTaskStatusTypeNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
