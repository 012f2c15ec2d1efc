/*
 * Sends and receives length-framed messages over one socket between a single host and a single
 * client, over plain TCP or TLS. Factory methods open a client socket (plain, or TLS with retries
 * and host-name checking) or bind a server socket (plain, or TLS using an RSA key pair that
 * keytool writes into a temporary keystore), and wrap the socket's streams. write sends a
 * Message's built buffer as it is. read takes a fixed-length decimal header and then exactly that
 * many body bytes; when a public key was given, it also checks and strips a trailing RSA
 * signature. The Signature object is held per stream and reused on every read, and Signature is
 * not thread-safe, so reads on one stream must not overlap.
 */
package com.valvatix.messaging;

import com.velraren.exception.FCInternalError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps up a bidirectional exchange of messages between a single host and a single
 * client.
 */
public class MessageStream
{
    /**
     * Uses a named logger rather than one named after this class, so its output follows that
     * logger's configuration.
     */
    private static Logger log = Logger.getLogger("com.velraren.fc.runtime.Engine");
    
    /**
     * Used by keytool as both the key and the store password, and handed to JSSE through
     * javax.net.ssl.keyStorePassword so the generated store can be opened.
     */
    private static final String KeyStorePassword = "KeyStorePasswordPlaceholder";
    /**
     * Bytes taken off the end of each signed message; 256 matches an SHA256withRSA signature made
     * with a 2048-bit RSA key, and other key sizes give other lengths. Public and non-final, so a
     * change affects every stream.
     */
    public static int SIGNATURE_LENGTH = 256;
    
    private final DataInputStream  _in;
    private final DataOutputStream _out;
    /**
     * Null when no public key was given, which turns checking off in verifySignature.
     */
    private final Signature        _publicSignature;    

    // 64K I/O buffer size
    public static int receiveBufferSize = 1024*64;
    
    public static MessageStream createSecureClientStream(String host, int port)
        throws KeyManagementException,
               NoSuchAlgorithmException,
               IOException, InvalidKeyException
    {
        // Five attempts, with the one-second pause after each failure, means up to about five
        // seconds before giving up.
        return createSecureClientStream(host, port, 5);
    }
    
    public static MessageStream createSecureClientStream(String host,
                                                         int port,
                                                         int maxConnectionAttempts)
        throws IOException,
               NoSuchAlgorithmException,
               KeyManagementException,
               InvalidKeyException
    {
        // The server's certificate is checked against the default trust store
        // (javax.net.ssl.trustStore, else the JDK's cacerts) and its name against the host.
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        sc.init(null, null, null);
                
        SSLSocketFactory factory = sc.getSocketFactory();
        
        SSLSocket socket = null;
        
        int connectionAttempts = 0;
        // A maxConnectionAttempts of zero or less makes no attempt and goes straight to the
        // IOException below.
        while((socket == null) && (connectionAttempts < maxConnectionAttempts))
        {
            try
            {
                socket = (SSLSocket) factory.createSocket(host, port);
                SSLParameters parameters = socket.getSSLParameters();
                // The handshake has not started yet, because it begins on first I/O, so this
                // applies to it: the server certificate must match the host name, as for HTTPS.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            catch (IOException e)
            {
                try
                {
                    // The pause also follows the last failed attempt. An interrupt ends only the
                    // pause and its flag is cleared, so retries go on.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                    // Ignore
                }
            }
            
            connectionAttempts++;
        }
        
        if (socket == null)
        {
            throw new IOException("Unable to connect to " + host + ":" + Integer.toString(port));
        }

        // Each read blocks for at most 120000 ms (two minutes) and then fails with a
        // SocketTimeoutException, which read() wraps in an IOException; plain client streams get
        // no such limit.
        socket.setSoTimeout(120000);
                
        return createMessageStreamFromSocket(socket);
    }
    
    public static MessageStream createClientStream(String host, int port)
        throws UnknownHostException, IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        // No retries, TLS or read timeout here; a connection failure propagates at once.
        Socket socket = new Socket(host, port);
        return createMessageStreamFromSocket(socket);
    }
    
    private static void configureServerSocket(ServerSocket socket, int port, int backlog)
        throws IOException
    {

        // Set before bind so the size can apply to connections accepted on this socket; a later
        // change to receiveBufferSize affects only sockets configured afterwards.
        socket.setReceiveBufferSize(receiveBufferSize);

        InetSocketAddress addr = new InetSocketAddress(port);
        // Binds on all local addresses; backlog is the queue length for pending connections.
        socket.bind(addr, backlog);
    }

    public static ServerSocket createServerSocket(int port, int backlog)
        throws IOException
    {
        ServerSocket socket = new ServerSocket();
        
        configureServerSocket(socket, port, backlog);

        return socket;
    }
    
