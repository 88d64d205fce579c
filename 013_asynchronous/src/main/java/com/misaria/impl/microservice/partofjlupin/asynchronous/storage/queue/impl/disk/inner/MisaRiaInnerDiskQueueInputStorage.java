/*
 * Keeps asynchronous queue task inputs on disk under a root per storage index, grouping tasks into
 * subdirectories named by time and moving to a new one when the current one fills up. start
 * resolves the root and the current subdirectory, then registers three background loops: one moves
 * on from full subdirectories, one deletes emptied subdirectories marked ready to delete, and one
 * deletes old, stale subdirectories; stop cancels them. saveTaskInputDetails writes a serialized
 * input and then a commit marker into a fresh task directory, getAndReservedCurrentInputTasks
 * claims committed, unlocked tasks through a lock-file token, and getQueueTaskStatusesMap collects
 * serialized statuses. Writers and loops share the volatile currentStoragePlace, which is always
 * replaced as a whole object. start must run before any save, because the current storage place is
 * set only there.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.inner;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.microservice.partofjlupin.asynchronous.util.MisaRiaQueueUtil;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.common.structure.MisaRiaLockChannel;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MisaRiaInnerDiskQueueInputStorage {

    /**
     * Parent directory passed to the constructor; buildInformationOnStart appends the storage
     * index to it to build the next field.
     */
    private String rootPathWithMainServerAndQueueName;
    /**
     * Root for this storage index, set in buildInformationOnStart; every loop and every read
     * method scans it, so it is null until start has run.
     */
    private String rootPathWithMainServerQueueNameAndStorageIndex;
    /**
     * Arrives as a base prefix and is overwritten in place in buildInformationOnStart as
     * base{$}index; each CurrentStoragePlace extends it with {$} and its subdirectory name.
     */
    private String queueTaskIdPrefix;
    /**
     * Volatile so that a swap done by setCurrentSubdirectory on a loop thread is visible to
     * writers; readers copy it into a local once, so the path and prefix they use come from the
     * same object.
     */
    private volatile CurrentStoragePlace currentStoragePlace;
    /**
     * Passed as the timing argument to all three loop registrations in start.
     */
    private Integer howOftenCheckingSubdirectoryInMillis;
    private Integer innerDiskQueueStorageIndex;
    /**
     * Threshold on the number of entries in the current subdirectory; at or above it, the check
     * loop marks that subdirectory ready to delete and moves to a new one.
     */
    private Integer maxTasksAmountInSingleDirectory;
    /**
     * Age limit compared with the current time minus a directory's last modification time; past
     * it, the old-directory loop removes the directory.
     */
    private Integer maxTimeToHoldNonUseDirectoriesInMilliseconds;

    private MisaRiaSerializer misaRiaSerializer;

    /**
     * Ids returned by the loop manager in start, kept so that stop can cancel each loop.
     */
    private List<String> taskIdsList;
    private MisaRiaLogger misaRiaLogger;
    /**
     * Per-process string from the system container; with System.nanoTime() appended, it forms the
     * lock token, so a token read back can be matched to the reader that wrote it.
     */
    private String uniqueString;

    /**
     * The next four names begin with the separator so they can be appended directly to a directory
     * path; the commit file marks an input as fully written.
     */
    private static String INPUT_COMMIT_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "input_commit.queue";
    private static String INPUT_LOCK_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "lock.queue";
    private static String READY_TO_DELETE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "ready_to_delete.queue";
    private static String INPUT_QUEUE_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "input.queue";
    /**
     * No separator here, because this name is matched through getFilesFromDirectoryByExtension
     * rather than appended to a path.
     */
    private static String STATUS_QUEUE_FILE_NAME = "status.queue";


    /**
     * Only stores the settings and looks up the serializer, logger and unique string; no directory
     * is touched until start.
     */
    public MisaRiaInnerDiskQueueInputStorage(Integer pInnerDiskQueueStorageIndex,
                                            Integer pMaxTasksAmountInSingleDirectory,
                                            Integer pHowOftenCheckingSubdirectoryInMillis,
                                            Integer pMaxTimeToHoldNonUseDirectoriesInMilliseconds,
                                            String pRootPathWithMainServerAndQueueName,
                                            String pQueueTaskIdPrefix
    ) {
        innerDiskQueueStorageIndex = pInnerDiskQueueStorageIndex;
        maxTasksAmountInSingleDirectory = pMaxTasksAmountInSingleDirectory;
        howOftenCheckingSubdirectoryInMillis = pHowOftenCheckingSubdirectoryInMillis;
        maxTimeToHoldNonUseDirectoriesInMilliseconds = pMaxTimeToHoldNonUseDirectoriesInMilliseconds;
        rootPathWithMainServerAndQueueName = pRootPathWithMainServerAndQueueName;
        queueTaskIdPrefix = pQueueTaskIdPrefix;

        misaRiaSerializer = MisaRiaFSTSerializerImpl.getInstance();
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        uniqueString = MisaRiaSystemContainer.getInstance().getUniqueString();

        taskIdsList = new ArrayList<>();
    }


    /**
     * Resolves the storage directories first, because every loop reads
     * rootPathWithMainServerQueueNameAndStorageIndex and currentStoragePlace. If a loop fails to
     * register, the wrapped exception is thrown, and the loops registered before it stay in
     * taskIdsList, where stop can still cancel them.
     */
    public void start() throws MisaRiaQueueAbstractStorageException {

        buildInformationOnStart();

        final MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();

        //check subdirectory
        try {
            String checkSubdirectoryTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                @Override
                public void call() {
                    try {
                        // Local copy, so the directory that is counted and the directory that gets
                        // the marker are the same even if another thread swaps the field
                        // meanwhile.
                        CurrentStoragePlace _currentStoragePlace = currentStoragePlace;
                        String currentSubdirectory = _currentStoragePlace.currentTaskPath;
                        File currentSubdirectoryAsFile = new File(currentSubdirectory);
                        // list() counts every entry, task directories and files alike, and returns
                        // null when the path is not a readable directory, in which case this run
                        // does nothing.
                        String[] currentAmountOfDirectory = currentSubdirectoryAsFile.list();
                        if(currentAmountOfDirectory!=null) {
                            int size = currentAmountOfDirectory.length;
                            // Example: with a maximum of 1000 and 1000 entries, the marker file is
                            // written and a new subdirectory named by nanoTime becomes current;
                            // the marked one is then left for the delete loop.
                            if (size >= maxTasksAmountInSingleDirectory) {
                                MisaRiaFileCommonUtil.writeStringToFileByNIO("directory ready to delete",
                                    new File(currentSubdirectory + READY_TO_DELETE_FILE));
                                setCurrentSubdirectory();
                            }
                        }
                    } catch (Throwable th) {
                        // Errors are only logged, so one failed run does not stop the loop from
                        // running again.
                        misaRiaLogger.log(1, LogMode.ERROR,
                           "am error occurred during checking directory amount of subdirectory caused by:", th);
                    }
                }
            }, howOftenCheckingSubdirectoryInMillis, misaRiaLogger);
            taskIdsList.add(checkSubdirectoryTaskId);

        } catch (MisaRiaLoopManagerException e) {
            throw new MisaRiaQueueAbstractStorageException(
              "can not start loop manager with function caused by:", e);
        }

        //delete directory task
        try {
            String deleteReadyDirectoryTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                @Override
                public void call() {
                    try {

                        // Lists the entries under the storage root; only those that exist and are
                        // directories are examined below.
                        File[] directories = MisaRiaFileUtil.getFilesFromDirectory(
                           rootPathWithMainServerQueueNameAndStorageIndex);

                        if (directories != null) {

                            for (File directory : directories) {

                                if (MisaRiaFileCommonUtil.isExists(directory) &&
                                   MisaRiaFileCommonUtil.isDirectory(directory)) {

                                    File[] subdirectories = MisaRiaFileUtil.
                                       getOnlySubdirectoriesFromDirectoryAsFileArray(directory);

                                    // A subdirectory is removed only when it holds no
                                    // subdirectories at all and carries the ready-to-delete
                                    // marker; a null listing skips it.
                                    if (subdirectories != null && subdirectories.length <= 0) {
                                        if (MisaRiaFileCommonUtil.isFileExists(
                                           directory.getCanonicalPath() + READY_TO_DELETE_FILE)) {

                                            misaRiaLogger.log(1, LogMode.INFO,
                                               "try remove directory:" + directory.getCanonicalPath() +
                                                  " because is ready to delete");

                                            try {
                                                // A deletion failure is logged for that directory
                                                // alone, so the remaining directories are still
                                                // checked in this run.
                                                MisaRiaFileUtil.deleteRecursive(
                                                   directory.getCanonicalPath(), misaRiaLogger);
                                            } catch (Throwable th) {
                                                misaRiaLogger.log(12, LogMode.ERROR,
                                                   "an error occurred during deleting directory caused by:", th);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Throwable th) {
                        misaRiaLogger.log(13, LogMode.ERROR,
                           "am error occurred during directory to delete caused by:", th);
                    }

                }
            }, howOftenCheckingSubdirectoryInMillis, misaRiaLogger);

            taskIdsList.add(deleteReadyDirectoryTaskId);

        } catch (MisaRiaLoopManagerException e) {
            throw new MisaRiaQueueAbstractStorageException(
              "can not start loop manager with function caused by:", e);
        }

        //remove old directory task
        try {
            String deleteOldDirectoryTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                @Override
                public void call() {
                    try {

                        // Needs more than one entry under the root, so a lone subdirectory is
                        // never considered for removal by age.
                        File[] directories = MisaRiaFileUtil.getFilesFromDirectory(
                           rootPathWithMainServerQueueNameAndStorageIndex);

                        if (directories != null && directories.length > 1) {

                            LinkedList<String> subdirectoriesAsList = new LinkedList<>();
                            for (File directory : directories) {
                                subdirectoriesAsList.add(directory.getCanonicalPath());
                            }

                            // The paths are sorted as plain strings, and the last entry is taken
                            // to be the youngest subdirectory. It is dropped from the list, and so
                            // is the directory currently being written, which is never removed by age.
                            Collections.sort(subdirectoriesAsList, Comparator.naturalOrder());

                            if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                                misaRiaLogger.log(14, LogMode.DEBUG,
                                   "sorted directories to delete:" + subdirectoriesAsList);
                            }

                            //last is the youngest one so we don't remove it
                            subdirectoriesAsList.removeLast();
                            // Both this path and the list entries come from getCanonicalPath, so
                            // they compare equal; when the current subdirectory is also the
                            // youngest, the removeLast call above has already dropped it and this
                            // call removes nothing.
                            subdirectoriesAsList.remove(new File(currentStoragePlace.currentTaskPath).getCanonicalPath());

                            if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                                misaRiaLogger.log(15, LogMode.DEBUG,
                                   "sorted directories to delete without youngest directory :" + subdirectoriesAsList);
                            }

                            // Example: with a limit of 60000 ms, a directory last modified 90000
                            // ms ago that is still in the list is deleted recursively with its
                            // contents, while one modified 30000 ms ago is kept.
                            long currentTime = System.currentTimeMillis();
                            for (File directory : directories) {

                                if ((currentTime - directory.lastModified())>
                                    maxTimeToHoldNonUseDirectoriesInMilliseconds &&
                                    subdirectoriesAsList.contains(directory.getCanonicalPath())) {

                                    if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                                        misaRiaLogger.log(16, LogMode.DEBUG, "the last modification was more than a:"+
                                        maxTimeToHoldNonUseDirectoriesInMilliseconds + " milliseconds ago and is " +
                                           "on the list to remove - remove the catalog:" +directory.getCanonicalPath());
                                    }

                                    MisaRiaFileUtil.deleteRecursive(directory.getCanonicalPath(),
                                        misaRiaLogger);
                                }
                            }
                        }

                    } catch (Throwable th) {
                        // Any failure, including one from a single deletion, ends this run and is
                        // logged; the next run lists and sorts the directories again.
                        misaRiaLogger.log(17, LogMode.ERROR,
                           "am error occurred during directory to delete caused by:", th);
                    }

                }
            }, howOftenCheckingSubdirectoryInMillis, misaRiaLogger);

            taskIdsList.add(deleteOldDirectoryTaskId);

        } catch (MisaRiaLoopManagerException e) {
            throw new MisaRiaQueueAbstractStorageException(
              "can not start loop manager with function caused by:", e);
        }

    }

    /**
     * Cancels every registered loop; a failure on one id is logged and the remaining loops are
     * still stopped. Clearing the list makes a second call do nothing.
     */
    public void stop() throws MisaRiaQueueAbstractStorageException{

        final MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();

        for (String taskId : taskIdsList) {
            try {
                misaRiaLoopManager.stopFunction(taskId);
            } catch (MisaRiaLoopManagerException e) {
                misaRiaLogger.log(2, LogMode.ERROR, "an error occurred during stopping task id:"+taskId+" caused by:",
                   e);
            }
        }
        taskIdsList.clear();
    }

    /**
     * Stores one task in a new directory under the current subdirectory and returns the task input
     * with its computed id. Any failure, including a call before start, is wrapped in
     * MisaRiaQueueAbstractStorageException.
     */
    public MisaRiaQueueTaskInput saveTaskInputDetails(MisaRiaQueueTaskType misaRiaQueueTaskType, String microserviceName,
                                                     String serviceName, String methodName, byte[][] input,
                                                     MisaRiaInputParameter sourceMisaRiaInputParameter)
        throws MisaRiaQueueAbstractStorageException{

        try {
            // Read once, so the task path and the id prefix below belong to the same storage place
            // even if the loop rotates it meanwhile.
            CurrentStoragePlace _currentStoragePlace = currentStoragePlace;

            // A random hex value with a _DISK suffix names the task directory inside the current
            // subdirectory.
            String localTaskId = MisaRiaSecurityUtil.getUUIDSecureRandomHexString() + "_DISK";

            String _currentPathWithTaskId = _currentStoragePlace.currentTaskPath
               + MisaRiaConstants.SYSTEM_FILE_SEP +
               localTaskId;

            MisaRiaFileUtil.createDirectoryIfNeeded(_currentPathWithTaskId);

            // Example: base prefix Q, index 3, subdirectory 1234 and local id ab_DISK give
            // Q{$}3{$}1234{$}ab_DISK, so the id records the subdirectory and the task directory
            // that hold the task.
            String computedTaskId = _currentStoragePlace.currentTaskIdPrefix +
               "{$}" + localTaskId;

            MisaRiaQueueTaskInput misaRiaQueueTaskInput = new MisaRiaQueueTaskInput(
               computedTaskId, misaRiaQueueTaskType, microserviceName,
               serviceName, methodName, input, sourceMisaRiaInputParameter
            );


            // Serialized before any file is written, so a serialization failure leaves only the
            // empty task directory behind.
            byte[] misaRiaQueueTaskInputAsByteArray = misaRiaSerializer.serialize(misaRiaQueueTaskInput);

            // Times are measured only in debug mode; otherwise operationStart stays 0 and is never
            // used.
            long operationStart = 0L;
            if (isDebugState()) {
                operationStart = System.currentTimeMillis();
            }

            //write queue task input
            MisaRiaFileUtil.writeBytesToFileByNIO(misaRiaQueueTaskInputAsByteArray,
               new File(_currentPathWithTaskId +INPUT_QUEUE_FILE));

            if (isDebugState()) {
                MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                   3, "writing binary task input:" + _currentPathWithTaskId +INPUT_QUEUE_FILE,
                   operationStart, misaRiaLogger);
            }

            // The commit marker is written only after the input file, because
            // getAndReservedCurrentInputTasks takes a task only when this marker exists, so a
            // partly written input is never read.
            if (isDebugState()) {
                operationStart = System.currentTimeMillis();
            }

            //write commit task input
            MisaRiaFileUtil.writeStringToFileByNIO("input_ready",
               new File(_currentPathWithTaskId + INPUT_COMMIT_FILE)
            );

            if (isDebugState()) {
                MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                   32, "writing commit task input:" + _currentPathWithTaskId +INPUT_COMMIT_FILE,
                   operationStart, misaRiaLogger);
            }

            // The returned object carries the computed id that callers use to refer to this task.
            return misaRiaQueueTaskInput;

        }catch (Exception e){
            throw new MisaRiaQueueAbstractStorageException("an unexpected error occurred during saving task input " +
               "details caused by:", e);
        }
    }


    /**
     * Collects every status.queue file found under the storage root, deserializes each one and
     * keys it by its task id; a later file with the same id replaces the earlier entry. Files that
     * cannot be read or deserialized are logged and skipped, so the map holds only readable
     * statuses and is empty when there are none.
     */
    public Map<String, MisaRiaQueueTaskStatus> getQueueTaskStatusesMap() throws MisaRiaQueueAbstractStorageException{
        Map<String, MisaRiaQueueTaskStatus> resultMap = new HashMap<>();

        try{
            List<File> currentStatusesAsFiles=MisaRiaFileUtil.getFilesFromDirectoryByExtension(
               rootPathWithMainServerQueueNameAndStorageIndex, STATUS_QUEUE_FILE_NAME);

            if(currentStatusesAsFiles!=null){

                for (File statusFile : currentStatusesAsFiles) {

                    // A listed file may have been removed after the listing, so its existence is
                    // checked again.
                    if (statusFile.exists()) {

                        try {
                            byte[] misaRiaQueueTaskStatusAsBytes = new byte[]{};
                            try {

                                long operationStart = 0L;
                                if (isDebugState()) {
                                    operationStart = System.currentTimeMillis();
                                }

                                misaRiaQueueTaskStatusAsBytes = MisaRiaFileUtil.readAllBytesFromFileByNIO(statusFile);

                                if (isDebugState()) {
                                    MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                       4, "reading binary task status:" + statusFile.getCanonicalPath(),
                                       operationStart, misaRiaLogger);
                                }

                            } catch (MisaRiaFileUtilException e) {
                                MisaRiaQueueUtil.handleOperationOnFileExceptionWithLogging(
                                   statusFile.getCanonicalPath(), e, misaRiaLogger);
                                // The continue skips deserialization of the empty array left by
                                // the failed read.
                                continue;
                            }
                            // The cast expects a serialized MisaRiaQueueTaskStatus; any other
                            // content throws, and the handler below logs it and moves to the next
                            // file.
                            MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = (MisaRiaQueueTaskStatus) misaRiaSerializer.deserialize(misaRiaQueueTaskStatusAsBytes);

                            String taskId = misaRiaQueueTaskStatus.getTaskId();

                            resultMap.put(taskId, misaRiaQueueTaskStatus);

                        } catch (Exception e) {
                            misaRiaLogger.log(42, LogMode.ERROR, "an error occurred during adding queue task status " +
                               "from file:" + statusFile.getCanonicalPath() + " caused by:", e);
                        }
                    }
                }
            }

            return resultMap;
        }catch (Exception e){
            throw new MisaRiaQueueAbstractStorageException("an error occurred during getting statuses as files " +
               "caused by:", e);
        }
    }


    /**
     * Claims committed tasks that have no lock file yet and returns their deserialized inputs. The
     * result is an immutable empty list when the root has no subdirectories, and otherwise a
     * LinkedList that may still be empty. A claimed task keeps its lock file, so later calls skip
     * it.
     */
    public List getAndReservedCurrentInputTasks() throws MisaRiaQueueAbstractStorageException {

        List resultList = null;
        try {

            File[] directories=MisaRiaFileUtil.getOnlySubdirectoriesFromDirectoryAsFileArray(
               rootPathWithMainServerQueueNameAndStorageIndex);

            if(directories!=null && directories.length>0){
            resultList = new LinkedList<>();

            // The outer level is the storage-place subdirectories; the inner level is the task
            // directories created by saveTaskInputDetails.
            for (File directoryAsNanoTimes : directories) {

                File[] directoriesAsTaskIds = null;
                try {
                    directoriesAsTaskIds = MisaRiaFileUtil.getOnlySubdirectoriesFromDirectoryAsFileArray(directoryAsNanoTimes.getCanonicalPath());
                }catch (Exception e) {
                    misaRiaLogger.log(5, LogMode.ERROR,
                       "can not read subdirectories from directory:" + directoryAsNanoTimes.getName() +
                          " caused by:", e);
                    // A subdirectory that cannot be listed is logged and skipped; the other
                    // subdirectories are still scanned.
                    continue;
                }

                if(directoriesAsTaskIds!=null && directoriesAsTaskIds.length>0) {


                    for (File directoryAsTaskId : directoriesAsTaskIds) {
                        try {

                            //check if commit file exists
                            String pathToInputCommitFile = directoryAsTaskId.getCanonicalPath() + INPUT_COMMIT_FILE;
                            // Without the commit marker the input may still be in the middle of
                            // being written, so the task is left for a later call.
                            if (MisaRiaFileUtil.
                               isFileExists(pathToInputCommitFile)) {

                                //check if lock file exists
                                String pathToLockFile = directoryAsTaskId.getCanonicalPath() + INPUT_LOCK_FILE;
                                // This check is only a shortcut; when two readers both get past
                                // it, the token write and read-back below decide which one owns
                                // the task.
                                if (!MisaRiaFileUtil.isFileExists(pathToLockFile)) {

                                    //make lock
                                    String token = uniqueString + System.nanoTime();
                                    MisaRiaLockChannel misaRiaLockChannel = null;
                                    try {
                                        try {

                                            misaRiaLockChannel = MisaRiaFileUtil.getLockFileStructure(pathToLockFile);

                                            long operationStart = 0L;
                                            if (isDebugState()) {
                                                operationStart = System.currentTimeMillis();
                                            }

                                            String currentToken = MisaRiaFileUtil.
                                               readStringContentFromOpenFileChannel(misaRiaLockChannel);

                                            if (isDebugState()) {
                                                MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                                   52, "reading lock token for:" + pathToLockFile,
                                                   operationStart, misaRiaLogger);
                                            }

                                            // Only an empty lock file may be claimed; a token that
                                            // is already present means another reader has claimed
                                            // the task.
                                            if (currentToken == null || currentToken.length() <= 0) {

                                                if (isDebugState()) {
                                                    operationStart = System.currentTimeMillis();
                                                }

                                                MisaRiaFileUtil.writeStringToOpenFileChannel(token,
                                                   misaRiaLockChannel);

                                                if (isDebugState()) {
                                                    MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                                       53, "writing lock token for:" + pathToLockFile,
                                                       operationStart, misaRiaLogger);
                                                }

                                            } else {
                                                // A continue inside the try still runs the finally
                                                // block, so the lock channel is closed on this path
                                                // too.
                                                continue;
                                            }

                                        } catch (MisaRiaFileUtilException e) {
                                            MisaRiaQueueUtil.handleOperationOnFileExceptionWithLogging(
                                               pathToLockFile, e, misaRiaLogger);
                                            continue;
                                        }

                                        long operationStart = 0L;
                                        if(isDebugState()) {
                                            operationStart = System.currentTimeMillis();
                                        }

                                        // The position is reset so that the next read starts at
                                        // the beginning of the file and returns what is stored
                                        // now.
                                        MisaRiaFileUtil.resetRandomAccessFile(misaRiaLockChannel);

                                        if(isDebugState()) {
                                            MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                                54, "reset random access file position for lock token:" +
                                                    pathToLockFile,
                                                    operationStart, misaRiaLogger);
                                        }

                                        if(isDebugState()) {
                                            operationStart = System.currentTimeMillis();
                                        }

                                        String returnToken = MisaRiaFileUtil.
                                            readStringContentFromOpenFileChannel(misaRiaLockChannel);

                                        if(isDebugState()) {
                                            MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                                55, "reading lock token after write:" + pathToLockFile, operationStart,
                                                misaRiaLogger);
                                        }

                                        // Ownership counts only when the stored token is exactly
                                        // ours; if another reader's write is what was read back,
                                        // the task is left to that reader.
                                        if (token.equals(returnToken)) {

                                            if (isDebugState()) {
                                                misaRiaLogger.log(56, LogMode.DEBUG, "i`m lock owner for path:" +
                                                    pathToLockFile);
                                            }

                                            byte[] misaRiaQueueTaskInputAsBytes = new byte[]{};
                                            String pathToInputFile = directoryAsTaskId.getCanonicalPath() + INPUT_QUEUE_FILE;
                                            File pathToInputFileAsFile = new File(pathToInputFile);
                                            try {

                                                if (isDebugState()) {
                                                    operationStart = System.currentTimeMillis();
                                                }

                                                misaRiaQueueTaskInputAsBytes = MisaRiaFileUtil.readAllBytesFromFileByNIO(
                                                    pathToInputFileAsFile);

                                                if (isDebugState()) {
                                                    MisaRiaQueueUtil.logTimeOperationOnDebugMode(
                                                        57, "reading binary task input:" + pathToInputFileAsFile,
                                                        operationStart, misaRiaLogger);
                                                }

                                            } catch (MisaRiaFileUtilException e) {
                                                MisaRiaQueueUtil.handleOperationOnFileExceptionWithLogging(
                                                    pathToInputFile, e, misaRiaLogger);
                                                // On a failed read this task is skipped, and the
                                                // finally block still closes the lock channel.
                                                continue;
                                            }
                                            MisaRiaQueueTaskInput misaRiaQueueTaskInput =
                                                (MisaRiaQueueTaskInput) misaRiaSerializer.deserialize(misaRiaQueueTaskInputAsBytes);
                                            resultList.add(misaRiaQueueTaskInput);

                                        }

                                    } finally {
                                        // Runs on every path out of the try, including each
                                        // continue; misaRiaLockChannel is still null here if
                                        // getLockFileStructure threw.
                                        MisaRiaFileUtil.closeMisaRiaLockChannel(misaRiaLockChannel);
                                    }
                                }
                            }
                        }catch (Exception e) {
                            // Any other failure affects only this task directory; the loop
                            // continues with the next one.
                            misaRiaLogger.log(52, LogMode.ERROR,
                               "an error occurred during reserving input for:" + directoryAsTaskId.getName() +
                                  " caused by:", e);
                        }

                    }

                }
            }
            }else{
                resultList = Collections.emptyList();
            }

            return resultList;


        } catch (Throwable e) {
            // Failures outside the per-task handling, such as listing the root, end the call with
            // a wrapped exception.
            throw new MisaRiaQueueAbstractStorageException(
                "an unexpected error occurred during getting and reserving current input tasks caused by:", e);
        }
    }

    /**
     * Builds the storage root and the prefix, creates the root, and picks the current storage
     * place. The subdirectory whose name comes last in string order is reused unless it carries
     * the ready-to-delete marker. In that case, or when there are no subdirectories, a new
     * subdirectory named by nanoTime is created.
     */
    private void buildInformationOnStart() throws MisaRiaQueueAbstractStorageException {

        try {

            rootPathWithMainServerQueueNameAndStorageIndex = rootPathWithMainServerAndQueueName +
               MisaRiaConstants.SYSTEM_FILE_SEP + String.valueOf(innerDiskQueueStorageIndex);

            // Example: prefix Q and index 3 become Q{$}3.
            queueTaskIdPrefix = queueTaskIdPrefix + "{$}" + String.valueOf(innerDiskQueueStorageIndex);


            MisaRiaFileUtil.createDirectoryIfNeeded(rootPathWithMainServerQueueNameAndStorageIndex);

            File[] subdirectories = MisaRiaFileUtil.
                getOnlySubdirectoriesFromDirectoryAsFileArray(rootPathWithMainServerQueueNameAndStorageIndex);

            if(subdirectories!=null && subdirectories.length>0){

                LinkedList<String> subdirectoriesAsList = new LinkedList<>();

                for (File subdirectory : subdirectories) {
                    subdirectoriesAsList.add(subdirectory.getName());
                }

                Collections.sort(subdirectoriesAsList, Comparator.naturalOrder());

                // The list is known to be non-empty from the check above, so getLast does not
                // throw here.
                String youngestDirectory = subdirectoriesAsList.getLast();

                if(!MisaRiaFileUtil.isFileExists
                   (rootPathWithMainServerQueueNameAndStorageIndex+
                       MisaRiaConstants.SYSTEM_FILE_SEP+
                       youngestDirectory+READY_TO_DELETE_FILE)) {

                    String _currentTaskPath = rootPathWithMainServerQueueNameAndStorageIndex +
                        MisaRiaConstants.SYSTEM_FILE_SEP + youngestDirectory;

                    MisaRiaFileUtil.createDirectoryIfNeeded(_currentTaskPath);

                    // Built the same way as in setCurrentSubdirectory, so a reused subdirectory
                    // and a new one give task ids of the same shape.
                    String _currentTaskIdPrefix = queueTaskIdPrefix + "{$}" + youngestDirectory;

                    currentStoragePlace = new CurrentStoragePlace(_currentTaskPath, _currentTaskIdPrefix);
                }else{
                  setCurrentSubdirectory();
                }

            }else{
              setCurrentSubdirectory();
            }

        } catch (MisaRiaFileUtilException  e) {
            throw new MisaRiaQueueAbstractStorageException("an error occurred during creating directory caused"+
               " by:", e);
        }
    }

    /**
     * Names a new subdirectory after System.nanoTime(), creates it, and publishes the path and
     * prefix together in one new CurrentStoragePlace. Because this is a single volatile write, a
     * writer never sees a new path paired with an old prefix. Called from start and from the loop
     * that moves on from full subdirectories.
     */
    private void setCurrentSubdirectory() throws MisaRiaQueueAbstractStorageException{
        try {

            String currentSubdirectory=String.valueOf(System.nanoTime());

            String _currentTaskPath = rootPathWithMainServerQueueNameAndStorageIndex +
                MisaRiaConstants.SYSTEM_FILE_SEP + currentSubdirectory;

            MisaRiaFileUtil.createDirectoryIfNeeded(_currentTaskPath);

            String _currentTaskIdPrefix = queueTaskIdPrefix + "{$}" + currentSubdirectory;

            currentStoragePlace = new CurrentStoragePlace(_currentTaskPath, _currentTaskIdPrefix);
        } catch (MisaRiaFileUtilException  e) {
            throw new MisaRiaQueueAbstractStorageException("an error occurred during creating directory caused"+
                " by:", e);
        }
    }

    /**
     * True only when the logger is in DEBUG mode; it gates every timing measurement and debug log
     * in this class.
     */
    private boolean isDebugState(){
        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
            return true;
        }
        return false;
    }


    /**
     * Pairs the current subdirectory path with its id prefix; both fields are set only in the
     * constructor, so replacing the object changes both at once.
     */
    private class CurrentStoragePlace{
        private String currentTaskPath;
        private String currentTaskIdPrefix;

        public CurrentStoragePlace(String currentTaskPath, String currentTaskIdPrefix) {
            this.currentTaskPath = currentTaskPath;
            this.currentTaskIdPrefix = currentTaskIdPrefix;
        }

    }

    /**
     * currentStoragePlace prints with Object's default toString, because CurrentStoragePlace does
     * not override it.
     */
    @Override
    public String toString() {
        return "MisaRiaInnerDiskQueueInputStorage{" +
           "rootPathWithMainServerAndQueueName='" + rootPathWithMainServerAndQueueName + '\'' +
           ", rootPathWithMainServerQueueNameAndStorageIndex='" + rootPathWithMainServerQueueNameAndStorageIndex + '\'' +
           ", queueTaskIdPrefix='" + queueTaskIdPrefix + '\'' +
           ", currentStoragePlace=" + currentStoragePlace +
           ", innerDiskQueueStorageIndex=" + innerDiskQueueStorageIndex +
           ", uniqueString='" + uniqueString + '\'' +
           '}';
    }
}
