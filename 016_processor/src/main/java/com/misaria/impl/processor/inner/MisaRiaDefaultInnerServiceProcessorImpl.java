/*
 * Runs a named service from the application container on behalf of another service, choosing how
 * to call it from the interfaces the object implements. The two invoke overloads need the current
 * MisaRiaServiceContext and its input parameter. They look the service up under that application's
 * name, check permission for MisaRiaPermissionResolver services and record the current service and
 * method in the context. The two invokeWithoutContext overloads look up with a null application
 * name and skip both the permission check and the context updates. The MisaRiaServiceDTO forms
 * drive sequencers or the before, body, after cycle of a MisaRiaService and return nothing, while
 * the varargs forms return the called method's result. Every failure inside the lookup-and-call
 * block is logged, handed to the registered misaRiaServiceExceptionHandler and rethrown, and in
 * DEBUG mode each call logs its start and its elapsed time.
 */
package com.misaria.impl.processor.inner;

import com.misaria.impl.processor.util.MisaRiaServiceProcessorUtil;
import com.misaria.impl.service.sequencer.exception.MisaRiaServiceSequencerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.exception.MisaRiaInnerServiceProcessorException;
import com.misaria.interfaces.processor.exception.MisaRiaServiceProcessorException;
import com.misaria.interfaces.processor.inner.MisaRiaInnerServiceProcessor;
import com.misaria.interfaces.service.MisaRiaService;
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;
import com.misaria.interfaces.service.sequencer.MisaRiaServiceSequencer;
import com.misaria.interfaces.service.support.MisaRiaPermissionResolver;

public class MisaRiaDefaultInnerServiceProcessorImpl implements MisaRiaInnerServiceProcessor {

	/**
	 * Taken from the system container once, when the processor is constructed; the log mode is
	 * read again at every check rather than cached here.
	 */
	private MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
	
