package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/** One network session of a vhost and the idle handler of its protocol once the session is identified. */
public class VHostSessionHolder
{
	/**
	 * These fields are public and start empty, so a reader must allow any of them to still be null
	 * or 0.
	 */
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public long startTime = 0;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
