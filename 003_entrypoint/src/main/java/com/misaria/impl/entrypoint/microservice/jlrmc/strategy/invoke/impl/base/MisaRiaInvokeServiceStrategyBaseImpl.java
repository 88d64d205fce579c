/*
 * Shared request handling for invoke strategies. executeService runs the processor on a
 * deserialized input, optionally masks the error details in the result, serializes it and sends it
 * back over the JLRMC protocol. If anything fails before the reply is sent, it builds a substitute
 * error reply whose message and stack trace follow the same silent flags. In every case the socket
 * is closed at the end. The silent flags are plain fields set through the interface setters and
 * read on each request.
 */
package com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.base;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.MisaRiaInvokeServiceStrategy;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.impl.util.communication.protocol.jlrmc.helper.MisaRiaCommunicationJlrmcProtocolUtilHelper;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

public abstract class MisaRiaInvokeServiceStrategyBaseImpl implements MisaRiaInvokeServiceStrategy {

	/**
	 * When true, error replies carry a fixed generic message and code instead of the real details.
	 */
	protected boolean isSilentErrorMessageMode = false;
	/**
	 * When true, stack traces are left out of replies.
	 */
	protected boolean isSilentStackTraceMode = false;
	protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
	protected MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
	protected MisaRiaCommunicationJlrmcProtocolUtilHelper misaRiaCommunicationJlrmcProtocolUtilHelper = MisaRiaCommunicationJlrmcProtocolUtilHelper.getInstance();
	protected MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
		this.isSilentErrorMessageMode = isSilentErrorMessageMode;
	}

	@Override
	public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
		this.isSilentStackTraceMode = isSilentStackTraceMode;
	}

	/**
	 * Empty; in this class the serializer always comes from the system container, whatever type is
	 * passed.
	 */
	@Override
	@Deprecated
	public void setSerializationStrategy(MisaRiaSerializationType serializationType) {

	}

	protected void executeService(Socket remoteSocket, MisaRiaServiceProcessor misaRiaServiceProcessor,
			MisaRiaInputParameter misaRiaInputParameter) {
		boolean wasSentToClient = false;
		try {
			// This local hides the field and fetches the serializer from the container again, so
			// the reply uses whatever the container returns now, not the serializer captured in
			// the field.
			MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();

			// If the processor throws, control moves to the catch block below with nothing sent
			// yet.
			MisaRiaOutputParameter misaRiaOutputParameter = misaRiaServiceProcessor.invoke(misaRiaInputParameter);
			// Masking edits the exception model inside the returned result in place; reasons,
			// solutions and extra codes are cleared so none of them reach the client.
			if (isSilentErrorMessageMode && misaRiaOutputParameter.getMisaRiaExceptionModel() != null) {
				MisaRiaExceptionModel misaRiaExceptionModel = misaRiaOutputParameter.getMisaRiaExceptionModel();
				misaRiaExceptionModel.setErrorMessage(
						"unexpected error occurred during execute request, server is in silent message error mode, see logs for details");
				misaRiaExceptionModel.setErrorCode("silentErrorCode");
				misaRiaExceptionModel.setErrorReasons(null);
				misaRiaExceptionModel.setErrorSolutions(null);
				misaRiaExceptionModel.setAdditionalErrorCodeMap(null);
			}
			// Checked independently of the message flag, so either mask can be on without the
			// other.
			if (isSilentStackTraceMode && misaRiaOutputParameter.getMisaRiaExceptionModel() != null) {
				MisaRiaExceptionModel misaRiaExceptionModel = misaRiaOutputParameter.getMisaRiaExceptionModel();
				misaRiaExceptionModel.setSourceStackTrace(null);
			}
			//get response for client and send it
			byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
			MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput.Builder()
					.input(misaRiaOutputParameterAsByteArray).createMisaRiaCommunicationProtocolInput();
			misaRiaCommunicationJlrmcProtocolUtil.send(remoteSocket, misaRiaCommunicationProtocolInput);
			// Releases the serialized reply bytes once they are written.
			misaRiaCommunicationProtocolInput.setInput(null);
			// Set only after send returns, so a failure in serializing or sending still produces
			// an error reply below.
			wasSentToClient = true;
		} catch (Throwable th) {
			misaRiaLogger.log(1, LogMode.ERROR,
					"unexpected error occurred during send answer to client remote socket caused by:", th);
			// If the failure came after a successful send, it is only logged and the client gets
			// nothing more.
			if (!wasSentToClient) {
				String errorMessage = "";
				String stackTrace = "";
				if (isSilentErrorMessageMode) {
					errorMessage = "unexpected error occurred during execute request, server is in silent message error mode, see logs for details";
				} else {
					// The non-silent message names the microservice taken from the microservice
					// container and adds the highest cause message from the throwable.
					MisaRiaMicroserviceContainer misaRiaMicroserviceContainer = MisaRiaMicroserviceContainer
							.getInstance();
					MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMicroserviceContainer
							.getMisaRiaMicroserviceConfiguration();
					String microserviceName = misaRiaMicroserviceConfiguration.getMicroserviceName();
					errorMessage = "unexpected error occurred during send answer to client by remote socket from microservice:"
							+ microserviceName + " caused by(highest cause):"
							+ MisaRiaUtil.getHighestMessageFromThrowable(th);
				}
				if (!isSilentStackTraceMode) {
					stackTrace = MisaRiaUtil.getStringFromThrowable(th);
				}
				// A failure while sending the error reply is only logged, so the finally block
				// still runs.
				try {
					misaRiaCommunicationJlrmcProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameter(remoteSocket,
							errorMessage,
							"com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.common.MisaRiaInvokeServiceStrategyBaseImpl.error.002",
							stackTrace);
				} catch (MisaRiaCommunicationProtocolUtilException e) {
					misaRiaLogger.log(12, LogMode.ERROR,
							"an error occurred during sending error message caused by:", e);
				}

			}
		} finally {
			// Runs on every path, so each call serves exactly one request and the caller cannot
			// reuse the socket afterwards.
			MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
		}

	}

}
