package com.misaria.impl.service.sequencer;

import com.misaria.impl.service.sequencer.exception.MisaRiaServiceSequencerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.service.MisaRiaService;
import com.misaria.interfaces.service.access.annotation.MisaRiaServiceAccessMode;
import com.misaria.interfaces.service.access.enums.MisaRiaServiceAccessModeEnum;
import com.misaria.interfaces.service.sequencer.MisaRiaServiceSequencer;
import com.misaria.interfaces.service.support.MisaRiaPermissionResolver;

import java.util.List;

/**
 * implementation of sequencer (doService) sequencer
 * method doSequence is executing with MisaRiaService's methods. Sequence consists of objects compatible
 * with MisaRiaService interface. All methods in this sequencer invocation is a MisaRiaService interface methods in each element -
 * using interface type casting
 */
@MisaRiaServiceAccessMode(mode = MisaRiaServiceAccessModeEnum.PUBLIC)
@Deprecated
public class MisaRiaDoServiceSequencerImpl implements MisaRiaServiceSequencer {

    /**
     * sequence definition
     */
    private List sequence;

    /**
     * Keeps the given list itself, so later changes to that list affect the next doSequence call.
     */
    public MisaRiaDoServiceSequencerImpl(List sequence) {
        this.sequence = sequence;
    }

    /**
     * does a sequence
     * @param service DTO passed to each service in sequence
     * @throws Throwable
     */
    public void doSequence(MisaRiaServiceDTO service) throws Throwable {

        MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

        MisaRiaServiceContext context = MisaRiaUtil.getMisaRiaServiceContext();

        MisaRiaApplicationContainer applicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();

        MisaRiaInputParameter inputParameter =  context.getMisaRiaInputParameter();

        /**
         * service name - from input parameter
         */
        String mainServiceName = inputParameter.getServiceName();

        String methodName = inputParameter.getMethodName();

        String executingBeanName = "";

        // Checked before any element runs, so a wrong method name stops the call with nothing
        // executed.
        if (methodName!=null && !methodName.equals("") && !methodName.equals("doService")) {
            throw new MisaRiaServiceSequencerException("method name in sequence must be doService, empty or null");
        }

        /**
         * size of sequence
         */
        int sequenceSize = sequence.size();
        /**
         * for all objects in sequence
         */
        for (int i = 0; i < sequenceSize; i++) {

            // Example: a start of 1000 and a stop of 1250 logs 250 ms. That time covers the
            // permission check and before, doService and after.
            long timeStart = System.currentTimeMillis();

            /**
             * sequenced service
             */
            Object object = sequence.get(i);

            /**
             * if String instance
             */
            if (object!=null && object instanceof String) {
                String beanName = (String)object;
                // This is a plain equals against the literal text "X{1}". It is not matched as a
                // pattern.
                if (!beanName.equals("X{1}")) {
                    throw new MisaRiaServiceSequencerException("if sequenced service is String instance must equals X{1} regex");
                }
                /**
                 * get instance from container (application)
                 */
                object = applicationContainer.getObject(inputParameter.getApplicationName(),mainServiceName);
                executingBeanName = mainServiceName;
            } else {
                executingBeanName = object.getClass().getName();
            }
            /**
             *
            *  set currently executing service to context
            */
            context.setCurrentlyServiceName(executingBeanName);
            // The finally block logs STOP even when the element throws. The exception still goes
            // up, and the remaining elements do not run.
            try {
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(2, LogMode.DEBUG , "START service:"+object+" in sequence");
                }

                // The permission is checked before before(), so a denied service runs none of its
                // methods. The error message reads the service name set just above.
                if (object instanceof MisaRiaPermissionResolver) {
                    String expectedServicePermission = ((MisaRiaPermissionResolver)object).getPermissionName();
                    if (!MisaRiaUtil.isPermission(expectedServicePermission , inputParameter.getPrivilegeNames())) {
                        throw new MisaRiaPermissionException("com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException.error.001","expected permission:"+expectedServicePermission+" to execute service:"+context.getCurrentlyServiceName()+" not found in input parameter permission array");
                    }
                }

                // The MisaRiaService check comes after the permission check, so a resolver that is
                // not a service can still fail on permission first.
                if (object instanceof MisaRiaService) {

                    /**
                     *  set currently executing method to context
                     */
                    context.setCurrentlyMethodName("before");

                    ((MisaRiaService)object).before(service);

                    /**
                     *  set currently executing method to context
                     */
                    context.setCurrentlyMethodName("doService");

                    ((MisaRiaService)object).doService(service);


                    /**
                     *  set currently executing method to context
                     */
                    context.setCurrentlyMethodName("after");

                   ((MisaRiaService)object).after(service);

                } else {
                    /**
                     * throw new exception - object must be instance of MisaRiaService
                     */
                    throw new MisaRiaServiceSequencerException("service in sequence must be MisaRiaService instance, this service:"+object+" is not");
                }

            } finally {

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    long timeStop = System.currentTimeMillis();
                    long timeDiff = timeStop - timeStart;
                    misaRiaLogger.log(22, LogMode.DEBUG ,
                            "STOP service:"+object+" in sequence (time service in milliseconds):"+timeDiff);
                }

            }
        }
    }
}