	@Override
	public void invoke(String serviceName, String methodName, MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {

		// Captured before the context checks, but only the finally block uses it: a start of 1000
		// and a stop of 1250 log 250 milliseconds.
		long timeStart = System.currentTimeMillis();
		Object service = null;

		// Both checks sit outside the try, so a missing context or input parameter throws straight
		// to the caller with no error log, no exception-handler call and no STOP timing log.
		MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
		if(misaRiaServiceContext == null) {
			throw new MisaRiaInnerServiceProcessorException("MisaRiaServiceContext object is null, "
					+ "reason may be that the service is invoked without passing through one of the main entry point "
					+ "(for example on timer which call another service by application factory)");
		}
		
		MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();
		if(misaRiaInputParameter == null) {
			throw new MisaRiaInnerServiceProcessorException("MisaRiaInputParameter object is null, "
					+ "reason may be that the service is invoked without passing through one of the main entry point "
					+ "(for example on timer which call another service by application factory)");
		}
		
		// Any failure below is logged, passed to the application's misaRiaServiceExceptionHandler
		// and then rethrown unchanged.
		try {
			//get application container from system container
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			//get service by name
			service = misaRiaApplicationContainer.getObject(misaRiaServiceContext.getMisaRiaInputParameter().getApplicationName(), serviceName);
			
			//check if service exists with given service name
			if(service == null) {
				// A missing service is thrown inside the try, so unlike the context checks it is
				// logged and passed to the exception handler.
				throw new MisaRiaInnerServiceProcessorException("service by key:" + serviceName + " not found");
			}

			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {		
				misaRiaLogger.log(2, LogMode.DEBUG, "START inner service:" + serviceName);
			}
			// Recorded after the lookup succeeds and before the permission check, so a permission
			// failure already finds this service named in the context.
			misaRiaServiceContext.setCurrentlyServiceName(serviceName);

			//check permission
			if(service instanceof MisaRiaPermissionResolver) {
				// Permission is enforced only for services implementing MisaRiaPermissionResolver.
				// The resolver's name is checked by MisaRiaServiceProcessorUtil.isPermission
				// against the privilege names in the caller's input parameter, and a refusal
				// throws before any service method runs.
				String permissionName = ((MisaRiaPermissionResolver)service).getPermissionName();
				if(!MisaRiaServiceProcessorUtil.isPermission(permissionName, misaRiaInputParameter.getPrivilegeNames())) {
					throw new MisaRiaPermissionException("com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException.error.001",
							"expected permission:" + permissionName + " to execute service:" + serviceName + " not found in input parameter permission array");
				}
			}
			
			// MisaRiaServiceSequencer is tested first, so an object implementing both sequencer
			// interfaces runs through the single-DTO doSequence.
			if(service instanceof MisaRiaServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(23, LogMode.DEBUG, "service class is MisaRiaServiceSequencer instance - it takes control to invoke microservice class");
				}
				((MisaRiaServiceSequencer)service).doSequence(misaRiaServiceDTO);
			} else if(service instanceof MisaRiaMultiParamsServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(24, LogMode.DEBUG, "service class is MisaRiaMultiParamsServiceSequencer instance - it takes control to invoke service");
				}
				// The single DTO is wrapped in a one-element Object array, so the sequencer
				// receives an array whose only element is the DTO.
				misaRiaServiceContext.setCurrentlyMethodName("doSequence");
				((MisaRiaMultiParamsServiceSequencer)service).doSequence(new Object[] {misaRiaServiceDTO});			
			} else if(service instanceof MisaRiaService) {
				// Each phase name is written to the context before that phase runs, so if before,
				// the body or after throws, the context still names the phase that was running.
				misaRiaServiceContext.setCurrentlyMethodName("before");
				((MisaRiaService)service).before(misaRiaServiceDTO);
				// A null, empty or "doService" name routes to doService; any other name, such as
				// "validate", runs before, then validate(dto) reflectively, then after.
				if(methodName != null && !methodName.equals("") && !methodName.equals("doService")) {
					misaRiaServiceContext.setCurrentlyMethodName(methodName);
					// The existence check uses the DTO's runtime class as the parameter type. A
					// missing method throws after before has already run, and after is then
					// skipped.
					if(MisaRiaUtil.isMethodExists(service, methodName, misaRiaServiceDTO.getClass())) {
						MisaRiaUtil.invokeMethod(service, methodName, new Object[]{misaRiaServiceDTO});
					} else {
						throw new MisaRiaServiceProcessorException("service:" + serviceName + " does not have method:" + methodName + " with parameter MisaRiaServiceDTO");
					}
				} else {
					misaRiaServiceContext.setCurrentlyMethodName("doService");
					((MisaRiaService)service).doService(misaRiaServiceDTO);
				}
				// Reached only when before and the body complete normally; any exception from
				// either skips after.
				misaRiaServiceContext.setCurrentlyMethodName("after");
				((MisaRiaService)service).after(misaRiaServiceDTO);
			} else {
				// Objects implementing none of the service interfaces need an explicit method
				// name, with no doService default, and a null or empty name throws
				// MisaRiaServiceSequencerException.
				misaRiaServiceContext.setCurrentlyMethodName(methodName);
				if(methodName != null && !methodName.equals("")) {
					if(MisaRiaUtil.isMethodExists(service, methodName, misaRiaServiceDTO.getClass())) {
						MisaRiaUtil.invokeMethod(service, methodName, new Object[]{misaRiaServiceDTO});
					} else {
						throw new MisaRiaServiceProcessorException("service:" + serviceName + " does not have method:" + methodName + " with parameter MisaRiaServiceDTO");
					}
				} else {
					throw new MisaRiaServiceSequencerException("method name not specify to invoke service: "+serviceName+", set proper method name");
				}
			}
		} catch(Throwable th) {
			
			// Fetched again because the container obtained inside the try is out of scope here.
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			// Logged at ERROR before the handler runs, whatever the current log mode.
			misaRiaLogger.log(25, LogMode.ERROR, "error in MisaRiaDefaultInnerServiceProcessorImpl during call invoke method occurred:", th);
			
			// The object registered as "misaRiaServiceExceptionHandler" for this application must
			// implement MisaRiaServiceExceptionHandler, or this cast fails.
			MisaRiaServiceExceptionHandler serviceExceptionHandler = (MisaRiaServiceExceptionHandler)misaRiaApplicationContainer.getObject(misaRiaServiceContext.getMisaRiaInputParameter().getApplicationName(), "misaRiaServiceExceptionHandler");
			// th is rethrown unchanged once the handler returns; if the handler lookup, the cast
			// or the handler call throws, that exception propagates instead of th.
			serviceExceptionHandler.handleInnerServiceException(th);
			
			throw th;
		} finally {
			// Runs on success and failure alike, but only in DEBUG mode, so STOP is logged even
			// when START was not, for example when the lookup found nothing.
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				long timeStop = System.currentTimeMillis();
				long timeDiff = (timeStop - timeStart);
				misaRiaLogger.log(26, LogMode.DEBUG, "STOP inner service:" + serviceName + " with service time (milliseconds):" + timeDiff);
			}
		}	
	}
	
	/**
	 * Same dispatch as the DTO invoke but without a service context: both the service lookup and
	 * the handler lookup pass a null application name, there is no permission check and no service
	 * or method name is recorded.
	 */
	@Override
	public void invokeWithoutContext(String serviceName, String methodName, MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
		long timeStart = System.currentTimeMillis();
		Object service = null;
		
		try {
			//get application container from system container
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			//get service by name
			service = misaRiaApplicationContainer.getObject(null, serviceName);
			
			//check if service exists with given service name
			if(service == null) {
				throw new MisaRiaInnerServiceProcessorException("service by key:" + serviceName + " not found");
			}

			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {		
				misaRiaLogger.log(3, LogMode.DEBUG, "START inner service:" + serviceName);
			}
			
			// Sequencer and MisaRiaService handling matches invoke: the single-DTO sequencer
			// interface wins when both are implemented, and a null, empty or "doService" name
			// falls back to before, doService, after.
			if(service instanceof MisaRiaServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(33, LogMode.DEBUG, "service class is MisaRiaServiceSequencer instance - it takes control to invoke microservice class");
				}
				((MisaRiaServiceSequencer)service).doSequence(misaRiaServiceDTO);
			} else if(service instanceof MisaRiaMultiParamsServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(34, LogMode.DEBUG, "service class is MisaRiaMultiParamsServiceSequencer instance - it takes control to invoke service");
				}
				((MisaRiaMultiParamsServiceSequencer)service).doSequence(new Object[] {misaRiaServiceDTO});			
			} else if(service instanceof MisaRiaService) {
				((MisaRiaService)service).before(misaRiaServiceDTO);
				if(methodName != null && !methodName.equals("") && !methodName.equals("doService")) {
					if(MisaRiaUtil.isMethodExists(service, methodName, misaRiaServiceDTO.getClass())) {
						MisaRiaUtil.invokeMethod(service, methodName, new Object[]{misaRiaServiceDTO});
					} else {
						throw new MisaRiaServiceProcessorException("service:" + serviceName + " does not have method:" + methodName + " with parameter MisaRiaServiceDTO");
					}
				} else {
					((MisaRiaService)service).doService(misaRiaServiceDTO);
				}
				((MisaRiaService)service).after(misaRiaServiceDTO);
			} else {
				if(methodName != null && !methodName.equals("")) {
					if(MisaRiaUtil.isMethodExists(service, methodName, misaRiaServiceDTO.getClass())) {
						MisaRiaUtil.invokeMethod(service, methodName, new Object[]{misaRiaServiceDTO});
					} else {
						throw new MisaRiaServiceProcessorException("service:" + serviceName + " does not have method:" + methodName + " with parameter MisaRiaServiceDTO");
					}
				} else {
					throw new MisaRiaServiceSequencerException("method name not specify to invoke service: "+serviceName+", set proper method name");
				}
			}
		} catch(Throwable th) {
			
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			misaRiaLogger.log(35, LogMode.ERROR, "error in MisaRiaDefaultInnerServiceProcessorImpl during call invoke method occurred:", th);
			
			// Looked up with a null application name, matching the service lookup in the try.
			MisaRiaServiceExceptionHandler serviceExceptionHandler = (MisaRiaServiceExceptionHandler)misaRiaApplicationContainer.getObject(null, "misaRiaServiceExceptionHandler");
			serviceExceptionHandler.handleInnerServiceException(th);
			
			throw th;
		} finally {
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				long timeStop = System.currentTimeMillis();
				long timeDiff = (timeStop - timeStart);
				misaRiaLogger.log(36, LogMode.DEBUG, "STOP inner service:" + serviceName + " with service time (milliseconds):" + timeDiff);
			}
		}
	}

	/**
	 * Varargs form: only MisaRiaMultiParamsServiceSequencer gets special handling. Every other
	 * service, including a MisaRiaService, has the named method called reflectively with args, with
	 * no before or after.
	 */
	@Override
	public <T> T invoke(String serviceName, String methodName, Object... args)
			throws Throwable {

		long timeStart = System.currentTimeMillis();
		Object service = null;

		Object resultObject = null;
		
		// As in the DTO form, these checks are outside the try and bypass error logging, the
		// exception handler and the timing log.
		MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
		if(misaRiaServiceContext == null) {
			throw new MisaRiaInnerServiceProcessorException("MisaRiaServiceContext object is null, "
					+ "reason may be that the service is invoked without passing through one of the main entry point "
					+ "(for example on timer which call another service by application factory)");
		}

		MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();
		if(misaRiaInputParameter == null) {
			throw new MisaRiaInnerServiceProcessorException("MisaRiaInputParameter object is null, "
					+ "reason may be that the service is invoked without passing through one of the main entry point "
					+ "(for example on timer which call another service by application factory)");
		}
		
		try {
			//get application container from system container
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			//get service by name
			service = misaRiaApplicationContainer.getObject(misaRiaServiceContext.getMisaRiaInputParameter().getApplicationName(), serviceName);

			//check if service exists with given service name
			if(service == null) {
				throw new MisaRiaInnerServiceProcessorException("service by key:" + serviceName + " not found");
			}

			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {		
				misaRiaLogger.log(4, LogMode.DEBUG, "START inner service:" + serviceName);
			}
			// The requested method name is recorded first; a MisaRiaMultiParamsServiceSequencer
			// overwrites it with "doSequence" below.
			misaRiaServiceContext.setCurrentlyMethodName(methodName);
			misaRiaServiceContext.setCurrentlyServiceName(serviceName);
			MisaRiaUtil.setMisaRiaServiceContext(misaRiaServiceContext);

			//check permission
			if(service instanceof MisaRiaPermissionResolver) {
				String permissionName = ((MisaRiaPermissionResolver)service).getPermissionName();
				if(!MisaRiaServiceProcessorUtil.isPermission(permissionName, misaRiaInputParameter.getPrivilegeNames())) {
					throw new MisaRiaPermissionException("com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException.error.001",
							"expected permission:" + permissionName + " to execute service:" + serviceName + " not found in input parameter permission array");
				}
			}
			
			// Unlike the DTO form, args goes to doSequence as it is, not wrapped, and its return
			// value becomes the result; there is no MisaRiaServiceSequencer branch here.
			if(service instanceof MisaRiaMultiParamsServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(43, LogMode.DEBUG, "service class is MisaRiaMultiParamsServiceSequencer instance - it takes control to invoke service class");
				}
				misaRiaServiceContext.setCurrentlyMethodName("doSequence");
				// The cast to T is unchecked, so a result of the wrong type fails with
				// ClassCastException at the caller's assignment, after this method has returned,
				// and never reaches the exception handler below.
				return (T) ((MisaRiaMultiParamsServiceSequencer)service).doSequence(args);
			} else {
				if(methodName != null && !methodName.equals("")) {
					// No isMethodExists check is made here; matching the name and argument types
					// is left to MisaRiaUtil.invokeMethod, and whatever it throws goes through the
					// catch block.
					resultObject = MisaRiaUtil.invokeMethod(service, methodName, args); 
					return (T)resultObject;
				} else {
					// A null or empty method name here throws
					// MisaRiaInnerServiceProcessorException, not the
					// MisaRiaServiceSequencerException of the DTO forms.
					throw new MisaRiaInnerServiceProcessorException("method name not specify to invoke service: "+serviceName+", set proper method name");
				}
			}
		} catch(Throwable th) {

			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			misaRiaLogger.log(44, LogMode.ERROR, "error in MisaRiaDefaultInnerServiceProcessorImpl during call invoke method occurred:", th);
			
			MisaRiaServiceExceptionHandler serviceExceptionHandler = (MisaRiaServiceExceptionHandler)misaRiaApplicationContainer.getObject(misaRiaServiceContext.getMisaRiaInputParameter().getApplicationName(), "misaRiaServiceExceptionHandler");
			serviceExceptionHandler.handleInnerServiceException(th);
			
			throw th;
		} finally {
			// The finally block also runs on the return paths above, so the STOP time is logged
			// after the result has been computed.
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				long timeStop = System.currentTimeMillis();
				long timeDiff = (timeStop - timeStart);
				misaRiaLogger.log(45, LogMode.DEBUG, "STOP inner service:" + serviceName + " with service time (milliseconds):" + timeDiff);
			}
		}		
	}

	/**
	 * Varargs dispatch without a service context: a null application name for both lookups, no
	 * permission check and no context updates, and in DEBUG mode the result is logged as well.
	 */
	@Override
	public <T> T invokeWithoutContext(String serviceName, String methodName, Object... args) throws Throwable {
		long timeStart = System.currentTimeMillis();
		Object service = null;
		
		Object resultObject = null;
		
		try {
			//get application container from system container
			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			//get service by name
			service = misaRiaApplicationContainer.getObject(null, serviceName);

			//check if service exists with given service name
			if(service == null) {
				throw new MisaRiaInnerServiceProcessorException("service by key:" + serviceName + " not found");
			}

			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {		
				misaRiaLogger.log(5, LogMode.DEBUG, "START inner service:" + serviceName);
			}
			
			if(service instanceof MisaRiaMultiParamsServiceSequencer) {
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					misaRiaLogger.log(53, LogMode.DEBUG, "service class is MisaRiaMultiParamsServiceSequencer instance - it takes control to invoke service class");
				}
				// The sequencer's result is returned directly, without being stored in
				// resultObject.
				return (T) ((MisaRiaMultiParamsServiceSequencer)service).doSequence(args);
			} else {
				if(methodName != null && !methodName.equals("")) {
					resultObject = MisaRiaUtil.invokeMethod(service, methodName, args); 
					return (T)resultObject;
				} else {
					throw new MisaRiaInnerServiceProcessorException("method name not specify to invoke service: "+serviceName+", set proper method name");
				}
			}
		} catch(Throwable th) {

			MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
			
			misaRiaLogger.log(54, LogMode.ERROR, "error in MisaRiaDefaultInnerServiceProcessorImpl during call invoke method occurred:", th);
			
			MisaRiaServiceExceptionHandler serviceExceptionHandler = (MisaRiaServiceExceptionHandler)misaRiaApplicationContainer.getObject(null, "misaRiaServiceExceptionHandler");
			serviceExceptionHandler.handleInnerServiceException(th);
			
			throw th;
		} finally {
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
				long timeStop = System.currentTimeMillis();
				long timeDiff = (timeStop - timeStart);
				misaRiaLogger.log(55, LogMode.DEBUG, "STOP inner service:" + serviceName + " with service time (milliseconds):" + timeDiff);
				// resultObject is set only on the reflective path, so this logs null after a
				// sequencer call or a failure.
				misaRiaLogger.log(56, LogMode.DEBUG, "output object:" + resultObject);
			}
		}			
	}

}
