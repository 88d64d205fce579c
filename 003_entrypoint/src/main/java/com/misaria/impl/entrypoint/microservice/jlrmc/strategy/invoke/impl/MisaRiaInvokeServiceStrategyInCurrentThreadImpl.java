/*
 * Serves a request synchronously on the caller's thread. It reads one JLRMC frame from the socket,
 * deserializes the payload into a MisaRiaInputParameter and stamps it with the server name carried
 * in the frame. It then hands the input to the base class executeService, which replies and closes
 * the socket.
 */
package com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl;

import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.base.MisaRiaInvokeServiceStrategyBaseImpl;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;

import java.net.Socket;

public class MisaRiaInvokeServiceStrategyInCurrentThreadImpl extends MisaRiaInvokeServiceStrategyBaseImpl {


	@Override
	public void invokeService(Socket remoteSocket, MisaRiaServiceProcessor misaRiaServiceProcessor) {
		MisaRiaInputParameter misaRiaInputParameter = null;
		MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput;
		try {
			misaRiaCommunicationProtocolOutput = misaRiaCommunicationJlrmcProtocolUtil.receive(remoteSocket);
			byte[] misaRiaInputParameterAsByteArray = misaRiaCommunicationProtocolOutput.getOutput();
			misaRiaInputParameter = (MisaRiaInputParameter) misaRiaSerializer.deserialize(misaRiaInputParameterAsByteArray);
			misaRiaInputParameter.setServerName(misaRiaCommunicationProtocolOutput.getServerName());
			// we do not need that any more
			misaRiaCommunicationProtocolOutput.setOutput(null);
			super.executeService(remoteSocket, misaRiaServiceProcessor, misaRiaInputParameter);
		}catch (Throwable th){
			misaRiaLogger.log(1,LogMode.ERROR,"an error occurred during executing request caused by:",th);
		}

	}
}
