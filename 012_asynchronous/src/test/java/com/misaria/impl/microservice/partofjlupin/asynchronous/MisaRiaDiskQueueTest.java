/*
 * JUnit tests of a disk-backed queue in the queue microservice. Before each test, files left by
 * earlier runs under distributed_storage/NODE_1/durable are deleted, and storage.yml and
 * queues.yml are written; the test starts the microservice itself. The test walks a task from
 * input, through a committed state, to a result, stops the container, and checks after a restart
 * that the state and the result are read back from the files. It also checks the on-disk status
 * file and that all task information is gone after removal. Task ids encode the server, queue and
 * storage type, and the queue util maps an id to its directory.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous;

import com.misaria.impl.microservice.partofjlupin.asynchronous.util.MisaRiaQueueUtil;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueTaskStatusTypeNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static com.misaria.impl.microservice.partofjlupin.asynchronous.MisaRiaAsynchronousMicroservice.queue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A disk queue of the queue microservice: its tasks live in files under the server home's
 * distributed_storage and outlive the microservice's application container.
 */
class MisaRiaDiskQueueTest {

    /**
     * The storage class named in the queue entry, which makes the "durable" queue keep its tasks
     * on disk.
     */
    private static final String DISK =
            "com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.MisaRiaDiskQueueStorageImpl";

    /**
     * Health-check and directory timings for the disk storage; the take-control periods are 30000
     * ms.
     */
    private static final String STORAGE_YML = String.join("\n",
            "STORAGE:",
            "  maxTasksAmountInSingleDirectory: 1000",
            "  howOftenCheckingSubdirectoryInMillis: 1000",
            "  howOftenGenerateHealthCheckFileInMillis: 1000",
            "  takeControlOfAnotherQueueInMillis: 30000",
            "  howLongWaitToTakeControlOfOwnStorage: 30000",
            "  howOftenCheckAnotherHealthCheckFileInMillis: 1000",
            "  maxTimeToHoldNonUseDirectoriesInMilliseconds: 600000",
            "");

    private final MisaRiaAsynchronousMicroservice microservice = new MisaRiaAsynchronousMicroservice("diskqueue");
    /**
     * Where the "durable" queue's files live: under HOME, then the server name NODE_1, then the
     * queue name.
     */
    private final Path queueDirectory = MisaRiaAsynchronousMicroservice.HOME.resolve("distributed_storage/NODE_1/durable");

    @BeforeEach
    void files() throws Exception {
        if (Files.exists(queueDirectory)) {
            try (Stream<Path> paths = Files.walk(queueDirectory)) {
                // Sorting paths in reverse puts children before their parents, so each directory
                // is already empty when File.delete reaches it; delete does not remove a directory
                // that still has entries.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        microservice.file("storage.yml", STORAGE_YML)
                .file("queues.yml", MisaRiaAsynchronousMicroservice.QUEUES_YML_HEAD
                        + queue("durable", DISK, 600000, 600000, 600000, 3));
    }

    @AfterEach
    void stop() throws Exception {
        microservice.stop();
    }

    @Test
    void aTaskAndItsResultOutliveARestartOfTheStorage() throws Exception {
        MisaRiaQueueManagerService queues = microservice.start().service(MisaRiaQueueManagerService.class);
        // The arguments are the queue, "sample", "calculatorService", "add", and an argument array
        // holding one byte array.
        String taskId = queues.putTaskInput("durable", "sample", "calculatorService", "add", new Object[]{new byte[]{2}});
        // The id begins with the server and queue joined by "{$}" and ends with "_DISK", for
        // example "NODE_1{$}durable{$}..._DISK".
        assertTrue(taskId.startsWith("NODE_1{$}durable{$}") && taskId.endsWith("_DISK"), taskId);
        File taskDirectory = new File(MisaRiaQueueUtil.getTaskIdAsDirectoryPath(
                MisaRiaAsynchronousMicroservice.HOME.resolve("distributed_storage").toString(), taskId));
        // The input is written to disk at once, in input.queue inside the task's directory.
        assertTrue(new File(taskDirectory, "input.queue").isFile());

        // The state is moved to committed, then the result is stored, then the state is marked
        // finished, in the same order a worker would follow.
        queues.setTaskStatusType(taskId, "durable", MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT);
        queues.putTaskResult(taskId, "durable", new byte[]{5, 6});
        queues.setTaskStatusType(taskId, "durable", MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT);
        // Stops the container in the middle of the test; the after-each stop is then a no-op
        // because the harness has cleared the container.
        microservice.stop();

        // Starting again makes a new container over the same files, so the results below can only
        // come from disk.
        MisaRiaQueueManagerService restarted = microservice.start().service(MisaRiaQueueManagerService.class);
        assertEquals(MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT, restarted.getTaskStatusType(taskId, "durable"));
        assertArrayEquals(new byte[]{5, 6}, restarted.getTaskResult(taskId, "durable"));
        // a shorter state over a longer one: the status files hold only the new one
        restarted.setTaskStatusType(taskId, "durable", MisaRiaQueueTaskState.TASK_DOWNLOADED);
        assertEquals(MisaRiaQueueTaskState.TASK_DOWNLOADED, restarted.getTaskStatusType(taskId, "durable"));
        // The file holds exactly the state name, with no leftover characters from the longer
        // previous state.
        assertEquals("TASK_DOWNLOADED", Files.readString(new File(taskDirectory, "status_as_string.queue").toPath()));

        restarted.removeAllTaskInformation(taskId, "durable");
        // Once its information is removed, the task is unknown and asking for its status throws.
        assertThrows(MisaRiaQueueTaskStatusTypeNotFoundException.class, () -> restarted.getTaskStatusType(taskId, "durable"));
    }
}
