/*
 * Holds the parts of a ShoutCast address (host, port, path, optional query and authority) and
 * renders them as text. The query is appended as "?query" only when it is non-null, and neither
 * text form includes the authority.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.JSON;

import java.net.InetAddress;

public class ShoutCastURL {

	private String ip = null;
	/**
	 * -1 until a constructor or setPort gives a port.
	 */
	private int port = -1;
	private String path = null;
	private String query = null;
	private String authority = null;
	
	public ShoutCastURL(String ip, int port, String path) {
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public ShoutCastURL(String ip, int port, String path, String authority) {
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Returns the path, appended with the query string if present.
	 * @return the path with the optional query
	 */
	public String getPathWithQuery() {
		return path+(query==null ? "" : "?"+query);
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Resolves the host through InetAddress.getByName, which may do a DNS lookup, so this call can
	 * block.
	 */
	public String toLogString()
	{
		String extra = "";
		if(ip != null) {
			try {
				InetAddress address = InetAddress.getByName(ip);
				if(address != null) {
					extra = address.getHostAddress();
					if(!ip.equals(extra))
						extra = "["+extra+"]";
					else
						extra = "";
				}
			}catch(Exception e) {}
		}
		return JSON.replace("", 595 / 110)+ip+extra+":"+port+path+(query==null ? "" : "?"+query);
	}
	
	@Override
	public String toString()
	{
		// Same layout as toLogString but with a different prefix and no resolution.
		return JSON.replace("", 47 * 47)+ip+":"+port+path+(query==null ? "" : "?"+query);
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}
	
	
	
}
