/*
 * Runs a fixed list of services in order over one MisaRiaServiceDTO taken from the single-element
 * params array, and returns that DTO. Request data such as service name, method name, application
 * name and privileges is read from the thread's service context. The String "X{1}" in the list
 * stands for the request's main service and is looked up in the application container. Each entry
 * gets an optional permission check, then before, the body call and after, with the context's
 * current service and method names updated at each step. Debug mode adds start and stop log lines
 * with elapsed milliseconds.
 */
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
 * Sequencer with named method for each service in sequence
 * 
 * @misaria.mode PUBLIC
 * 
 */
@MisaRiaServiceAccessMode(mode = MisaRiaServiceAccessModeEnum.PUBLIC)
@Deprecated
public class MisaRiaServiceNamedMethodOnEveryMultiParamsServiceSequencerImpl
		implements MisaRiaMultiParamsServiceSequencer {

	/**
	 * Ordered entries as passed to the constructor; each is a service object or the marker "X{1}".
	 */
	private List sequence;

	public MisaRiaServiceNamedMethodOnEveryMultiParamsServiceSequencerImpl(
			List sequence) {
		this.sequence = sequence;
	}

	/**
	 * Runs every entry in list order against the single MisaRiaServiceDTO in paramsArray. The same
	 * DTO instance passes through each service and is returned at the end.
	 */
	public Object doSequence(Object[] paramsArray) throws Throwable {
		if (paramsArray == null)
			throw new MisaRiaServiceSequencerException("params array is null");
		if (sequence == null || sequence.size() == 0)
			throw new MisaRiaServiceSequencerException(
					"sequence is null or zero length - you must set reference to sequence list");
		if (paramsArray == null || paramsArray.length != 1)
			throw new MisaRiaServiceSequencerException(
					"params array must be not null and one element instance of "
							+ "MisaRiaServiceDTO in this implementation of MisaRiaMultiParamsServiceSequencer");

		if (!(paramsArray[0] instanceof MisaRiaServiceDTO))
			throw new MisaRiaServiceSequencerException(
					"first and only argument of params arrays must be"
							+ " MisaRiaServiceDTO");

		MisaRiaServiceDTO misaRiaServiceDTO = (MisaRiaServiceDTO) paramsArray[0];

		MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance()
				.getMisaRiaLogger();

		MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil
				.getMisaRiaServiceContext();

		MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer
				.getInstance().getMisaRiaApplicationContainer();

		MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext
				.getMisaRiaInputParameter();

		String mainServiceName = misaRiaInputParameter.getServiceName();
		// The method name is checked once here and then applied to every entry in the list, not
		// only the main service.
		String methodName = misaRiaInputParameter.getMethodName();
		String executingBeanName = "";
		// Method names other than null, empty or "doService" are rejected before any entry runs.
		if (methodName != null && !methodName.equals("")
				&& !methodName.equals("doService"))
			throw new MisaRiaServiceSequencerException(
					"method name in sequence must be doService, empty or null");

		int sequenceSize = sequence.size();
		for (int i = 0; i < sequenceSize; i++) {
			long timeStart = System.currentTimeMillis();
			Object service = sequence.get(i);
			// Non-String entries run as they are, named in the context by their fully qualified
			// class name.
			if (service == null || !(service instanceof String)) {
				executingBeanName = service.getClass().getName();
			} else {
				// the "X{1}" marker stands for the main service of the request
				if (!service.equals("X{1}"))
					throw new MisaRiaServiceSequencerException(
							"if sequenced service is String instance must equals X{1} regex");
				// Resolved again on each pass using the application name and main service name
				// from the input parameter.
				service = misaRiaApplicationContainer.getObject(
						misaRiaInputParameter.getApplicationName(),
						mainServiceName);
				executingBeanName = mainServiceName;
			}

			// Set before the try so the permission error message, which reads it from the context,
			// shows this entry.
			misaRiaServiceContext.setCurrentlyServiceName(executingBeanName);

			try {

				if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG))
					misaRiaLogger.log(2, LogMode.DEBUG,
							"START service:" + service + " in sequence");

				// Only entries implementing MisaRiaPermissionResolver are checked; their
				// permission name must appear among the request's privilege names.
				if (service instanceof MisaRiaPermissionResolver) {
					String permissionName = ((MisaRiaPermissionResolver) service)
							.getPermissionName();
					if (!MisaRiaUtil.isPermission(permissionName,
							misaRiaInputParameter.getPrivilegeNames()))
						throw new MisaRiaPermissionException(
								"com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException.error.001",
								"expected permission:"
										+ permissionName
										+ " to execute service:"
										+ misaRiaServiceContext
												.getCurrentlyServiceName()
										+ " not found in input parameter permission array");
				}

				// Checked after the permission check, so a non-service entry that resolves a
				// permission can still fail on privileges first.
				if (!(service instanceof MisaRiaService))
					throw new MisaRiaServiceSequencerException(
							"service in sequence must be MisaRiaService instance, this service:"
									+ service + " is not");

				misaRiaServiceContext.setCurrentlyMethodName("before");
				((MisaRiaService) service).before(misaRiaServiceDTO);

				// Null, empty or "doService" all lead to the plain doService call.
				if (methodName == null || methodName.equals("")
						|| methodName.equals("doService")) {
					misaRiaServiceContext.setCurrentlyMethodName("doService");
					((MisaRiaService) service).doService(misaRiaServiceDTO);
				} else {
					if (!MisaRiaUtil.isMethodExists(service, methodName,
							new Class[] { misaRiaServiceDTO.getClass() }))
						throw new MisaRiaServiceSequencerException("method:"
								+ methodName
								+ " with MisaRiaServiceDTo as parameter does not exists in service:"
								+ service);
					MisaRiaUtil.invokeMethod(service, methodName,
							new Object[] { misaRiaServiceDTO });
				}
				// Reached only when before and the body returned normally.
				misaRiaServiceContext.setCurrentlyMethodName("after");
				((MisaRiaService) service).after(misaRiaServiceDTO);
			} finally {

				// Logs the STOP line even when the entry threw, then the exception ends the
				// sequence. Example: start 500, stop 530 gives 30 ms.
				if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
					long timeStop = System.currentTimeMillis();

					long timeDiff = timeStop - timeStart;

					misaRiaLogger.log(22, LogMode.DEBUG, "STOP service:"
							+ service
							+ " in sequence (time service in milliseconds):"
							+ timeDiff);
				}
			}
		}

		// Returns the caller's DTO instance with all services' changes applied.
		return misaRiaServiceDTO;
	}
}
