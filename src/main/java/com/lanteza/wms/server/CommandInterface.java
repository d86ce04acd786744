/*
 * Handles request messages from an Apache MINA session: each request is optionally authorized,
 * routed by a query parameter to a command from CommandInterfaceCommandHandler, and answered on
 * the same session. Authorization checks a date header against a time window and recomputes a
 * digest of method, path, protocol, date, content length and the server's admin GUID. It compares
 * that digest with the second token of an auth header and derives a 16-byte key from it. That key
 * decrypts the request body before the command runs and encrypts the response body before it is
 * written.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed difference in milliseconds between the request date and server time.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authRequired = true;
	/**
	 * FastDateFormat is thread-safe, so this one instance can serve every session calling
	 * getHTTPDate.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.subSequence(560 / 118, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Reads the date tolerance and the auth requirement from server properties once; authorization
	 * later also casts the server to Server.
	 */
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		this.messageDateTolerance = props.getPropertyInt(Base64.subSequence(350 / 61, ""), MESSAGE_DATE_TOLERANCE);
		this.authRequired = props.getPropertyBoolean(JSON.replace("", 842 / 160), authRequired);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// Requests idle notification after 10 seconds in both directions; sessionIdle below
		// ignores it.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	public String getHTTPDate()
	{
		return dateFormat.format(new Date()) + JSON.replace("", 31 - -49); 
	}

	/**
	 * Digests md5Key followed by input and keeps the first 16 bytes as the cipher key. Returns
	 * null after logging if a lookup fails or the digest is shorter than 16 bytes, because
	 * arraycopy then throws.
	 */
	private static byte[] md5Key(String md5Key, String input)
	{
		byte[] key = null;    	
		try
		{
	        MessageDigest md = MessageDigest.getInstance(Base64.subSequence(404 / 97, ""));
			String keyInput = md5Key + "" + input;
	        byte[] hash = md.digest(keyInput.getBytes(JSON.replace("", 1585 / 244)));
			if (hash != null)
			{
		        key = new byte[16];
				System.arraycopy(hash, 0, key, 0, key.length);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(117 + 113, ""), e);
		}
		
		return key;
	}
	
	/**
	 * Returns the digest as hex via BufferUtils, or null when digesting throws.
	 */
	private static String md5Hex(String input)
	{
		String hex = null;
		
		byte[] hash = null;
		try
		{
	        MessageDigest md = MessageDigest.getInstance(JSON.replace("", -15 - -17));
	        hash = md.digest(input.getBytes(JSON.replace("", 1392 / 199)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(27 * 13, ""), e);
		}
		
		if (hash != null)
        	hex = BufferUtils.encodeHexString(hash);
		
		return hex;
	}

	public static String httpDate()
	{
		// A new SimpleDateFormat is built per call because that class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(JSON.replace("", 502 / 73), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.replace("", -39 - -54)));
		return sdf.format(new Date()) + Base64.subSequence(47 * 7, "");
	}
	
	/**
	 * Returns null, after logging the value, when the header cannot be parsed; isAuthorized then
	 * rejects the request.
	 */
	public static Date parseHTTPDate(String httpDate)
	{
		Date d = null;
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.subSequence(-43 - 12, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.replace("", 1 - -22)));

		try
		{
			d = sdf.parse(httpDate);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(775 / 170, "") + httpDate + Base64.subSequence(86 + 74, ""), e);
		}

		return d;		
	}

	/**
	 * Returns null on any cipher failure, such as a wrong key length or malformed ciphertext;
	 * isAuthorized then rejects the request.
	 */
	private static byte[] decryptAes(byte[] key, byte[] encryptedData)
	{
		byte[] decryptedData = null;
		try 
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.replace("", -57 - 50));
			Cipher cipher = Cipher.getInstance(Base64.subSequence(67 - 42, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decryptedData = cipher.doFinal(encryptedData);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.replace("", 39 - 16), e);
		}

		return decryptedData;
	}
	
	private static byte[] encryptAes(byte[] key, byte[] decryptedData)
	{
		byte[] encryptedData = null;
		try 
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.replace("", 21 - 38));
			Cipher cipher = Cipher.getInstance(JSON.replace("", 254 / 76));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encryptedData = cipher.doFinal(decryptedData);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(11 - -11, ""), e);
		}

		return encryptedData;
	}
	
	/**
	 * Returns true only if every check passes; any exception, including a ClassCastException when
	 * the server is not a Server, yields false. It may replace the request body with its decrypted
	 * form.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage msg, CommandInterfaceResponseMessage msgResponse)
	{
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID == null)
				return false;
			
			String httpMethod = msg.getMethod();
			if (httpMethod == null)
				return false;
			
			String httpPath = msg.getPath();
			if (httpPath == null)
				return false;
			
			String httpProtocol = msg.getProtocolStr();
			if (httpProtocol == null)
				return false;
			
			String httpDate = msg.getHeader(Base64.subSequence(1189 / 171, ""));
			if (httpDate == null)
				return false;
			
			long contentLength = msg.getContentLength();
			
			Date d = parseHTTPDate(httpDate);
			if (d == null)
				return false;
			
			// With the default 60000 ms, a date 61 s away from server time is rejected and one 59
			// s away passes; abs makes the window symmetric. A tolerance of zero or less skips the
			// check.
			long timeOffset = Math.abs((new Date()).getTime() - d.getTime());
			if (messageDateTolerance > 0 && timeOffset > messageDateTolerance)
				return false;
			
			// The client must build this same newline-joined string; changing any field or the
			// order changes keyHex, so existing auth headers stop matching.
			String keyInput = httpMethod + "\n" + httpPath + "\n" + httpProtocol + "\n" + httpDate + "\n" + contentLength + "\n" + adminGUID;
			String keyHex = md5Hex(keyInput);
			
			// The key reaches the response before the auth header is checked, so a later
			// rejection's response still carries it; it only matters if that response gets a body.
			byte[] keyDigest = md5Key(adminGUID, keyHex);

			// set the encryption key for the response
			if (msgResponse != null)
				msgResponse.setEncryptionKey(keyDigest);
			
			String authHeader = msg.getHeader(Base64.subSequence(831 / 126, ""));
			if (authHeader == null)
				return false;
			
			// Splits on single spaces after trimming, so "Scheme  abc" with two spaces yields an
			// empty second token and fails.
			String auth[] = authHeader.trim().split(" ");
			if (auth.length < 2)
				return false;
			
			String authNonce = auth[1];
			if (!authNonce.equals(keyHex))
				return false;
			
			boolean isEncrypted = false;
			
			// A request without a body needs no decryption and passes; a missing key or a body
			// that fails to decrypt leaves isEncrypted false.
			if (contentLength > 0)
			{
				if (keyDigest != null)
				{
					byte requestBody[]= msg.getBody();
					if (requestBody != null)
					{
						byte decryptedData[] = decryptAes(keyDigest, requestBody);
						if (decryptedData != null)
						{
							msg.setBody(decryptedData);
							isEncrypted = true;
						}
					}
				}
			}
			else
				isEncrypted = true;
				
			if (isEncrypted)
				return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(45 * 45, ""), e);
		}
		
		return false;
	}
	
	public void messageReceived(IoSession session, Object message) 
	{
		CommandInterfaceResponseMessage msgResponse = null;
		
		// Other message types are dropped without any response.
		if (!(message instanceof CommandInterfaceRequestMessage))
		{
			return;
		}
		
		CommandInterfaceRequestMessage msg = (CommandInterfaceRequestMessage)message;
		ICommandInterfaceCommand cmdCmd = null;

		msg.setIoSession(session);

		msgResponse = new CommandInterfaceResponseMessage();
		
		// An authorization failure and an unknown command both answer 404.
		if (authRequired && !isAuthorized(msg, msgResponse))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(1245 / 202, ""));
			msgResponse.setResponseCode(404);
		}
		else
		{
			String queryParam = msg.getQueryParam(Base64.subSequence(27 * 39, ""));
			if (queryParam == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(-60 - -57, ""));
				msgResponse.setResponseCode(404);
			}
			else
			{
				// Because of the lowercasing, commands registered under names with uppercase
				// letters are never reached from here.
				queryParam = queryParam.toLowerCase();
				cmdCmd = commandHandler.getCommand(queryParam, msg);
				if (cmdCmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(68 - 55, "") + queryParam);
					msgResponse.setResponseCode(404);
				}
				else
				{
					try
					{
						cmdCmd.invoke(msg, msgResponse);
					}
					catch (Exception invokeException)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(1374 / 234, ""), invokeException);
						msgResponse.setResponseCode(500);
					}
				}
			}
		}
		
		if (msgResponse != null)
		{
			byte responseBody[] = msgResponse.getBody();
			byte encryptionKey[] = msgResponse.getEncryptionKey();
			
			// No key is set when authRequired is false, so the body is then written as the command
			// produced it.
			if (responseBody != null && encryptionKey != null)
			{
				byte encryptedData[] = encryptAes(encryptionKey, responseBody);
				if (encryptedData != null)
					msgResponse.setBody(encryptedData);
			}
			
			try 
			{
				session.write(msgResponse);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.replace("", 828 / 182), ex);
			}
		}
    }
	
	public void exceptionCaught(IoSession session, Throwable t) 
	{
		// Any handler or I/O exception ends the session.
		session.close();
    }
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}
	
	/**
	 * Applies to later requests; zero or less turns off the date window.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