    public static ServerSocket createSecureServerSocket(int port, int backlog)
        throws IOException, InterruptedException
    {          
        // Each call makes a new keystore holding a fresh RSA key pair and a new self-signed
        // certificate.
        File jksFile = generateKeyStore();
        
        try
        {
            // These properties are JVM-wide; the default SSL server socket factory reads them when
            // the default SSL context is first built.
            System.setProperty("javax.net.ssl.keyStore", jksFile.getPath());
            System.setProperty("javax.net.ssl.keyStorePassword", KeyStorePassword);
            
            SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            
            ServerSocket socket = factory.createServerSocket();
            
            configureServerSocket(socket, port, backlog);

            return socket;
        }
        finally
        {
            // Removes the temporary keystore whether the socket was created or an exception was
            // thrown.
            jksFile.delete();
        }
    }
    
    private static File generateKeyStore()
        throws IOException, InterruptedException
    {
        // A random UUID name in the temporary directory keeps concurrent calls from sharing one
        // keystore file.
        File jksFile = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        
        // keytool is taken from the bin directory of the running Java installation.
        File keytoolExe = new File(System.getProperty("java.home"), "bin/keytool");
        
        String command;
        // Runtime.exec(String) splits the command on whitespace. On Windows the system parses the
        // joined command line again and honours quotes, while elsewhere quotes would stay inside
        // the arguments, hence the two formats.
        if (isWindows())
        {
            command = String.format("%s -genkey -noprompt -trustcacerts -keyalg RSA -alias ExampleVendor -dname \"CN=ExampleVendor\" -keypass %s -keystore \"%s\" -storepass %s",
                                    keytoolExe.getAbsolutePath(),
                                    KeyStorePassword,
                                    jksFile.getAbsolutePath(),
                                    KeyStorePassword);
        }
        else
        {
            command = String.format("%s -genkey -noprompt -trustcacerts -keyalg RSA -alias ExampleVendor -dname CN=ExampleVendor -keypass %s -keystore %s -storepass %s",
                                    keytoolExe.getAbsolutePath(),
                                    KeyStorePassword,
                                    jksFile.getAbsolutePath(),
                                    KeyStorePassword);
        }
        
        Process keyToolProcess = Runtime.getRuntime().exec(command);
        
        // Blocks until keytool exits; a nonzero exit code becomes an IOException carrying
        // keytool's standard output.
        int exitCode = keyToolProcess.waitFor();
        if (exitCode != 0)
        {
            String errorMessage = readInputStream(keyToolProcess.getInputStream());
            throw new IOException(String.format("keytool failed with exit code %d: %s", exitCode, errorMessage));
        }
        
        return jksFile;
    }
    
    private static boolean isWindows()
    {
        // Case-insensitive substring test on os.name.
        return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    }
    
    private static String readInputStream(InputStream inputStream)
        throws IOException
    {
        InputStreamReader reader = new InputStreamReader(inputStream);
        
        try
        {
            int bytesRead;
            char[] buffer = new char[1024];
            StringBuilder out = new StringBuilder();
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // ends only at end of stream; the reader decodes with the platform default charset.
            while ((bytesRead = reader.read(buffer)) > 0)
            {
                out.append(buffer, 0, bytesRead);
            }
            return out.toString();
        }
        finally
        {
            // Closing the reader also closes the process stream beneath it.
            reader.close();
        }
    }

