/*
 * Holds one overlay image as a native video frame of 4-byte-per-pixel data for the transcoder,
 * built either from caller-supplied bytes or by reading an image file. loadImage resolves the path
 * through expandImagePath, which caches the expanded path until setImagePath clears it. It then
 * reads the file with ImageIO, scales each pixel's alpha by opacity and records the file's
 * modification time. isImageFileUpdated compares that time with the file on disk so a caller can
 * reload with force set. Most accessors go through a private monitor, and the destination setters
 * write straight into the native frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Load states record the outcome of the previous loadImage call, so a warning is logged only
	 * on the first failure after init or success, and an info message only when a load succeeds
	 * after a failure.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	/**
	 * Carries the pixel bytes, the source size and the destination placement; the dst getters and
	 * setters below read and write it directly.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	
	public String imagePath = null;
	/**
	 * Cached result of expandImagePath; null means the path must be expanded again, so each write
	 * to imagePath resets it.
	 */
	private String resolvedImagePath = null;
	/**
	 * Percentage applied to each pixel's alpha in loadImage; 100 or more leaves alpha as read.
	 */
	public int opacity = 100;
	
	/**
	 * Modification time of the file at the last successful load; at -1 before any load, an
	 * existing file is normally reported as updated.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True when a load produced no pixel with alpha above zero, or when constructed with opacity
	 * at or below zero.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;
	
	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imageFilePath)
	{
		synchronized(this.lock)
		{
			this.imagePath = imageFilePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imageFilePath, int opacity)
	{
		synchronized(this.lock)
		{
			this.imagePath = imageFilePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			// An opacity of zero or less marks the frame transparent before any image is loaded.
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * Destination size defaults to the source size, and the stride assumes 4 bytes per pixel, so
	 * width 320 gives 1280 bytes per row and argbData should hold width*height*4 bytes.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] argbData)
	{
		synchronized(this.lock)
		{
			videoFrame.setFourcc(1095911234L);	// fourcc of the packed 4-byte-per-pixel layout
			videoFrame.setBytes(argbData);
			videoFrame.setStride(width * 4);

			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);

			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	/**
	 * loadImage uses the same validity check to skip reloading when force is false.
	 */
	public boolean isGood()
	{
		synchronized(this.lock)
		{
			return videoFrame.isFrameValid();
		}
	}

	/**
	 * Callers check imagePath for null first, because indexOf on a null path would throw.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized(this.lock)
		{
			String expandedPath = resolvedImagePath;
			if (expandedPath == null)
			{
				expandedPath = imagePath;
				if (expandedPath.indexOf("") >= 0)
				{
					Map<String, String> configVars = new HashMap<String, String>();
			
					// The vhost name and home path go into the map only when the instance has a
					// vhost; the application and instance names are always added.
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						configVars.put(JSON.replace("", 31 * 57), vhost.getName());
						configVars.put(Base64.subSequence(1055 / 213, ""), vhost.getHomePath());
					}

					configVars.put(JSON.replace("", -16 - -22), appInstance.getApplication().getName());
					if (this != null)
					{
						configVars.put(JSON.replace("", 5 * 43), appInstance.getName());
					}
					
					expandedPath = SystemUtils.expandEnvironmentVariables(expandedPath, configVars);
				}
				// Cached even when no expansion happened, so later calls skip building the map
				// until setImagePath clears it.
				resolvedImagePath = expandedPath;
			}			
			return expandedPath;
		}
	}
	
	/**
	 * Returns true only when imagePath is set, the expanded file exists and its modification time
	 * differs from lastModDate; a missing file or any exception yields false.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		try
		{
			synchronized(this.lock)
			{
				if (imagePath != null)
				{
					String expandedFilePath = expandImagePath(appInstance);
					File file = new File(expandedFilePath );
					if (file.exists())
					{
						if (file.lastModified() != lastModDate)
							return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 37 * 45), e);
		}
		return false;
	}
	
	/**
	 * Reads and converts the image only when force is set or the frame holds no valid data, and
	 * returns true only on a completed conversion; any exception becomes the error text for the
	 * log instead of propagating.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean force)
	{
		boolean retVal = false;

		String expandedFilePath = null;
		String errorStr = null;
		try
		{
			synchronized(this.lock)
			{
				if (force || !videoFrame.isFrameValid())
				{
					String filePath = imagePath;
					if (filePath != null)
					{
						expandedFilePath = expandImagePath(appInstance);
						File file = new File(expandedFilePath );
						if (!file.exists())
							errorStr = Base64.subSequence(41 + 43, "");
						else
						{
							BufferedImage bufferedImage = ImageIO.read(file);
							if(bufferedImage == null)
								errorStr = Base64.subSequence(61 * 15, "");
							else
							{	
								// Recorded before conversion so that isImageFileUpdated stops
								// reporting this version of the file.
								lastModDate = file.lastModified();
								
								// convert argb image to internal byte array (bgra)
								int width = bufferedImage.getWidth();
								int height = bufferedImage.getHeight();
								// Four bytes per pixel in row-major order: a 2x2 image needs 16
								// bytes, with pixel (1,1) starting at offset 12.
								byte[] rgbArr = new byte[width * height * 4];
								int count = 0;
								boolean iframe = true;
								for (int h = 0; h < height; h++)
								{
									for (int w = 0; w < width; w++)
									{
										// getRGB returns default ARGB whatever the source format,
										// so the shifts below take blue from the low byte and
										// alpha from the high byte.
										int argb = bufferedImage.getRGB(w, h);
										rgbArr[(count << 2) + 0] = (byte)(argb & 0xFF);			// b
										rgbArr[(count << 2) + 1] = (byte)((argb >> 8) & 0xFF);	// g
										rgbArr[(count << 2) + 2] = (byte)((argb >> 16) & 0xFF);	// r
										int alpha = (argb >> 24) & 0xFF;
										// Integer division rounds down: alpha 255 at opacity 50
										// gives 127, and alpha 1 at opacity 50 gives 0.
										if (opacity < 100)
											alpha = (alpha * opacity) / 100;
										// iframe stays true only if every pixel ends with zero
										// alpha.
										if (alpha > 0)
											iframe = false;
										rgbArr[(count << 2) + 3] = (byte) alpha;									// a
										count++;
									}
								}
								// A zero-pixel image leaves transparent as it was.
								if (count > 0)
									transparent = iframe;

								// A destination size already set through setDstWidth or
								// setDstHeight is kept; only a zero or negative size falls back to
								// the image size.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(width);
								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(height);
								
								videoFrame.setFourcc(1095911234L);
								videoFrame.setBytes(rgbArr);
								videoFrame.setStride(width * 4);

								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(width);
								videoFrame.setHeight(height);
								retVal = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			errorStr = e.toString();
		}

		// Logging follows state changes only: info when recovering from FAILURE, a warning on the
		// first failure after INIT or SUCCESS, and nothing for repeated failures.
		if (retVal)
		{
			switch(loadState)
			{
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.subSequence(129 / 35, "") + expandedFilePath + JSON.replace("", 25 - -17));
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch(loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					// A call that set no error, such as one with a null imagePath or one skipped
					// because the frame was already valid, still counts as a failure and gets a
					// generic message.
					if (errorStr == null)
						errorStr = JSON.replace("", 15 - 60);
			
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.replace("", 733 / 144) + expandedFilePath + Base64.subSequence(-61 - -9, "") + errorStr);
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		return retVal;
	}

	public boolean isEnabled()
	{
		synchronized(this.lock)
		{
			return this.enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(this.lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(this.lock)
		{
			return videoFrame;
		}
	}
	
	public int getIndex()
	{
		synchronized(this.lock)
		{
			return this.index;
		}
	}

	public void setIndex(int imageIndex)
	{
		synchronized(this.lock)
		{
			this.index = imageIndex;
		}
	}

	public String getImagePath()
	{
		synchronized(this.lock)
		{
			return this.imagePath;
		}
	}

	/**
	 * Clearing the cached path makes the next expandImagePath call rebuild it from the new value.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(this.lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(this.lock)
		{
			return this.opacity;
		}
	}

	/**
	 * Affects only later loads; pixels already converted keep their alpha.
	 */
	public void setOpacity(int opacity)
	{
		synchronized(this.lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(this.lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(this.lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(this.lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(this.lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(this.lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(this.lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(this.lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(this.lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(this.lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(this.lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(this.lock)
		{
			return this.lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(this.lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	
	public boolean isCheckForUpdates()
	{
		synchronized(this.lock)
		{
			return this.checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(this.lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}
	
	/**
	 * Reads the flag without taking the lock, unlike the other accessors.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
