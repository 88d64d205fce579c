/*
 * Runs a request and reply exchange over a socket in which the server can stream text lines to the
 * client while it works. The client serializes its input and sends it with the inherited
 * sendByteArrayByOutputStreamBasedOnIntMessageSize. The server reads the input, runs a
 * transformation whose PrintStream output reaches the client as lines, and then prints an END tag
 * line. The client hands each received line to a callback until it sees the tag, echoes the tag
 * back, and then reads the binary reply, which the server writes only after that echo arrives.
 * Both sides close the socket in a finally block, and every failure leaves as one of the protocol
 * exceptions.
 */
package com.misaria.impl.util.communication.protocol.transmission;

import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNotConnectedException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilReadTimeoutException;
import com.misaria.impl.util.communication.factory.socket.MisaRiaCommunicationProtocolUtilSocketFactory;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;
import com.misaria.impl.util.communication.protocol.common.MisaRiaCommunicationCommonProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class MisaRiaCommunicationTransmissionProtocolUtil extends MisaRiaCommunicationCommonProtocolUtil
{
    /**
     * Eagerly created shared instance; the methods below keep all per-call data in locals.
     */
    private static MisaRiaCommunicationTransmissionProtocolUtil instance=new MisaRiaCommunicationTransmissionProtocolUtil();
    public static MisaRiaCommunicationTransmissionProtocolUtil getInstance()
    {
        return instance;
    }
    /**
     * Server side of the exchange. It owns the socket, which is closed in the finally block
     * whatever the outcome, so callers must not reuse it.
     */
    public void receivedAndSendObjectWithPrintStreamingByOpenedSocketWithItsClosing(Socket socket, TransformateInOutWithPrintStreamingFunction transformateInOutWithPrintStreamingFunction)throws MisaRiaCommunicationProtocolUtilException
    {
        byte[] inputByteArray=null;
        String remoteAddress=null;
        try
        {
            try
            {
                // The remote address is used only in error messages, so any failure to read it is
                // ignored and the address stays null.
                SocketAddress socketAddress=socket.getRemoteSocketAddress();
                if(socketAddress!=null)
                    remoteAddress=socketAddress.toString();
            }catch(Throwable th){}
            OutputStream outputStream=new BufferedOutputStream(socket.getOutputStream());
            InputStream inputStream=socket.getInputStream();
            // The PrintStream autoflushes, so each println reaches the client as soon as it is
            // written and progress lines appear while the transformation is still running.
            PrintStream printStream=new PrintStream(outputStream,true);
            // The request is read before anything is printed, because the client sends it first.
            inputByteArray=getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
            // Stays empty if the transformation throws its own exception, so the client then
            // receives a zero-length reply after the error text.
            byte[] outputByteArray=new byte[0];
            try
            {
                outputByteArray=transformateInOutWithPrintStreamingFunction.executingInputAndGetOutputAsByteArrayWithPrintStreaming(inputByteArray,printStream);
            }catch(TransformateInOutWithPrintStreamingFunctionException e)
            {
                // Only TransformateInOutWithPrintStreamingFunctionException is reported to the
                // client this way; any other throwable skips the END tag and ends in the generic
                // catch below.
                printStream.println("an error occurred during executing input and get output as byte array with print streaming caused by:");
                e.printStackTrace(printStream);
            }
            // The tag closes the text phase, and the client must echo it back before the binary
            // reply is written.
            printStream.println("[JLCMEPOST]-[END]");
            // This reader is created only after all text has been written, and it is used for a
            // single readLine.
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream));
            String end=bufferedReader.readLine();
            // A null line means the stream ended before the echo arrived.
            if(end==null)
            {
                throw new MisaRiaCommunicationProtocolUtilException("an error occurred during receiving and sending data caused by null line was received (END tag was expected) from client described by socket:"+socket+", the reason may be that this JVM (this process) has too low memory or the processor is overloaded or the client has "+"disconnected as a result of exceeding the read timeout parameter or the process with which you communicate "+"has too low memory or its processor is overloaded");
            }
            if(!end.equals("[JLCMEPOST]-[END]"))
            {
                throw new MisaRiaCommunicationProtocolUtilException("can not find command tag:[JLCMEPOST]-[END]");
            }
            // Sent only after the echo, so the reply bytes follow the text phase on the wire.
            sendByteArrayByOutputStreamBasedOnIntMessageSize(socket,outputByteArray);
        }catch(MisaRiaCommunicationProtocolUtilException e)
        {
            throw e;
        }catch(SocketException e)
        {
            String errorMessage=e.getMessage();
            if(errorMessage!=null)
            {
                // Example: a SocketException whose message contains "Connection reset" is reported
                // as the peer closing the connection; any other message, or no message at all,
                // gets the generic socket error text.
                if((errorMessage.contains("Connection reset"))||(errorMessage.contains("recv failed"))||(errorMessage.contains("Software caused connection abort")))
                {
                    throw new MisaRiaCommunicationProtocolUtilException("an error occurred during receiving and sending data by socket: "+socket+" connected from:"+remoteAddress+", the reason may be that the process which communicate with this server unexpectedly closed the connection caused by:",e);
                }else
                {
                    throw new MisaRiaCommunicationProtocolUtilException("an unexpected socket error occurred during receiving and sending data by socket:"+socket+" connected from:"+remoteAddress+", caused by:",e);
                }
            }else
            {
                throw new MisaRiaCommunicationProtocolUtilException("an unexpected socket error occurred during receiving and sending data by socket:"+socket+" connected from:"+remoteAddress+", caused by:",e);
            }
        }catch(Throwable th)
        {
            throw new MisaRiaCommunicationProtocolUtilException("an error occurred during receiving and sending data by socket:"+socket+" connected from:"+remoteAddress+" the reason may be that the process which communicate with this server or this process "+"has too low memory or the processor is overloaded caused by:",th);
        }
        finally
        {
            // Runs on success and on failure alike.
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,true);
        }
    }
    /**
     * Client side, using a plain socket. readTimeout is used twice: cast to int as the socket read
     * timeout and, when absolutelyReadTimeout is true, as a limit on the total time spent waiting
     * for text lines. The deserialized reply is returned through an unchecked cast to the caller's
     * type T.
     */
    public <T>T sendAndReceiveObjectWithPrintStreamingAndSocketManaging(long readTimeout,String address,int port,int socketConnectionTimeout,Object input,boolean absolutelyReadTimeout,PrintStreamFunction printStreamFunction,SerializeDeserializeFunction serializeDeserializeFunction)throws MisaRiaCommunicationProtocolUtilException,MisaRiaCommunicationProtocolUtilNotConnectedException,MisaRiaCommunicationProtocolUtilReadTimeoutException
    {
        Socket socket=null;
        boolean isError=false;
        try
        {
            socket=new Socket();
            // Set before connect, so the timeout already applies to the first read.
            socket.setSoTimeout((int)readTimeout);
            socket.connect(new InetSocketAddress(address,port),socketConnectionTimeout);
        }catch(Throwable th)
        {
            // The flag lets the finally block close the socket only on failure; on success the
            // socket stays open for the exchange below.
            isError=true;
            // Connection failures get their own exception type, separate from later read errors.
            throw new MisaRiaCommunicationProtocolUtilNotConnectedException("an unexpected error occurred during opening socket to:"+address+" on port:"+port+" with connection timeout:"+socketConnectionTimeout+", the reason may be that process to which you want to connect "+"is not existing, has too low memory or the processor is overloaded - error caused by:",th);
        }
        finally
        {
            if(isError==true)
            {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,false);
            }
        }
        try
        {
			InputStream inputStream=socket.getInputStream();
            OutputStream outputStream=new BufferedOutputStream(socket.getOutputStream());
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream));
            PrintStream printStream=new PrintStream(outputStream,true);
            // The request is sent in full before any line is read, matching the server, which
            // reads it first.
            byte[] inputAsByteArray=serializeDeserializeFunction.serialize(input);
            sendByteArrayByOutputStreamBasedOnIntMessageSize(socket,inputAsByteArray);
            // i counts null lines, and startTime anchors the absolute timeout.
            int i=0;
            long startTime=System.currentTimeMillis();
            long executingTime=0;
			String tempString=null;
			while(true)
            {
				executingTime=System.currentTimeMillis()-startTime;
                // The total is checked only between lines, while a single blocking readLine is
                // bounded by the socket timeout instead. Example: with readTimeout 5000 and a line
                // every 2000 ms, no read times out, but the check at about 6000 ms throws.
                if(absolutelyReadTimeout==true)
                {
                    if(executingTime>=readTimeout)
                    {
                        throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("absolutely read timeout:"+readTimeout+" milliseconds occurred during waiting to read data from input stream by socket:"+socket);
                    }
                }
				tempString=bufferedReader.readLine();
				// A null line means end of stream. It is tolerated 101 times, and the exception
				// comes on the 102nd null, because i is compared before it is raised.
				if(tempString==null)
				{
					if(i>100)
					{
						throw new MisaRiaCommunicationProtocolUtilException("input stream delivers null line, process with which you communicate probably closed the connection linked with socket:"+socket+" as a result of exceeding the read timeout parameter");
					}
					i++;
				}else
                {
                    // indexOf matches the tag anywhere in the line, not only as the whole line,
                    // unlike the server's equals check.
                    if(tempString.indexOf("[JLCMEPOST]-[END]")!=-1)
                    {
                        // The echo tells the server that the text phase is over, so it may send
                        // the binary reply.
                        printStream.println("[JLCMEPOST]-[END]");
                        byte[] outputAsByteArray=getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
						return (T)serializeDeserializeFunction.deserialize(outputAsByteArray);
                    }else
                    {
                        // Every other line is handed to the caller, for example progress output or
                        // an error trace printed by the server.
                        printStreamFunction.println(tempString);
                    }
                }
            }
        }catch(MisaRiaCommunicationProtocolUtilReadTimeoutException e)
        {
            throw e;
        }catch(MisaRiaCommunicationProtocolUtilException e)
        {
            throw e;
        }catch(SocketTimeoutException e)
        {
            if(e.getMessage()!=null)
            {
                if(e.getMessage().contains("Read timed out"))
                {
                    throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket read timeout:"+readTimeout+" milliseconds occurred during waiting to read data from input stream by socket:"+socket+", the reason may be that read timeout is too short or the process with which you communicate (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
                }else
                {
                    throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket error occurred during reading data from input stream by socket:"+socket+", the reason may be that the "+"process with which you communicate"+" (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
                }
            }else
            {
                throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket error occurred during reading data from input stream by socket:"+socket+", the reason may be that the "+"process with which you communicate"+" (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
            }
        }catch(Throwable th)
        {
            throw new MisaRiaCommunicationProtocolUtilException("an unexpected error occurred during send and receive data, the reason may be that the process with which you communicate by socket:"+socket+" (or this JVM) has too low memory or the processor is overloaded "+"caused by:",th);
        }
        finally
        {
            // Closes the socket on every path after a successful connect, including a normal
            // return.
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,false);
        }
    }
    /**
     * Runs the same exchange as the overload above, but the open socket comes from the given
     * factory, which receives both timeouts, and readTimeout is already an int.
     */
    public <T>T sendAndReceiveObjectWithPrintStreamingAndSocketManaging(int readTimeout,String address,int port,int socketConnectionTimeout,Object input,boolean absolutelyReadTimeout,MisaRiaCommunicationProtocolUtilSocketFactory misaRiaCommunicationProtocolUtilSocketFactory,PrintStreamFunction printStreamFunction,SerializeDeserializeFunction serializeDeserializeFunction)throws MisaRiaCommunicationProtocolUtilException,MisaRiaCommunicationProtocolUtilNotConnectedException,MisaRiaCommunicationProtocolUtilReadTimeoutException
    {
        Socket socket=null;
        boolean isError=false;
        try
        {
            // The factory replaces the setSoTimeout and connect steps of the other overload.
            socket=misaRiaCommunicationProtocolUtilSocketFactory.produceOpenSocket(address,port,socketConnectionTimeout,readTimeout);
        }catch(Throwable th)
        {
            isError=true;
            throw new MisaRiaCommunicationProtocolUtilNotConnectedException("an unexpected error occurred during opening socket to:"+address+" on port:"+port+" with connection timeout:"+socketConnectionTimeout+", the reason may be that process to which you want to connect "+"is not existing, has too low memory or the processor is overloaded - error caused by:",th);
        }
        finally
        {
            if(isError==true)
            {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,false);
            }
        }
        try
        {
            InputStream inputStream=socket.getInputStream();
            OutputStream outputStream=new BufferedOutputStream(socket.getOutputStream());
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream));
            PrintStream printStream=new PrintStream(outputStream,true);
            byte[] inputAsByteArray=serializeDeserializeFunction.serialize(input);
            sendByteArrayByOutputStreamBasedOnIntMessageSize(socket,inputAsByteArray);
            int i=0;
            long startTime=System.currentTimeMillis();
            long executingTime=0;
			String tempString=null;
			while(true)
            {
				// Same absolute check as above: with absolutelyReadTimeout set, elapsed time is
				// compared with readTimeout only before each readLine.
				executingTime=System.currentTimeMillis()-startTime;
                if(absolutelyReadTimeout==true)
                {
                    if(executingTime>=readTimeout)
                    {
                        throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("absolutely read timeout:"+readTimeout+" milliseconds occurred during waiting to read data from input stream by socket:"+socket);
                    }
                }
				tempString=bufferedReader.readLine();
				// Same null-line limit as above: the exception comes on the 102nd null.
				if(tempString==null)
				{
					if(i>100)
					{
						throw new MisaRiaCommunicationProtocolUtilException("input stream delivers null line, process with which you communicate probably closed the connection linked with socket:"+socket+" as a result of exceeding the read timeout parameter");
					}
					i++;
				}else
                {
                    if(tempString.indexOf("[JLCMEPOST]-[END]")!=-1)
                    {
                        // The echo must come before the binary read, because the server waits for
                        // it before sending.
                        printStream.println("[JLCMEPOST]-[END]");
                        byte[] outputAsByteArray=getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
						return (T)serializeDeserializeFunction.deserialize(outputAsByteArray);
                    }else
                    {
                        printStreamFunction.println(tempString);
                    }
                }
            }
        }catch(MisaRiaCommunicationProtocolUtilReadTimeoutException e)
        {
            throw e;
        }catch(MisaRiaCommunicationProtocolUtilException e)
        {
            throw e;
        }catch(SocketTimeoutException e)
        {
            if(e.getMessage()!=null)
            {
                if(e.getMessage().contains("Read timed out"))
                {
                    // As in the other overload, every SocketTimeoutException becomes a
                    // read-timeout exception; the text chosen depends on the message.
                    throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket read timeout:"+readTimeout+" milliseconds occurred during waiting to read data from input stream by socket:"+socket+", the reason may be that read timeout is too short or the process with which you communicate (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
                }else
                {
                    throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket error occurred during reading data from input stream by socket:"+socket+", the reason may be that the "+"process with which you communicate"+" (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
                }
            }else
            {
                throw new MisaRiaCommunicationProtocolUtilReadTimeoutException("socket error occurred during reading data from input stream by socket:"+socket+", the reason may be that the "+"process with which you communicate"+" (or this JVM) has too low memory or the processor is overloaded "+", caused by:",e);
            }
        }catch(Throwable th)
        {
            throw new MisaRiaCommunicationProtocolUtilException("an unexpected error occurred during send and receive data, the reason may be that the process with which you communicate by socket:"+socket+" (or this JVM) has too low memory or the processor is overloaded "+"caused by:",th);
        }
        finally
        {
            // Closes the factory-produced socket on every path after it was opened.
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket,false);
        }
    }
}
