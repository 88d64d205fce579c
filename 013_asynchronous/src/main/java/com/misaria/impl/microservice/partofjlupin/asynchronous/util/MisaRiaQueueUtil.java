/*
 * Static helpers for queue storages. They turn a throwable into a serialized error output so it
 * can be stored as a task result, and they map a task id to a directory path. They also log or
 * describe file errors, treating missing-file causes as an expected race. Finally, they log
 * elapsed time in debug mode. The private constructor prevents instances.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.util;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.microservice.partofjlupin.asynchronous.util.exception.MisaRiaQueueUtilException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;

public class MisaRiaQueueUtil {

    private MisaRiaQueueUtil() {

    }

    /**
     * Stores the throwable twice, as stack trace text and as a byte array, inside an output
     * flagged as a service error. Only serializer failures are wrapped in
     * MisaRiaQueueUtilException.
     */
    public static byte[] getStackTraceAsSerializedOutputParameter(Throwable th)
            throws MisaRiaQueueUtilException {

        String stackTrace= MisaRiaUtil.getStringFromThrowable(th);
        MisaRiaSerializer misaRiaSerializer=MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        // A null stack trace is replaced by a fixed message, so the model always carries text.
        if(stackTrace==null) {
            stackTrace="no stack trace available";
        }

        try {
            MisaRiaOutputParameter misaRiaOutputParameter=new MisaRiaOutputParameter();
            misaRiaOutputParameter.setExecutedServiceError(true);
            MisaRiaExceptionModel misaRiaExceptionModel=new MisaRiaExceptionModel();
            misaRiaExceptionModel.setSourceStackTrace(stackTrace);
            misaRiaExceptionModel.setThrowableAsByteArray(MisaRiaUtil.getByteArrayFromObject(th));
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);

            return misaRiaSerializer.serialize(misaRiaOutputParameter);

        } catch (MisaRiaSerializeException e) {
            throw new MisaRiaQueueUtilException("an error occurred during serialize process caused by:",e);
        }
    }


    /**
     * Every "{$}" in the id becomes a directory level. For example, root "/r" and id
     * "srv{$}q{$}1{$}abc_MEMORY", with "/" as the separator, give "/r/srv/q/1/abc_MEMORY". A null
     * id raises IllegalArgumentException.
     */
    public static String getTaskIdAsDirectoryPath(String rootPath,String taskId) {
        if(taskId!=null) {
            String path=taskId.replace("{$}", MisaRiaConstants.SYSTEM_FILE_SEP);
            path=rootPath+MisaRiaConstants.SYSTEM_FILE_SEP+path;
            return path;

        }
        throw new IllegalArgumentException("task id is null");
    }


    public static void handleOperationOnFileExceptionWithLogging(String path,
                                                                 MisaRiaFileUtilException e,
                                                                 MisaRiaLogger misaRiaLogger) {

        // A NoSuchFileException or FileNotFoundException cause is treated as another thread having
        // already removed the file. It is logged, as WARN, only when the logger is in DEBUG mode
        // and is otherwise silent.
        if(e.getCause()!=null && (e.getCause() instanceof NoSuchFileException ||
                e.getCause() instanceof FileNotFoundException)) {
            if(misaRiaLogger.getLogMode().equals( LogMode.DEBUG )) {
                misaRiaLogger.log(1, LogMode.WARN,
                        "an error occurred during operation on file:" + path
                                + " because probably another process thread has removed it at this time,"
                                +" its normal situation - error reason:", e);
            }
        }else {
            // Any other cause, or no cause at all, is always logged as ERROR.
            misaRiaLogger.log(12,LogMode.ERROR,
                    "an error occurred during operation on file:" + path + " caused by:", e);
        }
    }

    /**
     * Uses the same missing-file classification as the logging helper but only builds the message.
     * The returned text ends with "reason:" or "caused by:" so the caller can append the error.
     */
    public static String getProperOperationOnFileExceptionMessage(String path, MisaRiaFileUtilException e) {

        if(e.getCause()!=null && (e.getCause() instanceof NoSuchFileException ||
                e.getCause() instanceof FileNotFoundException)) {

                return "an error occurred during operation on file:" + path
                        + " because probably another process thread has removed it at this time,"
                        +" its normal situation - error reason:";

        }

        return "an error occurred during operation on file:" + path + " caused by:";
    }


    public static void logTimeOperationOnDebugMode(int logIndex, String operationName,
                                                   long startTimeInMilliseconds,
                                                   MisaRiaLogger misaRiaLogger) {
        // Only in DEBUG mode. The elapsed time is now minus the start; for example, a start of
        // 1000 ms and a current time of 1250 ms logs 250 milliseconds.
        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            long curTime=System.currentTimeMillis();
            long difference=curTime-startTimeInMilliseconds;
            misaRiaLogger.log(logIndex,LogMode.DEBUG,"operation:"+operationName+" lasted:"+difference+" milliseconds");
        }
    }
}