    public static MessageStream createMessageStreamFromSocket(Socket socket)
        throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        // No public key, so messages read through this stream are not signature-checked.
        return createMessageStreamFromSocket(socket, null);
    }

    public static MessageStream createMessageStreamFromSocket(Socket socket,
                                                              PublicKey publicKey)
         throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        // Both wrappers sit on the same socket's streams.
        DataInputStream  in  = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        
        return new MessageStream(in, out, publicKey);
    }
    
    public MessageStream(DataInputStream in, DataOutputStream out)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        this(in, out, null);
    }
    
    public MessageStream(DataInputStream in, DataOutputStream out, PublicKey publicKey)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        _in = in;
        _out = out;
        
        if (publicKey != null)
        {
            // Throws NoSuchAlgorithmException if no provider offers SHA256withRSA, and
            // InvalidKeyException if the key does not suit it.
            _publicSignature = Signature.getInstance("SHA256withRSA");
            _publicSignature.initVerify(publicKey);
        }
        else
        {
            _publicSignature = null;
        }
    }
    
    public void write(Message message)
        throws IOException
    {
        // Builds the outgoing buffer before it is written
        message.getOutBuffer();
        // Only the first _outMessageSize bytes of the built buffer are sent, so spare capacity in
        // it stays unsent.
        _out.write(message._outBuffer, 0, message._outMessageSize);
        // Runs only after the bytes are written; a write that throws leaves the message uncleared.
        message.clear();
    }
    
    /**
     * Reads a message from the stream... more or less.  If the message has a signature
     * transparently checks and removes it.
     * 
     * @return The new message
     * 
     * @throws IOException Thrown if unable to build the message.
     */
    public Message read()
        throws IOException, FCInternalError
    {
        Message message = new Message();

        // There will be 8 bytes to represent the length of this message.
        byte[] header = new byte[Message.MESSAGE_HEADER_LEN];
        try
        {
            // Read the header.  The first 8 bytes specify the length of
            // the message itself.
            byte[] result = readAsManyAsPossible(header.length);
            // readAsManyAsPossible trims the array at end of stream, so a peer that closes
            // mid-header, for example after 3 bytes, produces this protocol error rather than an
            // EOFException.
            if (result.length != header.length)
            {
                throw new FCInternalError("Protocol error - bad header size");
            }
            
            header = result;
            // Any space in the header is rejected: the loop stops at the first space and i then
            // falls short of header.length. The length must therefore fill the whole header, for
            // example "00000120" for 120 if the header is eight bytes.
            int i=0;
            for (;i<header.length;i++)
                if (header[i] == ' ')
                    break;
            if (i != header.length)
            {
                throw new FCInternalError("Protocol error - bad header");
            }

            // The size of the message to follow...
            message._inMessageSize = Integer.parseInt(new String(header,0,i));
            
            // Grows to twice the needed size when too small; for example, a 120-byte message with
            // a 100-byte buffer gets 240 bytes, while a buffer that is large enough is reused as
            // it is.
            if (message._inBuffer.length < message._inMessageSize)
            {
                message._inBuffer = new byte[2*message._inMessageSize];
            }
            
            // Now read in the entire message...
            _in.readFully(message._inBuffer,0,message._inMessageSize);
            // Reset so that parsing of the new body starts at its first byte.
            message._readOffset = 0;
            
            // Runs only once the whole body is in the buffer, because the signature is its last
            // SIGNATURE_LENGTH bytes.
            verifySignature(message);
            
        }
        catch (IOException e)
        {
            log.log(Level.SEVERE, "MessageStream exception", e);
            // The new IOException carries the original only as text, not as its cause; a read
            // timeout or an end of stream mid-body ends up here.
            throw new IOException("MessageStream failed to read message " + e);
        }
        catch (NumberFormatException e)
        {
            log.log(Level.SEVERE, "MessageStream exception", e);
            // Dumps each header byte in hex for the error, such as "31 32 "; negative bytes print
            // sign-extended, such as ffffff80.
            StringBuffer sb = new StringBuffer();
            for (int i=0;i<header.length;i++)
            	sb.append(Integer.toHexString(header[i]) + " ");
            throw new FCInternalError("Messager has read a bad message header? " + sb);
        }

        return message;
    }

    private void verifySignature(Message message)
        throws FCInternalError
    {
        if (_publicSignature == null)
        {
            return;
        }
        
        // With _inMessageSize 1256, the body is bytes 0 to 999 and the signature is bytes 1000 to
        // 1255.
        byte[] messageBody = Arrays.copyOfRange(message._inBuffer, 0, message._inMessageSize - SIGNATURE_LENGTH);
        byte[] signature = Arrays.copyOfRange(message._inBuffer, message._inMessageSize - SIGNATURE_LENGTH, message._inMessageSize);
        
        try
        {
            // Signature.verify resets the object to its state right after initVerify, so each
            // message is checked on its own.
            _publicSignature.update(messageBody);
            
            if (!_publicSignature.verify(signature))
            {
                throw new FCInternalError("Access denied, invalid signature");
            }
            
            // The buffer is replaced by the body copy, so its length equals the new _inMessageSize
            // (1000 in the example above) and the signature bytes are gone.
            message._inBuffer = messageBody;
            message._inMessageSize -= SIGNATURE_LENGTH;
        }
        catch (SignatureException e)
        {
            throw new FCInternalError(e.getMessage());
        }
    }

    /**
     * Work around for disconnected client.  The input stream is closed under the
     * Java socket while trying to read a major chunk of data from the stream.
     * 
     * @param maxLen The maximum length of data to read
     * @return The read in array.  If the EOF is reached before maxLen bytes are read then 
     * the array will be trimmed to the number of bytes read.
     */
    private byte[] readAsManyAsPossible(int maxLen)
        throws IOException
    {
        // Reads one byte at a time so the count read so far survives an EOFException.
        byte[] arr = new byte[maxLen];
    	int i=0;
    	try
    	{
	    	for (;i<maxLen;i++)
	    		arr[i] = _in.readByte();
    	}
    	catch (EOFException e)
    	{
    		// Ignore.  This is used to detect end of data
    	}
    	// A short read is copied into an array of exactly i bytes; 3 of 8 bytes gives a 3-byte
    	// array, and 0 gives an empty one.
    	if (i<maxLen)
    	{
    		byte[] smallerArr = new byte[i];
    		for (int j=0;j<i;j++)
    			smallerArr[j] = arr[j];
    		return smallerArr;
    	}
    	return arr;
    }
    
    public void close()
        throws IOException
    {
        _in.close();
        _out.close();
    }
    
    public DataOutputStream getOutputStream()
    {
        return _out;
    }
    
    public DataInputStream getInputStream()
    {
        return _in;
    }
}
