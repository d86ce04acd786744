package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user data (udta) box: track name, hint track payload type and hint info entries.
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 and null mean the payt or name data was not present.
	 */
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * Insertion ordered; adding a type again replaces its data but keeps its first position.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public Map<String, byte[]> getHinfData()
	{
		return hinfData;
	}
}
