package com.misaria.impl.util.script;

import com.misaria.impl.util.script.exception.MisaRiaScriptUtilException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Util class used for script handling using
 * Rhino JavaScript engine
 */
public class MisaRiaScriptUtil {

    /**
     * constructs fully disabled instance of MisaRiaScriptUtil for protection against
     * instantiating
     */
    private MisaRiaScriptUtil() {

    }

    /**
     * handles isAvailable operation with given:
     * script source code, max response time from last check, jrmc server active threads,
     * jrmc server max threads, queue server active threads, queue server max threads,
     * servlet server active threads, servlet server max threads,
     * JVM max memory in bytes, JVM total memory in bytes, JVM free memory in bytes,
     * JVM process CPU load in percentage and user available flag.
     * Executes script and returns isAvailable operation result.
     *
     * @param script                          JS script to evaluate as string
     * @param checkResponseTimeInMillis       time check for responded value
     * @param jrmcActiveThreads               jrmc server active threads parameter
     * @param jrmcMaxThreads                  jrmc server max threads parameter
     * @param queueActiveThreads              queue server active threads parameter
     * @param queueMaxThreads                 queue server max threads parameter
     * @param servletActiveThreads            servlet server active threads parameter
     * @param servletMaxThreads               servlet server max threads parameter
     * @param jvmMaxMemoryInBytes             JVM max memory in bytes parameter
     * @param jvmTotalMemoryInBytes           JVM total memory in bytes parameter
     * @param jvmFreeMemoryInBytes            JVM free memory in bytes parameter
     * @param jvmProcessCpuLoadInPercentage   JVM process CPU load in percentage parameter
     * @param userAvailableFlag               user available flag parameter
     * @return microservice available or not depending on script result after execution
     * @throws MisaRiaScriptUtilException if during evaluation any error occurs
     */
    public static Boolean isAvailableMicroservice(String script, Long checkResponseTimeInMillis, Long jrmcActiveThreads, Long jrmcMaxThreads, Long queueActiveThreads, Long queueMaxThreads, Long servletActiveThreads, Long servletMaxThreads, Long jvmMaxMemoryInBytes, Long jvmTotalMemoryInBytes, Long jvmFreeMemoryInBytes, Double jvmProcessCpuLoadInPercentage, Boolean userAvailableFlag) throws MisaRiaScriptUtilException {
        try {
            // Binds a Rhino context to the current thread; the finally block exits it on every
            // path.
            Context context = Context.enter();
            // Standard objects are created without the Java package objects, and true seals them
            // so the script cannot modify them.
            ScriptableObject scope = context.initSafeStandardObjects(null, true);
            // Runs the script for its top-level definitions; "isAvailable" and 1 are only the
            // source name and first line number shown in script errors.
            context.evaluateString(scope, script, "isAvailable", 1, null);
            // Anything other than a top-level function under this name, including a missing name
            // or a variable, leads to the exception below.
            Object methodAsParameter = scope.get("isAvailable", scope);
            Object rawMethodResult;
            if (methodAsParameter != null && (methodAsParameter instanceof Function)) {
                Function method = (Function) methodAsParameter;
                // Arguments are passed in this fixed order, so the script's function parameters
                // must follow it.
                rawMethodResult = method.call(context, scope, scope, new Object[]{checkResponseTimeInMillis, jrmcActiveThreads, jrmcMaxThreads, queueActiveThreads, queueMaxThreads, servletActiveThreads, servletMaxThreads, jvmMaxMemoryInBytes, jvmTotalMemoryInBytes, jvmFreeMemoryInBytes, jvmProcessCpuLoadInPercentage, userAvailableFlag});
            } else {
                throw new RuntimeException("cannot find defined method 'isAvailable' inside source script");
            }
            // Converts the script's result to a Boolean; a failed conversion is wrapped below like
            // any other error.
            return (Boolean) Context.jsToJava(rawMethodResult, Boolean.class);
        } catch (Throwable e) {
            // Every failure, including a missing function, is wrapped with the full script text in
            // the message.
            throw new MisaRiaScriptUtilException("an unexpected error occurred during executing script:" + script + " caused by:", e);
        } finally {
            Context.exit();
        }
    }

}
