/*
 * Runs one service call and reports the result or the failure in a MisaRiaOutputParameter. It
 * resolves the service bean, or a sequence bean when a sequence name is set, from the application
 * container read from MisaRiaSystemContainer at construction. It checks remote access, then calls
 * doSequence on a sequencer or calls the named method by reflection. A per-thread
 * MisaRiaServiceContext, holding a copy of the request metadata without parameters, is set through
 * MisaRiaUtil before the call and removed in the last finally block. A Throwable caught from the
 * call becomes an exception model built by the container's misaRiaServiceExceptionHandler bean,
 * with fallback models when that handler is missing or fails.
 */
package com.misaria.impl.processor.strategy.impl;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.processor.strategy.MisaRiaServiceProcessorInvokeStrategy;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException;
import com.misaria.interfaces.processor.exception.MisaRiaServiceProcessorException;
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;

/**
 * Adds DEBUG-level start, stop and timing log lines around the service call on top of the error
 * handling.
 */
public class MisaRiaDebugServiceProcessorInvokeStrategyImpl implements MisaRiaServiceProcessorInvokeStrategy{

	/**
	 * system logger
	 */
	protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
	/**
	 * MisaRiaApplicationContainer
	 */
	protected MisaRiaApplicationContainer misaRiaApplicationContainer;
	
	/**
	 * default constructor
	 */
	public MisaRiaDebugServiceProcessorInvokeStrategyImpl()
	{
		// The container is read once here, so later replacements in MisaRiaSystemContainer are not
		// seen by this instance.
		misaRiaApplicationContainer=MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
	}

