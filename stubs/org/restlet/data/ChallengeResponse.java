// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.restlet.Response;

/** Credentials sent by a client (Authorization header): basic, or digest answering a server challenge. */
public class ChallengeResponse extends ChallengeMessage
{
	private String identifier;
	private char[] secret;
	private String clientNonce;
	private int nonceCount = 0;
	private String digestUri;
	private String responseDigest;
	private String rawValue;

	public ChallengeResponse(ChallengeScheme scheme)
	{
		super(scheme);
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret)
	{
		super(scheme);
		this.identifier = identifier;
		this.secret = secret;
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this(scheme, identifier, secret == null ? null : secret.toCharArray());
	}

	/** answers the challenge of a server (after a 401) */
	public ChallengeResponse(ChallengeRequest challengeRequest, Response response, String identifier, char[] secret)
	{
		// The response argument is ignored in this stub, whereas Restlet uses it to update the
		// credentials for the call.
		this(challengeRequest.getScheme(), identifier, secret);
		this.realm = challengeRequest.getRealm();
		this.serverNonce = challengeRequest.getServerNonce();
		this.opaque = challengeRequest.getOpaque();
		this.quality = challengeRequest.quality;
		this.algorithm = challengeRequest.algorithm;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getClientNonce()
	{
		return clientNonce;
	}

	public String getDigestUri()
	{
		return digestUri;
	}

	public String getResponseDigest()
	{
		return responseDigest;
	}

	public String getQuality()
	{
		return quality;
	}

	public String getNonceCount()
	{
		return String.format("%08x", nonceCount);
	}

	public String getRawValue()
	{
		return rawValue;
	}

	/** parses an Authorization header value; null when it is not basic or digest */
	public static ChallengeResponse parse(String header)
	{
		if (header == null)
			return null;
		String h = header.trim();
		int sp = h.indexOf(' ');
		if (sp < 0)
			return null;
		ChallengeScheme scheme = ChallengeScheme.valueOfTechnicalName(h.substring(0, sp));
		if (scheme == null)
			return null;
		ChallengeResponse resp = new ChallengeResponse(scheme);
		resp.rawValue = h.substring(sp + 1).trim();
		if (scheme == ChallengeScheme.HTTP_BASIC)
		{
			try
			{
				String decoded = new String(Base64.getDecoder().decode(resp.rawValue), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				if (colon < 0)
					return null;
				resp.identifier = decoded.substring(0, colon);
				resp.secret = decoded.substring(colon + 1).toCharArray();
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
		else
		{
			Map<String, String> params = parseParameters(resp.rawValue);
			resp.identifier = params.get("username");
			resp.realm = params.get("realm");
			resp.serverNonce = params.get("nonce");
			resp.digestUri = params.get("uri");
			resp.responseDigest = params.get("response");
			resp.opaque = params.get("opaque");
			resp.quality = params.get("qop");
			resp.clientNonce = params.get("cnonce");
			resp.algorithm = params.get("algorithm");
			try
			{
				resp.nonceCount = params.get("nc") == null ? 0 : Integer.parseInt(params.get("nc"), 16);
			}
			catch (NumberFormatException e)
			{
				resp.nonceCount = 0;
			}
		}
		return resp;
	}

	/** the Authorization header value for a call; null when a digest has no server nonce yet */
	public String format(Method method, String uri)
	{
		if (scheme == ChallengeScheme.HTTP_BASIC)
		{
			String pair = identifier + ":" + (secret == null ? "" : new String(secret));
			return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		}
		if (serverNonce == null)
			return null;
		nonceCount++;
		if (clientNonce == null)
		{
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			clientNonce = toHex(bytes);
		}
		String ha1 = md5(identifier + ":" + (realm == null ? "" : realm) + ":" + (secret == null ? "" : new String(secret)));
		String ha2 = md5(method.getName() + ":" + uri);
		boolean qop = quality != null && quality.contains("auth");
		String nc = getNonceCount();
		String digest = qop ? md5(ha1 + ":" + serverNonce + ":" + nc + ":" + clientNonce + ":auth:" + ha2) : md5(ha1 + ":" + serverNonce + ":" + ha2);
		StringBuilder sb = new StringBuilder("Digest ");
		sb.append("username=\"").append(identifier).append("\", realm=\"").append(realm == null ? "" : realm)
			.append("\", nonce=\"").append(serverNonce).append("\", uri=\"").append(uri).append("\", response=\"").append(digest).append('"');
		if (qop)
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(clientNonce).append('"');
		if (opaque != null)
			sb.append(", opaque=\"").append(opaque).append('"');
		sb.append(", algorithm=MD5");
		return sb.toString();
	}

	public static String md5(String s)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
