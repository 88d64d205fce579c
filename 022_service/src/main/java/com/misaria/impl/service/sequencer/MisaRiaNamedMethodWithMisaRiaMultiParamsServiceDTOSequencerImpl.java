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
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;
import com.misaria.interfaces.service.support.MisaRiaPermissionResolver;

import java.util.List;

/**
 * implementation of sequencer (doSequence) sequencer
 * for each element of sequence invokes the method named in input parameter (when it exists) or doService,
 * passing MisaRiaServiceDTO as the only argument. Elements implementing MisaRiaService get also before and after invoked.
 */
@MisaRiaServiceAccessMode(mode = MisaRiaServiceAccessModeEnum.PUBLIC)
@Deprecated
public class MisaRiaNamedMethodWithMisaRiaMultiParamsServiceDTOSequencerImpl implements MisaRiaMultiParamsServiceSequencer {

    /**
     * sequence definition
     */
    private List sequence;

    /**
     * Keeps the given list itself. Unlike the doService sequencer, an empty list is rejected when
     * doSequence is called.
     */
    public MisaRiaNamedMethodWithMisaRiaMultiParamsServiceDTOSequencerImpl(List sequence) {
        this.sequence = sequence;
    }

    /**
     * invokes a sequence and returns the MisaRiaServiceDTO passed as the only argument
     * @param args
     * @return  MisaRiaServiceDTO from args
     * @throws Throwable
     */
    public Object doSequence(Object[] args) throws Throwable {
        if (args == null) {
            throw new MisaRiaServiceSequencerException("params array is null");
        }
        // Any empty sequence is rejected before any element runs.
        if (sequence == null || sequence.size() == 0) {
            throw new MisaRiaServiceSequencerException("sequence is null or zero length - you must set reference to sequence list");
        }
        // Exactly one argument is accepted. Anything else, or a first argument that is not a
        // MisaRiaServiceDTO, throws.
        if (args== null || args.length != 1) {
            throw new MisaRiaServiceSequencerException("params array must be not null and one element instance of MisaRiaServiceDTO in this implementation of MisaRiaMultiParamsServiceSequencer");
        }
        /**
         * service
         */
        if (args[0] instanceof MisaRiaServiceDTO) {

            MisaRiaServiceDTO service = (MisaRiaServiceDTO)args[0];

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

            /**
             * size of sequence
             */
            int sequenceSize = sequence.size();
            /**
             * for all objects in sequence
             */
            for (int i = 0; i < sequenceSize; i++) {

                long timeStart = System.currentTimeMillis();

                /**
                 * sequenced service
                 */
                Object object = sequence.get(i);

                /**
                 * if String instance
                 */
                if (object!=null && object instanceof String) {
                    // This is a plain equals against the literal text "X{1}". The placeholder
                    // becomes the main service taken from the application container.
                    String beanName = (String)object;
                    if (!beanName.equals("X{1}")) {
                        throw new MisaRiaServiceSequencerException("if sequenced service is String instance must equals X{1} regex");
                    }
                    /**
                     * get instance from container (application)
                     */
                    object = applicationContainer.getObject(inputParameter.getApplicationName(),mainServiceName);
                    executingBeanName = mainServiceName;
                } else {
                    // A non-String element is named by its class name. This name is compared with
                    // mainServiceName below.
                    executingBeanName = object.getClass().getName();
                }

                /**
                 * set currently executing service to context
                 */
                context.setCurrentlyServiceName(executingBeanName);
                // The finally block logs STOP even when the element throws. The exception still
                // ends the whole sequence.
                try {
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) ) {
                        misaRiaLogger.log(2, LogMode.DEBUG , "START service:"+object+" in sequence");
                    }

                    // The permission is checked before before() or any named method, so a denied
                    // element runs nothing.
                    if (object instanceof MisaRiaPermissionResolver) {
                        String expectedServicePermission = ((MisaRiaPermissionResolver)object).getPermissionName();
                        if (!MisaRiaUtil.isPermission(expectedServicePermission , inputParameter.getPrivilegeNames())) {
                            throw new MisaRiaPermissionException("com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException.error.001","expected permission:"+expectedServicePermission+" to execute service:"+context.getCurrentlyServiceName()+" not found in input parameter permission array");
                        }
                    }

                    if (object instanceof MisaRiaService) {
                        /**
                         *  set currently executing method to context
                         */
                        context.setCurrentlyMethodName("before");
                        /**
                        * invoke before method
                        */
                        ((MisaRiaService)object).before(service);

                        // An element counts as the main service when its name equals the input
                        // service name. That includes a non-String element whose class name
                        // matches.
                        if (executingBeanName.equals(mainServiceName)) {
                            /**
                             * if is main service - "X{1}"
                             */
                            if (methodName!=null && !methodName.equals("") && !methodName.equals("doService")) {

                                /**
                                 * if methodName from inputParameter has the same signature - invoke
                                 */
                                if (MisaRiaUtil.isMethodExists(object,methodName,new Class[]{service.getClass()})) {
                                    /**
                                     *  set currently executing method to context
                                     */
                                    context.setCurrentlyMethodName(methodName);

                                    // The method lookup uses the DTO's runtime class as the
                                    // parameter type. If the main service has no such method, it
                                    // throws instead of falling back.
                                    MisaRiaUtil.invokeMethod(object,methodName,new Object[]{service});

                                } else {
                                    throw new MisaRiaServiceSequencerException("method:"+methodName+" with MisaRiaServiceDTo as parameter does not exists in main sequence service:"+object);
                                }

                            } else {

                                /**
                                 * invoke doService() from MisaRiaService interface
                                 */

                                /**
                                 *  set currently executing method to context
                                 */
                                context.setCurrentlyMethodName("doService");

                                /**
                                 *  invoke doService
                                 */
                                ((MisaRiaService)object).doService(service);
                            }

                        } else {

                            /**
                             * if methodName from inputParameter has the same signature - invoke
                             */
                            if (methodName!=null && !methodName.equals("") && !methodName.equals("doService")) {

                                /**
                                 * if methodName from inputParameter has the same signature - invoke
                                 */
                                if (MisaRiaUtil.isMethodExists(object,methodName,new Class[]{service.getClass()})) {
                                    /**
                                     *  set currently executing method to context
                                     */
                                    context.setCurrentlyMethodName(methodName);

                                    // If a non-main element has no matching method, it falls back
                                    // to doService below instead of failing.
                                    MisaRiaUtil.invokeMethod(object,methodName,new Object[]{service});
                                } else {
                                    /**
                                     * if method not exists - invoke doService instead
                                     */
                                    /**
                                     * invoke doService() from MisaRiaService interface
                                     */

                                    /**
                                     *  set currently executing method to context
                                     */
                                    context.setCurrentlyMethodName("doService");

                                    /**
                                     *  invoke doService
                                     */
                                    ((MisaRiaService)object).doService(service);
                                }
                            } else {
                                /**
                                 * invoke doService() from MisaRiaService interface
                                 */

                                /**
                                 *  set currently executing method to context
                                 */
                                context.setCurrentlyMethodName("doService");

                                /**
                                 *  invoke doService
                                 */
                                ((MisaRiaService)object).doService(service);
                            }
                        }

                        /**
                         *  set currently executing method to context
                         */
                        context.setCurrentlyMethodName("after");

                        /**
                         * invoke after method
                         */
                        ((MisaRiaService)object).after(service);

                    } else {
                        /**
                         * if arbitrary object
                         */
                        if (executingBeanName.equals(mainServiceName)) {

                            // An object that is not a MisaRiaService gets no before or after. As
                            // the main service, it needs a non-empty method name.
                            if (methodName == null || methodName.equals("") ) {
                                throw new MisaRiaServiceSequencerException("if service is main service in sequence (described by X{1} symbol, method name must be not null or empty )");
                            }

                            /**
                             * if methodName from inputParameter has the same signature - invoke
                             */
                            if (MisaRiaUtil.isMethodExists(object,methodName,new Class[]{service.getClass()})) {

                                /**
                                 *  set currently executing method to context
                                 */
                                context.setCurrentlyMethodName(methodName);

                                /**
                                 * invoke main service with method described in inputParameter
                                 */
                                MisaRiaUtil.invokeMethod(object,methodName,new Object[]{service});

                            } else {
                                // A main service that is not a MisaRiaService has no doService to
                                // fall back on, so a missing method throws.
                                throw new MisaRiaServiceSequencerException("method:"+methodName+" with MisaRiaServiceDTo as parameter does not exists in main sequence service:"+object);
                            }

                        } else {
                            /**
                             * if not main "X{1}" service
                             */
                            if (MisaRiaUtil.isMethodExists(object,methodName,new Class[]{service.getClass()})) {
                                /**
                                 *  set currently executing method to context
                                 */
                                context.setCurrentlyMethodName(methodName);
                                /**
                                 * invoke method inside this object with methodName from inputParameter
                                 */
                                MisaRiaUtil.invokeMethod(object,methodName,new Object[]{service});
                            }
                        }
                    }

                } finally {

                    // Example: a start of 1000 and a stop of 1250 logs 250 ms, covering every call
                    // made on this element.
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        long timeStop = System.currentTimeMillis();
                        long timeDiff = timeStop - timeStart;
                        misaRiaLogger.log(22, LogMode.DEBUG ,
                                "STOP service:"+object+" in sequence (time service in milliseconds):"+timeDiff);
                    }

                }
            }
            // Returns the same DTO instance that was passed in, with any changes the elements made
            // to it.
            return service;

        } else {
            throw new MisaRiaServiceSequencerException("first and only argument of params arrays must be MisaRiaServiceDTO");
        }
    }
}
