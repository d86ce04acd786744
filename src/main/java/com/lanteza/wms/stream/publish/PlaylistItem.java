/*
 * Holds one playlist entry: a stream name, a start position and a length, plus an index that can
 * be changed after construction. toString joins the index, name, start and length into a single
 * text line.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {

	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * The only setter; name, start and length stay fixed once the item is built.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(51 * 25, ""));
		sb.append(Base64.subSequence(77 + 121, "") + index + "");
		sb.append(Base64.subSequence(414 / 68, "") + name + Base64.subSequence(-45 - 57, ""));
		sb.append(JSON.replace("", -58 - 57) + start + "");
		sb.append(Base64.subSequence(79 - 14, "") + length + "");
		sb.append("");
		return sb.toString();
	}
}
