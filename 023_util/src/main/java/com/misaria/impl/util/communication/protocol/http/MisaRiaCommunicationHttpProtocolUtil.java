/*
 * Sends a byte array over a socket's output stream in pieces sized by the system container's
 * binary protocol buffer setting, through one shared instance. Each piece is flushed as soon as it
 * is written. Any failure during sending is rethrown as a protocol exception whose message records
 * the socket's connected, closed, bound and shutdown state.
 */
package com.misaria.impl.util.communication.protocol.http;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.protocol.common.MisaRiaCommunicationCommonProtocolUtil;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MisaRiaCommunicationHttpProtocolUtil extends MisaRiaCommunicationCommonProtocolUtil
{
	private static MisaRiaCommunicationHttpProtocolUtil instance = new MisaRiaCommunicationHttpProtocolUtil();
	
	public static MisaRiaCommunicationHttpProtocolUtil getInstance()
	{
		return instance;
	}
	
	public void sendByteArrayByOutputStreamAsPacket( Socket socket, byte[] misaRiaInputParameterAsByteArray ) throws MisaRiaCommunicationProtocolUtilException
	{
		// A null array is rejected, but an empty array gets through and results in a single write
		// of zero bytes.
		if( misaRiaInputParameterAsByteArray == null )
		{
			throw new MisaRiaCommunicationProtocolUtilException( "byte array prepare to send by socket:" + socket + " is null or zero length" );
		}

		int binaryProtocolBufferSizeInBytes = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();
		try
		{
			int bufferArraySize = misaRiaInputParameterAsByteArray.length;
			
			OutputStream outputStream = socket.getOutputStream();
			// The buffered stream is never closed, because closing it would close the socket's
			// stream. Flushing after every write is what makes sure no bytes are left behind in
			// its buffer.
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( outputStream );
			
			// write the array in buffer-sized chunks, then the remainder
			int loopCount = bufferArraySize / binaryProtocolBufferSizeInBytes;
			int x = 0;
			int startPos = 0;
			int endPos = 0;
			for( x = 0; x < loopCount; x++ )
			{
				// endPos is the last index of the current piece, so startPos = endPos + 1 moves
				// forward by exactly one buffer size each pass.
				endPos = binaryProtocolBufferSizeInBytes * ( x + 1 ) - 1;
				
				bufferedOutputStream.write( misaRiaInputParameterAsByteArray, startPos, binaryProtocolBufferSizeInBytes );
				bufferedOutputStream.flush();
				
				startPos = endPos + 1;
			}
			
			// Continuing the example, modulo is 452 and startPos is 2048, which sends bytes
			// 2048–2499. When the length divides evenly, this writes zero bytes.
			int modulo = bufferArraySize % binaryProtocolBufferSizeInBytes;
			bufferedOutputStream.write( misaRiaInputParameterAsByteArray, startPos, modulo );
			bufferedOutputStream.flush();
		}
		catch( Throwable t )
		{
			// The socket state flags are read when the failure happens, to help tell a closed or
			// shut-down remote end apart from other errors.
			throw new MisaRiaCommunicationProtocolUtilException( "unexpected error occurred during sending byte array" + " by socket:" + socket + ", socket is connected:"
					+ socket.isConnected() + ", socket is closed:" + socket.isClosed() + ", socket is bounded:" + socket.isBound() 
					+ ", isOutputShutdown():" + socket.isOutputShutdown() + ", isInputShutdown() "
					+ socket.isInputShutdown() + " the reason may be that the remote server has closed the connection (server was shut down or remote socket timeout occurred) caused by:", t );
		}
	}
}
