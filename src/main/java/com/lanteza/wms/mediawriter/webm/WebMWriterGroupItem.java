package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its size field is and where its data starts.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	/**
	 * Both positions are offsets in the output buffer; the element's data length is measured from
	 * dataPosition.
	 */
	public int sizePosition = 0;
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
