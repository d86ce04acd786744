package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderFrameGrabRunnerTest
{
	/** What the thumbnail provider does with a grabbed frame: an image written through ImageIO. */
	static class ImageResult implements ITranscoderFrameGrabResult
	{
		byte[] png = null;

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame), "png", out);
				png = out.toByteArray();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void grabAskedOfTheSourceVideoReturnsAnImageOfTheDecodedFrame() throws Exception
	{
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		ImageResult result = new ImageResult();
		sourceVideo.grabFrame(result, 4, 2);
		assertTrue(sourceVideo.isFrameGrabAvailable());

		// the scaler worker takes the pending grabs and has the native decoder fill a frame of the asked size (BGRX)
		List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, grabs.size());
		assertTrue(!sourceVideo.isFrameGrabAvailable());
		TranscoderFrameGrabHolder grab = grabs.get(0);
		TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
		videoFrame.setWidth(grab.width);
		videoFrame.setHeight(grab.height);
		byte[] bgrx = new byte[4 * 2 * 4];
		bgrx[0] = (byte)0xff; // first pixel blue
		bgrx[7 * 4 + 2] = (byte)0xff; // last pixel red
		bgrx[7 * 4 + 1] = (byte)0x80;
		videoFrame.setBytes(bgrx);

		new TranscoderFrameGrabRunner(grab, videoFrame).run();

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(result.png));
		assertEquals(4, image.getWidth());
		assertEquals(2, image.getHeight());
		assertEquals(0x0000ff, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0xff8000, image.getRGB(3, 1) & 0xffffff);
		assertEquals(0x000000, image.getRGB(1, 0) & 0xffffff);
	}
}
