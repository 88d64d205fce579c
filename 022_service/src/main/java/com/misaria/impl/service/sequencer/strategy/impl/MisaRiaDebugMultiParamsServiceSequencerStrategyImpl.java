/*
 * Runs each entry of the sequence list in order, feeding each step's output array in as the next
 * step's input. When the logger is in DEBUG mode, it logs a START line and a STOP line with
 * elapsed milliseconds around every step. The service name and method name come from the current
 * service context's input parameter, and they are written back into the context before each step
 * runs. A String entry must be exactly X{1} and is resolved to the main service bean.
 * MisaRiaParamArraySequence entries transform the whole array, and any other object has the named
 * method called through MisaRiaUtil.invokeMethod.
 */
package com.misaria.impl.service.sequencer.strategy.impl;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.service.sequencer.exception.MisaRiaMultiParamsServiceSequencerException;
import com.misaria.impl.service.sequencer.strategy.MisaRiaMultiParamsServiceSequencerStrategy;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

import java.util.List;

public class MisaRiaDebugMultiParamsServiceSequencerStrategyImpl implements MisaRiaMultiParamsServiceSequencerStrategy {

    private List sequence;
    /**
     * The logger and the application container are fetched from the system container once, when
     * the strategy is created, not on every call.
     */
    private MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    private MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();

    public MisaRiaDebugMultiParamsServiceSequencerStrategyImpl(List sequence) {
        this.sequence = sequence;
        // Rejecting a null or empty list here means doSequence always runs at least one step.
        if (sequence == null || sequence.size() == 0) {
            throw new IllegalArgumentException("sequence is null or zero length - you must set reference to sequence list");
        }
    }

    @Override
    public Object doSequence(Object[] paramsArray) throws Throwable {
        MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
        MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();
        String methodName = misaRiaInputParameter.getMethodName();
        String mainServiceName = misaRiaInputParameter.getServiceName();
        String executingBeanName = "";
        int sequenceSize = sequence.size();
        Object resultObject = null;
        // The caller's array is handed to the first step as it is.
        Object[] inputArgs = paramsArray;
        Object[] outputArgs = null;
        for (int i = 0; i < sequenceSize; i++) {
            // Taken before the try so that the finally block can time the step even when the step
            // throws.
            long timeStart = System.currentTimeMillis();
            Object service = sequence.get(i);
            try{
            if (service != null && (service instanceof String)) {
                // This is an exact string match, not a regex test: only the literal X{1} stands
                // for the bean named by the input parameter's service name, and any other string
                // aborts the whole sequence.
                if (service.equals("X{1}")) {
                    service = misaRiaApplicationContainer.getObject(mainServiceName);
                    executingBeanName = mainServiceName;
                } else {
                    throw new MisaRiaMultiParamsServiceSequencerException("if sequenced service is String instance must equals X{1} regex");
                }
            } else {
                // A null entry is not a String, so it lands here and getClass throws
                // NullPointerException.
                executingBeanName = service.getClass().getName();
            }

            // Recorded before the step runs, so code called by the step can see which bean is
            // executing.
            misaRiaServiceContext.setCurrentlyServiceName(executingBeanName);
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(version, LogMode.DEBUG, "START service:" + service + " in sequence");
            }
            // Sequence steps take and return the whole array and need no method name, so a list
            // made only of such steps works even when the input parameter names no method.
            if (service instanceof MisaRiaParamArraySequence) {
                outputArgs = ((MisaRiaParamArraySequence) service).sequence(inputArgs);
            } else {

                misaRiaServiceContext.setCurrentlyMethodName(methodName);
                // The check comes after setCurrentlyMethodName, so the context already holds the
                // null or empty name when this exception is thrown.
                if (methodName == null || methodName.equals("")) {
                    throw new MisaRiaMultiParamsServiceSequencerException("method name not specify to invoke service: " + executingBeanName + ", set proper method name");
                }
                Object result = MisaRiaUtil.invokeMethod(service, methodName, inputArgs);
                // A plain service's single return value is wrapped in a one-element array, so the
                // next step and the final unwrapping treat every step alike.
                outputArgs = new Object[]{result};
            }
            // This chains the steps. For example, with the list [s, "X{1}"], where s is a sequence
            // step, and the input {a, b}, the array that s returns becomes the arguments of the
            // main service's method, and that method's result r ends up as {r}.
            inputArgs = outputArgs;
        } finally{
                // Runs in finally, so in DEBUG mode the STOP line and elapsed time are logged even
                // when the step throws; the exception still propagates and later steps are
                // skipped.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    long timeStop = System.currentTimeMillis();
                    long timeDiff = timeStop - timeStart;
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(version2, LogMode.DEBUG, "STOP service:" + service + " in sequence (time service in milliseconds):" + timeDiff);
                }
            }
        }
          }

          // A single output is unwrapped, so the example above returns r itself. A two-element
          // output {x, y} is returned as the array, and a null array from the last step yields
          // null.
          if (outputArgs != null) {
            if (outputArgs.length == 1) {
                resultObject = outputArgs[0];
            } else {
                resultObject = outputArgs;
            }
        }
        return resultObject;

    }
    /**
     * Passed as the first logger argument of the START and STOP lines respectively.
     */
    private static final int version = 1;
    private static final int version2 = 12;
}