	@Override
	public MisaRiaOutputParameter invoke(MisaRiaInputParameter misaRiaInputParameter) {
		
		// These locals are declared outside the try so that the catch and finally blocks can read
		// whatever state was reached before a failure.
		MisaRiaServiceExceptionHandler misaRiaServiceExceptionHandler=null;
		long timeStart=0;
		MisaRiaOutputParameter misaRiaOutputParameter=null;
		boolean isError=false;
		Object service=null;
		Throwable currentMainThrowable=null;
		boolean isLogServiceClassOnStart=false;
		try{
			
			// The start time is taken first, so the logged duration also covers the handler lookup
			// and bean resolution.
			timeStart=System.currentTimeMillis();
			//create output object
			misaRiaOutputParameter=new MisaRiaOutputParameter();
			
			//get service to handle exception
			try {
				
				// The handler is looked up before the input is validated, so even a null input or
				// a missing service name produces an exception model from the handler.
				misaRiaServiceExceptionHandler=(MisaRiaServiceExceptionHandler)misaRiaApplicationContainer.getObject("misaRiaServiceExceptionHandler");
  		    }
  		    catch (MisaRiaApplicationContainerException e) {
  		    	throw new MisaRiaServiceProcessorException("MisaRiaServiceExceptionHandler can not be found, caused by:", e);
  		    } 
			// This throw happens inside the try, so a null input still returns an output flagged
			// as an error rather than propagating.
			if(misaRiaInputParameter==null){
				throw new MisaRiaServiceProcessorException("MisaRiaInputParameter is null");
			}

			// The parameters are kept only in this array and are passed to the service; the
			// context copy below leaves them out.
			Object[] paramsArray=misaRiaInputParameter.getParamArray();
			
			/**
			 * MisaRiaServiceContext doesn't need to contain params
			 */
			MisaRiaInputParameter localMisaRiaInputParameter=new MisaRiaInputParameter();
			// Only the request metadata is copied, field by field, into a fresh input parameter
			// for the context; the values themselves are the same objects.
			localMisaRiaInputParameter.setServerName(misaRiaInputParameter.getServerName());
			localMisaRiaInputParameter.setApplicationName(misaRiaInputParameter.getApplicationName());
			localMisaRiaInputParameter.setClientApplicationName(misaRiaInputParameter.getClientApplicationName());
			localMisaRiaInputParameter.setIp(misaRiaInputParameter.getIp());
			localMisaRiaInputParameter.setLocale(misaRiaInputParameter.getLocale());
			localMisaRiaInputParameter.setContextObject(misaRiaInputParameter.getContextObject());
			localMisaRiaInputParameter.setPrivilegeNames(misaRiaInputParameter.getPrivilegeNames());
			localMisaRiaInputParameter.setTransactionObject(misaRiaInputParameter.getTransactionObject());
			localMisaRiaInputParameter.setUser(misaRiaInputParameter.getUser());
			localMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
			localMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());
			
			MisaRiaServiceContext misaRiaServiceContext=new MisaRiaServiceContext();
			misaRiaServiceContext.setMisaRiaInputParameter(localMisaRiaInputParameter);
			// From here on, the context is bound to the current thread; the finally block at the
			// end removes it through MisaRiaUtil.
			MisaRiaUtil.setMisaRiaServiceContext(misaRiaServiceContext);
			
			String beanName=null;
			String methodName=null;
			// Both null and "" are rejected; the warning is logged here, and the catch block logs
			// the same failure again at ERROR level.
			if(misaRiaInputParameter.getServiceName()==null||misaRiaInputParameter.getServiceName().equals("")){
				misaRiaLogger.log(1, LogMode.WARN, "service name is null or empty");
				throw new MisaRiaServiceProcessorException("service name is null or empty");
			}
			else{
				beanName=misaRiaInputParameter.getServiceName();
				// methodName may still be null or empty here; it is checked only on the
				// non-sequencer path below.
				methodName=misaRiaInputParameter.getMethodName();
				//update MisaRiaServiceContext object about service name and method name
				misaRiaServiceContext.setCurrentlyServiceName(beanName);
				misaRiaServiceContext.setCurrentlyMethodName(methodName);
			}
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
				misaRiaLogger.log(12, LogMode.DEBUG, "service:"+beanName+" START");
				// The flag pairs this START line with the STOP line in the finally block; it stays
				// false for inputs rejected earlier, so no duration is logged for them.
				isLogServiceClassOnStart=true;
			}
			//a set sequence name redirects the call to that sequence bean
			if(misaRiaInputParameter.getSequenceName()!=null&&!misaRiaInputParameter.getSequenceName().equals("")){
				// A sequence bean replaces the service bean, but beanName keeps the service name,
				// which is still used for the remote access check and in error messages.
				service=misaRiaApplicationContainer.getObject(misaRiaInputParameter.getSequenceName());
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
					misaRiaLogger.log(13, LogMode.DEBUG, "sequence name in MisaRiaInputParameter is set - service is redirect to sequence:"+misaRiaInputParameter.getSequenceName());
				}
			}	
			else
				service=misaRiaApplicationContainer.getObject(beanName);
						
			// A null lookup result is reported as a not-enabled service with the message key
			// below, and is not treated as a processor error.
			if(service==null){
				misaRiaLogger.log(14, LogMode.ERROR, "service object by key:"+beanName+" not found");
			    throw new MisaRiaServiceNotEnabledException("com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException.error.001", 
														 	 "service by key:"+beanName+" not found - information configuration");	  		     
			}
			if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
				misaRiaLogger.log(15, LogMode.DEBUG, "service class:"+service);
			}
			
			
			// This cast throws ClassCastException when the container does not implement
			// MisaRiaBeanConfiguration; the catch below turns that into an error output.
			if(!((MisaRiaBeanConfiguration)misaRiaApplicationContainer).hasBeanRemoteAccess(beanName))
				throw new MisaRiaServiceNotEnabledException("com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException.error.001", 
														   "service by name:"+beanName+" is not enabled remotely");	  		    
			// With a sequence, both names must be remotely accessible; for example, service "a"
			// with sequence "s" needs hasBeanRemoteAccess("a") and hasBeanRemoteAccess("s") to be
			// true.
			if(misaRiaInputParameter.getSequenceName()!=null&&!misaRiaInputParameter.getSequenceName().equals("")&&
			   !((MisaRiaBeanConfiguration)misaRiaApplicationContainer).hasBeanRemoteAccess(misaRiaInputParameter.getSequenceName()))
				throw new MisaRiaServiceNotEnabledException("com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException.error.001", 
														   "service by name:"+misaRiaInputParameter.getSequenceName()+" is not enabled remotely");
			//a MisaRiaMultiParamsServiceSequencer takes control over the call through doSequence,
			//in other case the method given by methodName is invoked
			
			Object resultObject=null; 
			// A sequencer ignores the method name from the input and receives the whole parameter
			// array; the context method name is overwritten with doSequence.
			if(service instanceof MisaRiaMultiParamsServiceSequencer){
				
				if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
					misaRiaLogger.log(16, LogMode.DEBUG, "service class is MisaRiaMultiParamsServiceSequencer instance - "
														+ "it takes control to invoke service");
				}
				methodName="doSequence";
				misaRiaServiceContext.setCurrentlyMethodName(methodName);
				resultObject=((MisaRiaMultiParamsServiceSequencer)service).doSequence(paramsArray);
				
			}
			else
			{
				misaRiaServiceContext.setCurrentlyMethodName(methodName);
				// Only a plain service needs a method name; null or "" fails here after the
				// context has already been updated.
				if(methodName==null||methodName.equals(""))
					throw new MisaRiaServiceProcessorException("method name not specify to invoke service: "+
																	misaRiaInputParameter.getServiceName()+", set proper method name");
				// The method is resolved and called by MisaRiaUtil with the raw parameter array,
				// so its number and types must match a method on the bean.
				resultObject=MisaRiaUtil.invokeMethod(service, methodName, paramsArray);						
			}
			
			// A null result leaves the output's result object untouched.
			if(resultObject!=null)
				misaRiaOutputParameter.setResultObject(resultObject);
					
			  			  	
  	  }
      catch(Throwable t){
    	  // Throwable is caught, including Errors, so every failure in the block above ends in the
    	  // error-handling path instead of leaving invoke.
    	  misaRiaLogger.log(16, LogMode.ERROR, "an error in MisaRiaDefaultServiceProcessorImpl occurred caused by:", t);
    	  isError=true;
    	  misaRiaOutputParameter.setExecutedServiceError(true);
    	  currentMainThrowable=t;
      }
      finally{
    	  if(isError){
    		  try{
	    		  // A handler was found, so it alone decides the exception model for the original
	    		  // throwable.
	    		  if(misaRiaServiceExceptionHandler!=null) {
		    		  if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
		  				misaRiaLogger.log(17, LogMode.DEBUG, "handle service by:"+(misaRiaServiceExceptionHandler.getClass().getName()));
		  			  }
		    		  misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaServiceExceptionHandler.handleServiceException(currentMainThrowable));
	    		  }
	    		  else {
	    			  // The handler lookup failed, so a model is built here with code .001,
	    			  // wrapping the original throwable so that its cause is kept in the stack
	    			  // trace text.
	    			  misaRiaLogger.log(18, LogMode.ERROR, "handle service by null " +
	      	    			  "instance of MisaRiaServiceExceptionHandler");
	    			  Throwable newT=new MisaRiaServiceProcessorException("service error can not be handled by null instance of MisaRiaServiceExceptionHandler "+
	    					  											 "set MisaRiaServiceExceptionHandler properly in MisaRiaApplicationContainer " +
	    					  											 "under key:misaRiaServiceExceptionHandler", currentMainThrowable);
	    			  MisaRiaExceptionModel misaRiaExceptionModel=new MisaRiaExceptionModel();
	    			  misaRiaExceptionModel.setErrorMessage(newT.getMessage());
	    			  misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.001");
	    			  misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(newT));
	    			  misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
	    	      }
		    	}
			  catch (Throwable th) {
				  // The handler itself threw, so a second-level model is built with code .002,
				  // using the handler's own error message.
				  misaRiaLogger.log(19, LogMode.ERROR, "fatal error occurred during handle service in MisaRiaServiceExceptionHandler implementation:"
			      	    			 +(misaRiaServiceExceptionHandler.getClass().getName())+" caused by:", th);
				  MisaRiaExceptionModel misaRiaExceptionModel=new MisaRiaExceptionModel();
				  try {
					  misaRiaExceptionModel.setErrorMessage(misaRiaServiceExceptionHandler.getHandleExceptionErrorMessage());
					  misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.002");
					  misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(th));
				  }
				  catch (Throwable _th) {
					  // Even getHandleExceptionErrorMessage failed, so a fixed message and code
					  // .003 are used and nothing more is asked of the handler.
					  String errorMessage="fatal error during getting message from MisaRiaServiceExceptionHandler.getHandleExceptionErrorMessage()";
					  misaRiaLogger.log(191, LogMode.ERROR, errorMessage+":", _th);
					  misaRiaExceptionModel.setErrorMessage(errorMessage);
					  misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.003");
					  misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(_th));
				  }
				  // The model is set after its fields are filled, whichever of .002 or .003 was
				  // reached.
				  misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
			  }
    	   }
    	 
    	  // The timing log has its own try, so a logging failure cannot escape invoke and replace
    	  // the returned output.
    	  try{
    		  if(isLogServiceClassOnStart){
    			  if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){  
		    		  long timeStop=System.currentTimeMillis();
		    		  // For example, a start of 1000 and a stop of 1250 give 250 milliseconds.
		    		  long timeDiff=(timeStop-timeStart);		    		  
		    		  misaRiaLogger.log(192, LogMode.DEBUG, "STOP service:"+misaRiaInputParameter.getServiceName()+
		    		  										   " with service time (milliseconds):"+timeDiff);
    			  }
    		  }
    	  }
    	  catch (Throwable t) {
    		  misaRiaLogger.log(193, LogMode.ERROR, "an unexpected error " +
			    		  		"during computing service time occurred caused by:", t);
			}
    	  //remove thread local on this thread in MisaRiaUtil
    	  finally{
    		  
    		  // This runs in a nested finally, so the thread context is removed even if the timing
    		  // block fails, and its own catch keeps that removal from throwing out of invoke.
    		  try{
    			  MisaRiaUtil.removeThreadLocal();
    	      }
    		  catch(Throwable t)
    		  {
    			  misaRiaLogger.log(194, LogMode.ERROR, "an unexpected error " +
    					  										"during remove thread local occurred caused by:", t);
    		  }
	      }
      }
	  // On success, the output carries the result; on failure, it carries the error flag and an
	  // exception model.
	  return misaRiaOutputParameter;
	}

}
