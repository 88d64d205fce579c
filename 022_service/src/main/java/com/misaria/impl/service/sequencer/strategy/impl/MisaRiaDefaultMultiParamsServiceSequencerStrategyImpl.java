/*
 * Runs each entry of the sequence list in order, without logging or timing, and feeds each step's
 * output array in as the next step's input. The method name and the main service name are read
 * once per call from the current service context's input parameter. Before each step runs, the
 * executing bean name, and for plain services the method name, are written back into that context.
 * A String entry must be exactly X{1}, which stands for the main service bean.
 * MisaRiaParamArraySequence entries transform the whole array, and other objects have the named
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
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

import java.util.List;

public class MisaRiaDefaultMultiParamsServiceSequencerStrategyImpl implements MisaRiaMultiParamsServiceSequencerStrategy {

    private MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
    private List sequence;

    public MisaRiaDefaultMultiParamsServiceSequencerStrategyImpl(List sequence) {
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
        Object[] inputArgs = paramsArray;
        Object[] outputArgs = null;
        for (int i = 0; i < sequenceSize; i++) {
            Object service = sequence.get(i);

            if (service != null && (service instanceof String)) {
                // An exact string match: any other string throws and stops the remaining steps. A
                // null entry is not a String, so it reaches getClass below and throws
                // NullPointerException.
                if (service.equals("X{1}")) {
                    service = misaRiaApplicationContainer.getObject(mainServiceName);
                    executingBeanName = mainServiceName;
                } else {
                    throw new MisaRiaMultiParamsServiceSequencerException("if sequenced service is String instance must equals X{1} regex");
                }
            } else {
                executingBeanName = service.getClass().getName();
            }

            misaRiaServiceContext.setCurrentlyServiceName(executingBeanName);
            // Sequence steps need no method name, so the method-name check below applies only to
            // plain services.
            if (service instanceof MisaRiaParamArraySequence) {
                outputArgs = ((MisaRiaParamArraySequence) service).sequence(inputArgs);
            } else {

                misaRiaServiceContext.setCurrentlyMethodName(methodName);
                if (methodName == null || methodName.equals("")) {
                    throw new MisaRiaMultiParamsServiceSequencerException("method name not specify to invoke service: " + executingBeanName + ", set proper method name");
                }
                Object result = MisaRiaUtil.invokeMethod(service, methodName, inputArgs);
                // The single return value is wrapped so that every step hands on an array. For
                // example, with the list [s, "X{1}"] and the input {a}, the array that s returns
                // becomes the method's arguments, and its result r becomes {r}.
                outputArgs = new Object[]{result};
            }
            inputArgs = outputArgs;
        }
        // A one-element output is unwrapped to r, a longer array is returned as it is, and a null
        // array from the last step yields null.
        if (outputArgs != null) {
            if (outputArgs.length == 1) {
                resultObject = outputArgs[0];
            } else {
                resultObject = outputArgs;
            }
        }
        return resultObject;
    }
}
