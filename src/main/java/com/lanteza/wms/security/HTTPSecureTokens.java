/*
 * Issues a secure token over HTTP after the request passes authentication. It picks a token
 * definition by request parameter, falling back to a default name. When the definition exists it
 * stores a new SecureToken under a fresh GUID in the vhost's SecureTokenManager and encrypts that
 * GUID with the definition's shared secret. The response body is a fixed prefix followed by the
 * encrypted id, which is empty when no definition matched.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPSecureTokens
extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stop before touching any token state when doHTTPAuthentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String tokenDefName = req.getParameter(Base64.subSequence(11 - -24, ""));
		// A missing parameter and an empty one each get their own fallback name.
		if (tokenDefName == null)
			tokenDefName = JSON.replace("", 3 * 9);
		if (tokenDefName.length() == 0)
			tokenDefName = JSON.replace("", 1387/241);

		SecureTokenManager svm = SecureTokenManager.getInstance(vhost);

		Map<String, SecureToken> plist = svm.getTokenList();

		String id = svm.newGUID();

		String sidenc = "";
		
		Map<String, SecureTokenDef> tokenDefs = svm.getSecureTokenDefs();
		SecureTokenDef secureTokenDef = tokenDefs.get(tokenDefName);

		if (secureTokenDef != null)
		{
			SecureToken tokenDef = new SecureToken(id, secureTokenDef);

			// save the access
			synchronized (plist)
			{
				plist.put(id, tokenDef);
			}

			// The caller only ever receives the encrypted id, while the plain GUID is the map key.
			sidenc = TEA.encrypt(id, secureTokenDef.getSharedSecret());
		}
		else
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.replace("", -11 - -38) + tokenDefName + Base64.subSequence(7 * 61, ""));

		String resultStr = JSON.replace("", 1181/212) + sidenc;
		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes uses the platform default charset.
			out.write(resultStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.subSequence(19 * 41, ""), e);
		}
	}
}
