/*
 * Runs an ordered list of services one after another over a single MisaRiaServiceDTO and returns
 * that DTO. The request's service name, method name, application name and privileges come from the
 * thread's service context; the "X{1}" marker in the list is replaced by the request's main
 * service, fetched from the application container. For each entry it checks permission when the
 * entry resolves one, then calls before, the service body and after in that order. It writes the
 * current service and method names into the shared context as it goes. In debug mode it logs a
 * start and stop line with elapsed milliseconds for each entry.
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
public class MisaRiaServiceNamedMethodAndDoMultiParamsServiceSequencerImpl
		implements MisaRiaMultiParamsServiceSequencer {

	/**
	 * Ordered entries, held as the reference given to the constructor; each is either a service
	 * object or the String marker "X{1}".
	 */
	private List sequence;

	public MisaRiaServiceNamedMethodAndDoMultiParamsServiceSequencerImpl(
			List sequence) {
		this.sequence = sequence;
	}

	/**
	 * Runs every entry of the sequence in list order against one MisaRiaServiceDTO, which must be
	 * the only element of paramsArray. The same DTO goes to every service, so each one sees what
	 * earlier services changed. The DTO is returned when the sequence ends.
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

		// Only the type of the single element is checked; the DTO itself is used as is.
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

		// The input parameter supplies the main service name, method name, application name and
		// privilege names used throughout the loop.
		MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext
				.getMisaRiaInputParameter();

		String mainServiceName = misaRiaInputParameter.getServiceName();
		String methodName = misaRiaInputParameter.getMethodName();
		String executingBeanName = "";
		// A request method name other than null, empty or "doService" fails here, before any entry
		// runs.
		if (methodName != null && !methodName.equals("")
				&& !methodName.equals("doService"))
			throw new MisaRiaServiceSequencerException(
					"method name in sequence must be doService, empty or null");

		int sequenceSize = sequence.size();
		for (int i = 0; i < sequenceSize; i++) {
			// Start time is taken per entry, so the logged duration covers only that entry's
			// checks and hooks.
			long timeStart = System.currentTimeMillis();
			Object service = sequence.get(i);
			// A non-String entry is used directly, and its fully qualified class name becomes the
			// name stored in the context.
			if (service == null || !(service instanceof String)) {
				executingBeanName = service.getClass().getName();
			} else {
				// the "X{1}" marker stands for the main service of the request
				if (!service.equals("X{1}"))
					throw new MisaRiaServiceSequencerException(
							"if sequenced service is String instance must equals X{1} regex");
				// The marker is resolved on every pass, so a list holding "X{1}" twice looks the
				// main service up twice.
				service = misaRiaApplicationContainer.getObject(
						misaRiaInputParameter.getApplicationName(),
						mainServiceName);
				executingBeanName = mainServiceName;
			}

			// The name is set before the try so the permission error message, which reads it back
			// from the context, names this entry.
			misaRiaServiceContext.setCurrentlyServiceName(executingBeanName);

			try {

				if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG))
					misaRiaLogger.log(2, LogMode.DEBUG,
							"START service:" + service + " in sequence");

				// Permission is checked before the MisaRiaService type check and before any hook,
				// so a missing privilege stops the entry with nothing called on it.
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

				// Entries must implement MisaRiaService because before, doService and after are
				// called through that interface.
				if (!(service instanceof MisaRiaService))
					throw new MisaRiaServiceSequencerException(
							"service in sequence must be MisaRiaService instance, this service:"
									+ service + " is not");
				// The context's method name is updated before each call, so it tells which hook
				// was running when one throws.
				misaRiaServiceContext.setCurrentlyMethodName("before");
				((MisaRiaService) service).before(misaRiaServiceDTO);

				// An entry counts as the main service only when its stored name equals the
				// request's service name; for a marker entry that always holds, for a plain object
				// only if its class name matches.
				if (executingBeanName.equals(mainServiceName)) {
					if (methodName != null && !methodName.equals("")
							&& !methodName.equals("doService")) {
						if (!MisaRiaUtil.isMethodExists(service, methodName,
								new Class[] { misaRiaServiceDTO.getClass() })) {
							throw new MisaRiaServiceSequencerException("method:"
									+ methodName
									+ " with MisaRiaServiceDTo as parameter does not exists in main sequence service:"
									+ service);
						}

						misaRiaServiceContext.setCurrentlyMethodName(methodName);
						MisaRiaUtil.invokeMethod(service, methodName,
								new Object[] { misaRiaServiceDTO });
					} else {
						misaRiaServiceContext.setCurrentlyMethodName("doService");
						((MisaRiaService) service).doService(misaRiaServiceDTO);
					}
				} else {
					if (methodName == null || methodName.equals("")
							|| methodName.equals("doService")
							|| !MisaRiaUtil.isMethodExists(service, methodName,
									new Class[] { misaRiaServiceDTO.getClass() })) {
						misaRiaServiceContext.setCurrentlyMethodName("doService");
						((MisaRiaService) service).doService(misaRiaServiceDTO);
					} else {
						misaRiaServiceContext.setCurrentlyMethodName(methodName);
						MisaRiaUtil.invokeMethod(service, methodName,
								new Object[] { misaRiaServiceDTO });
					}
				}
				// after runs only when the body returned normally; an exception from before or the
				// body skips it.
				misaRiaServiceContext.setCurrentlyMethodName("after");
				((MisaRiaService) service).after(misaRiaServiceDTO);
			} finally {
				// Runs even when a check or hook throws, so the STOP line is still logged; the
				// exception then leaves the loop and later entries do not run. Example: start
				// 1000, stop 1250 gives 250 ms.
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

		// The returned object is the same DTO instance passed in, carrying every change the
		// services made.
		return misaRiaServiceDTO;
	}
}
