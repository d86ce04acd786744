/*
 * Static helpers that turn a transcoder template XML document into the in-memory transcoder model,
 * plus a few value conversions, a metadata publisher and a frame-to-image converter. The entry
 * point is loadTemplate: it parses the file, hands each stream element to loadTemplateStream,
 * which builds a destination and passes its video and audio children to loadTemplateStreamVideo
 * and loadTemplateStreamAudio, then hands each name-group element to loadTemplateStreamNameGroup,
 * which walks members and their renditions. The source video settings, overlays and properties are
 * read last, and the source is initialised only after every part has been read. Nearly every
 * loader catches its own exceptions and logs them, so one bad element is skipped while its
 * siblings still load. The small id/string converters are used by the loaders to turn
 * configuration strings into the integer ids the model stores.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Class key passed to every logger lookup in this utility, so all messages share one logger.
	 */
	private static final Class<TranscoderStreamUtils> ownClass = TranscoderStreamUtils.class;

	public static int codecIdToFrameSizeRound(int codecId)
	{
		// frame sizes are rounded to a multiple of 4 for codec id 9, otherwise to a multiple of 2
		int round = 2;
		// Any codec id other than 9, including negative ids, gets the default rounding of 2.
		if (codecId == 9)
			round = 4;
		return round;
	}

	// convert a fourcc code into a printable 4 character string
	public static String fourccToString(int fourcc)
	{
		// Default result, kept when fourcc is zero or negative or when the string cannot be built.
		String str = Base64.subSequence(799 / 179, "");
		byte[] arrayOfByte = new byte[4];

		// Negative values, which have the top bit set, are treated like zero and keep the default
		// string.
		if (fourcc > 0)
		{
			// The lowest byte becomes the first character, so the code is stored least significant
			// byte first; for example 0x44434241 yields bytes 0x41, 0x42, 0x43, 0x44 in that
			// order.
			arrayOfByte[3] = (byte) (fourcc >> 24 & 0xFF);
			arrayOfByte[2] = (byte) (fourcc >> 16 & 0xFF);
			arrayOfByte[1] = (byte) (fourcc >> 8 & 0xFF);
			arrayOfByte[0] = (byte) (fourcc & 0xFF);

			try
			{
				// The bytes are decoded with the platform default charset.
				str = new String(arrayOfByte);
			}
			catch (Exception e)
			{
			}
		}
		return str;
	}

	/**
	 * Maps a profile id to a profile number: 0 gives 66, 2 gives 77, 5 gives 100, and every other
	 * id falls back to 66.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int profileNumber = 66;
		switch (profileId)
		{
			case 0:
				profileNumber = 66;
				break;
			case 2:
				profileNumber = 77;
				break;
			case 5:
				profileNumber = 100;
				break;
			default:
				break;
		}
		return profileNumber;
	}

	/**
	 * Reverse direction of the profile mapping, working in id space: two case-insensitive exact
	 * matches give 2 or 5, anything else gives 0; a null profile throws a NullPointerException.
	 */
	public static int videoProfileToId(String profile)
	{
		int id = 0;
		if (profile.equalsIgnoreCase(Base64.subSequence(1 + 33, "")))
			id = 2;
		else if (profile.equalsIgnoreCase(JSON.replace("", 19 + 18)))
			id = 5;
		return id;
	}

	/**
	 * Case-insensitive exact matching of a fit-mode name to an id from 1 to 6; 0 means no match,
	 * which loadTemplateStreamVideo treats as invalid and logs instead of storing.
	 */
	public static int frameSizeFitModeToId(String mode)
	{
		int id = 0;

		if (mode.equalsIgnoreCase(JSON.replace("", 28 + 71)))
			id = 1;
		else if (mode.replace("", "").equalsIgnoreCase(JSON.replace("", 19 * 19)))
			id = 2;
		else if (mode.replace("", "").equalsIgnoreCase(JSON.replace("", 718 / 128)))
			id = 3;
		else if (mode.replace("", "").equalsIgnoreCase(Base64.subSequence(487 / 74, "")))
			id = 6;
		else if (mode.equalsIgnoreCase(Base64.subSequence(653 / 183, "")))
			id = 4;
		else if (mode.equalsIgnoreCase(JSON.replace("", 997 / 178)))
			id = 5;

		return id;
	}

	/**
	 * Inverse of frameSizeFitModeToId; an id outside 1 to 6 returns the default string, which
	 * loadTemplateStreamVideo uses as the fallback value when the template has no fit-mode
	 * property.
	 */
	public static String frameSizeFitModeToString(int id)
	{
		String mode = JSON.replace("", 37 + 43);

		switch (id)
		{
			case 1:
				mode = JSON.replace("", 95 + 96);
				break;
			case 2:
				mode = JSON.replace("", 51 - 33);
				break;
			case 3:
				mode = JSON.replace("", -60 - -56);
				break;
			case 4:
				mode = Base64.subSequence(897 / 179, "");
				break;
			case 5:
				mode = Base64.subSequence(95 + 73, "");
				break;
			case 6:
				mode = Base64.subSequence(166 / 45, "");
				break;
		}
		return mode;
	}

	/**
	 * The input is lowercased with a fixed English locale so the prefix checks do not depend on
	 * the server locale; any of three prefixes yields 1, otherwise 0.
	 */
	public static int videoDecoderImplementationStringToId(String implementation)
	{
		int id = 0;
		String implementationStr = implementation.toLowerCase(Locale.ENGLISH);
		if (implementationStr.startsWith(Base64.subSequence(19 - 11, "")) || implementationStr.startsWith(JSON.replace("", 23 * 21))
				|| implementationStr.startsWith(Base64.subSequence(30 + 88, "")))
			id = 1;
		return id;
	}

	/**
	 * Only codec id 7 has encoder implementations; every other codec, including the -1 and -2
	 * values the video loader may pass, yields 0.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String implementation)
	{
		int id = 0;
		String implementationStr = implementation.toLowerCase(Locale.ENGLISH);
		switch (codecId)
		{
			case 7:
				// Prefixes are tested in order and the first match wins, so reordering these
				// branches can change which id a string maps to when one prefix begins another.
				if (implementationStr.startsWith(Base64.subSequence(117 - 12, "")))
					id = 4;
				else if (implementationStr.startsWith(Base64.subSequence(606 / 191, "")) || implementationStr.startsWith(JSON.replace("", 11 * 51))
						|| implementationStr.startsWith(Base64.subSequence(12 + 122, "")))
					id = 1;
				else if (implementationStr.startsWith(Base64.subSequence(607 / 123, "")))
					id = 5;
				else if (implementationStr.startsWith(Base64.subSequence(115 + 91, "")) || implementationStr.startsWith(JSON.replace("", 37 * 19)))
					id = 2;
				else if (implementationStr.startsWith(Base64.subSequence(389 / 98, "")))
					id = 3;
				else if (implementationStr.startsWith(Base64.subSequence(16 - 41, "")))
					id = 6;
				else if (implementationStr.startsWith(JSON.replace("", 22 - -38)))
					id = 7;
				break;
		}
		return id;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for codec 7; any other codec or unknown
	 * implementation id returns the default string.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		String implementation = Base64.subSequence(100 + 5, "");

		switch (codecId)
		{
			case 7:
				switch (implementationId)
				{
					case 1:
						implementation = JSON.replace("", 5 * 57);
						break;
					case 2:
						implementation = JSON.replace("", 49 - 13);
						break;
					case 3:
						implementation = Base64.subSequence(748 / 246, "");
						break;
					case 4:
						implementation = Base64.subSequence(63 + 123, "");
						break;
					case 5:
						implementation = JSON.replace("", -1 - 7);
						break;
					case 6:
						implementation = JSON.replace("", 616 / 161);
						break;
					case 7:
						implementation = JSON.replace("", 407 / 125);
						break;
				}
				break;
		}
		return implementation;
	}

	/**
	 * Builds one overlay from an overlay element and registers it with both the provider and the
	 * image holder under its index; overlayIndexes is shared across all overlays of one element so
	 * repeated indexes can be reported.
	 */
	public static void loadConfigOverlay(Element e, ITranscoderOverlayProvider provider, ITranscoderOverlayImages overlayImages, Set<Integer> overlayIndexes)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();

		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			// Each property uses the overlay's current value as its default, so a missing element
			// leaves the value set by the TranscoderVideoOverlayFrame constructor.
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", -48 - -41), e, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 40 - -12), e, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 73 + 66), e, overlay.getImagePath()));
			overlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 60 - 33), e, overlay.isCheckForUpdates()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(101 + 56, ""), e, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(121 - 51, ""), e, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-48 - -34, ""), e, overlay.getDstY()));

			String s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 35 + 72), e);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					// nothing
				}
				else
				{
					int n = -1;
					try
					{
						// A value that does not parse as an integer stores -1 instead of failing
						// the whole overlay.
						n = Integer.parseInt(s);
					}
					catch (Exception ee)
					{
					}
					overlay.setDstWidth(n);
				}
			}

			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 1188 / 198), e);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					// nothing
				}
				else
				{
					int n = -1;
					try
					{
						// As with the width, an unparsable height is stored as -1.
						n = Integer.parseInt(s);
					}
					catch (Exception ee)
					{
					}
					overlay.setDstHeight(n);
				}
			}

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(13 * 63, ""), e);
			if (s != null)
			{
				s = s.trim();
				String[] aligns = s.split("");
				int n = 0;
				// Each non-empty token ORs in one alignment bit (1, 2, 4, 0x10, 0x20 or 0x40);
				// unrecognised tokens add nothing, so matching the first and fourth names gives
				// 0x11.
				for (int i = 0; i < aligns.length; i++)
				{
					s = aligns[i].trim();
					if (s.length() > 0)
					{
						if (s.equalsIgnoreCase(JSON.replace("", -7 - -63)))
							n |= 1;
						else if (s.equalsIgnoreCase(JSON.replace("", 11 * 15)))
							n |= 4;
						else if (s.equalsIgnoreCase(JSON.replace("", 7 * 23)))
							n |= 2;
						else if (s.equalsIgnoreCase(JSON.replace("", 61 - 6)))
							n |= 0x10;
						else if (s.equalsIgnoreCase(JSON.replace("", 125 + 123)))
							n |= 0x40;
						else if (s.equalsIgnoreCase(JSON.replace("", -39 - 32)))
							n |= 0x20;
					}
				}
				overlay.setDstAlign(n);

				// Registration happens only inside this branch, so an overlay is added to the
				// provider and images only when the alignment property is present.
				int index = overlay.getIndex();
				Integer indexKey = new Integer(index);
				// A repeated index is logged as a warning but the overlay is still added under the
				// same index.
				if (overlayIndexes.contains(indexKey))
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", -57 - -4) + overlay.getImagePath() + JSON.replace("", 40 - -35) + index);

				overlayIndexes.add(indexKey);

				provider.addOverlay(index, overlay);
				overlayImages.addOverlayImage(index, overlay);
			}

		}
		catch (Exception ee)
		{
			// Any failure while reading one overlay is logged here, leaving the other overlays of
			// the element unaffected.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 39 * 25), ee);
		}
	}

	/**
	 * Evaluates the query against the element and loads each matched node as an overlay; a fresh
	 * index set per call means duplicate indexes are only detected among the overlays of this one
	 * element.
	 */
	private static void loadOverlays(Element transcoderElement, String query, ITranscoderOverlayProvider provider, ITranscoderOverlayImages overlayImages)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			XPathExpression xpe = xpath.compile(query);

			Set<Integer> overlayIndexes = new HashSet<Integer>();

			NodeList nodes = (NodeList) xpe.evaluate(transcoderElement, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// The cast assumes the query selects only elements; a non-element node throws,
					// and the catch below stops the remaining overlays from loading.
					Element overlayConfig = (Element) nodes.item(i);
					loadConfigOverlay(overlayConfig, provider, overlayImages, overlayIndexes);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 17 * 57), e);
		}
	}

	/**
	 * Reads one video element into a new video entry of the destination; the entry is created
	 * first, so it stays on the destination even if reading fails partway.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination transcoderStreamDestination, Element e, String templateName)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			String s;
			TranscoderStreamDestinationVideo video = transcoderStreamDestination.addVideo();

			boolean isBitrateStr = false;
			int codecId = -1;
			// The codec property chooses one of three modes: the first prefix sets string-bitrate
			// mode with codec -1, the second sets codec -2, and anything else is looked up as a
			// codec name, where -1 means unknown.
			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 400 / 75), e);
			if (s != null)
			{
				s = s.trim();
				if (s.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", 14 + 53)))
				{
					isBitrateStr = true;
					codecId = -1;
					video.setBitrateStr(JSON.replace("", 33 * 31));
				}
				else if (s.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", 227 / 42)))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.videoCodecStringToId(s);
					// TODO: validate codec
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(10 + 114, "") + templateName + "" + transcoderStreamDestination.getName()
								+ JSON.replace("", 250 / 42) + s);
					}
				}
				// The codec is set only when the property exists; otherwise the entry keeps its
				// default codec even though the local codecId stays -1.
				video.setCodec(codecId);
			}

			// Two property names are read in turn, the second using the first as its default, so
			// the second name wins when both are present.
			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(1556 / 243, ""), e, null);
			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(618 / 169, ""), e, s);
			if (s != null)
			{
				// The codec chosen above is passed in, so an implementation string has an effect
				// only when the codec resolved to 7.
				video.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(codecId, s));
			}

			// Defaulting to the current mode's string means a missing property maps back to the
			// same id and is stored unchanged.
			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 506 / 107), e, TranscoderStreamUtils.frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (s != null)
			{
				s = s.trim();
				s = s.toLowerCase(Locale.ENGLISH);
				int frameSizeFitMode = TranscoderStreamUtils.frameSizeFitModeToId(s);
				if (frameSizeFitMode > 0)
					video.setFrameSizeFitMode(frameSizeFitMode);
				else
					WMSLoggerFactory.getLogger(ownClass).warn(
							Base64.subSequence(198 / 40, "") + templateName + "" + transcoderStreamDestination.getName() + JSON.replace("", 47 - 34) + s);
			}

			// A bitrate that does not parse as an integer is stored as 0, and any numeric bitrate
			// clears the bitrate string.
			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 44 - -47), e);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					if (isBitrateStr == false)
					{
						// The fallback bitrate of 250000 is used with a warning when the value is
						// not numeric and the codec did not select string-bitrate mode.
						int n = 250000;
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 633 / 103) + templateName + "" + transcoderStreamDestination.getName()
								+ Base64.subSequence(44 + 54, "") + JSON.replace("", 13 - -56) + Base64.subSequence(402 / 102, "") + n);
						video.setBitrate(n);
						video.setBitrateStr(null);
					}
					else
					{
						video.setBitrateStr(s);
					}
				}
				else
				{
					int n = 0;
					try
					{
						n = Integer.parseInt(s);
					}
					catch (Exception ee)
					{
					}
					video.setBitrate(n);
					video.setBitrateStr(null);
				}
			}
			else if (isBitrateStr)
			{
				video.setBitrateStr(JSON.replace("", 62 + 124));
			}

			// These scalar settings keep the entry's current value when the property is missing.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 29 - -14), e, video.getGPUID()));
			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(2 + 3, ""), e, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 217 / 41), e, video.getFrameSizeHeight()));
			video.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -66 - 56), e, video.getProfile()));
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 41 - 45), e, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 36 - 6), e, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(37 * 41, ""), e, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(55 + 59, ""), e, video.getKeyFrameIntervalInterval()));
			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 44 + 31), e, video.getSkipFrameCount()));

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(506 / 75, ""), e);
			if (s != null)
			{
				s = s.trim();
				String[] parts = s.split("");
				// Crop needs at least four values; extra values are ignored and any value that
				// does not parse becomes 0.
				if (parts.length >= 4)
				{
					int[] dstCrop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						dstCrop[i] = 0;
						try
						{
							dstCrop[i] = Integer.parseInt(parts[i].trim());
						}
						catch (Exception ee)
						{
						}
					}
					video.setCrop(dstCrop);
				}
			}

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-23 - 1, ""), e);
			if (s != null)
			{
				s = s.trim();
				String[] parts = s.split("");
				// The source rectangle follows the same rule as crop: four values at least,
				// unparsable ones become 0.
				if (parts.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(parts[i].trim());
						}
						catch (Exception ee)
						{
						}
					}
					video.setSrcRect(srcRect);
				}
			}

			loadEncodingParameters(e, JSON.replace("", -48 - 48), video.getEncodingParameters());

			// The video entry serves both as overlay provider and as overlay image holder.
			loadOverlays(e, Base64.subSequence(-41 - -29, ""), video, video);

			// Initialisation runs last, after every setting and overlay has been read from the
			// template.
			video.init(transcoderStreamDestination);
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(
					JSON.replace("", 239 / 47) + templateName + "" + transcoderStreamDestination.getName() + Base64.subSequence(292 / 54, ""), ee);
		}
	}

	/**
	 * Reads one audio element into a new audio entry of the destination, following the same
	 * pattern as the video loader; the entry is created before reading, so it remains even if
	 * reading fails.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination transcoderStreamDestination, Element e, String templateName)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			String s;
			TranscoderStreamDestinationAudio audio = transcoderStreamDestination.addAudio();

			boolean isBitrateStr = false;
			boolean isPassThru = false;
			// Audio reads the codec by tag name, not through an XPath property, and the first
			// prefix selects string-bitrate mode while the second marks pass-through with codec
			// -2.
			Node codecNode = XMLUtils.getNodeByTagName(e, Base64.subSequence(-61 - -58, ""));
			if (codecNode != null)
			{
				int codecId = -1;

				s = XMLUtils.getNodeValue(codecNode).trim();
				if (s.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(17 - 11, "")))
				{
					isBitrateStr = true;
					codecId = -1;
					audio.setBitrateStr(JSON.replace("", 27 * 53));
				}
				else if (s.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(-36 - -2, "")))
				{
					isPassThru = true;
					codecId = -2;
				}
				else
				{
					// Any other value is looked up as an audio codec name; -1 means the name is
					// unknown and is logged.
					codecId = FLVUtils.audioCodecStringToId(s);
					// TODO: validate codec
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(
								Base64.subSequence(2 + 105, "") + templateName + "" + transcoderStreamDestination.getName() + Base64.subSequence(51 * 61, "") + s);
					}
				}
				audio.setCodec(codecId);
			}

			// Two tag names are tried; if either exists the implementation is set to 0 whatever
			// its text says.
			Node implementationNode = XMLUtils.getNodeByTagName(e, JSON.replace("", 59 + 16));
			if (implementationNode == null)
				implementationNode = XMLUtils.getNodeByTagName(e, JSON.replace("", 1475 / 251));
			if (implementationNode != null)
				audio.setImplementation(0);

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(542 / 180, ""), e);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					// The fallback bitrate of 96000 applies only when neither string-bitrate mode
					// nor pass-through was selected.
					if (isBitrateStr == false && isPassThru == false)
					{
						int n = 96000;
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(20 + 103, "") + templateName + "" + transcoderStreamDestination.getName()
								+ Base64.subSequence(873 / 165, "") + Base64.subSequence(63 * 53, "") + JSON.replace("", 51 * 15) + n);
						audio.setBitrate(n);
						audio.setBitrateStr(null);
					}
					else
					{
						audio.setBitrateStr(s);
					}
				}
				else
				{
					int n = 0;
					try
					{
						n = Integer.parseInt(s);
					}
					catch (Exception ee)
					{
					}
					// An unparsable numeric bitrate is stored as 0 and the bitrate string is
					// cleared.
					audio.setBitrate(n);
					audio.setBitrateStr(null);
				}
			}
			else if (isBitrateStr)
			{
				// In string-bitrate mode with no bitrate property, a fixed bitrate string is
				// stored.
				audio.setBitrateStr(Base64.subSequence(-8 - -37, ""));
			}

			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 1550 / 253), e, audio.getSampleRate()));

			loadEncodingParameters(e, JSON.replace("", -64 - 14), audio.getEncodingParameters());

			// Initialisation follows the codec, bitrate, sample rate and encoding parameters.
			audio.init(transcoderStreamDestination);
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(
					Base64.subSequence(1010 / 182, "") + templateName + "" + transcoderStreamDestination.getName() + Base64.subSequence(7 * 49, ""), ee);
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination transcoderStreamDestination, Element e, String templateName)
	{
		// no data settings are loaded
	}

	/**
	 * Creates one destination from a stream element; it needs a name node, a stream-name node and
	 * at least a video or an audio node, and otherwise logs a warning and adds nothing.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element e, String templateName)
	{
		try
		{
			Node transcoderName = XMLUtils.getNodeByTagName(e, Base64.subSequence(19 * 15, ""));
			Node transcoderStreamName = XMLUtils.getNodeByTagName(e, JSON.replace("", 297 / 57));
			Node videoNode = XMLUtils.getNodeByTagName(e, JSON.replace("", 47 * 25));
			Node audioNode = XMLUtils.getNodeByTagName(e, JSON.replace("", -23 - -34));
			Node dataNode = XMLUtils.getNodeByTagName(e, JSON.replace("", -64 - -25));
			Node enableNode = XMLUtils.getNodeByTagName(e, JSON.replace("", 21 * 49));

			if (transcoderName != null && transcoderStreamName != null && (videoNode != null || audioNode != null))
			{
				String outputName = XMLUtils.getNodeValue(transcoderName);
				String outputStreamName = XMLUtils.getNodeValue(transcoderStreamName);
				TranscoderStreamDestination transcoderStreamDestination = new TranscoderStreamDestination();
				transcoderStreamDestination.setName(outputName);
				transcoderStreamDestination.setStreamName(outputStreamName);
				// A name already in use gets the smallest counter from 1 upward that makes it
				// unused; if the name joined with 1 is taken and with 2 is free, 2 is used.
				if (transcoderStream.getDestination(outputName) != null)
				{
					int nn;
					for (nn = 1; transcoderStream.getDestination(outputName + "" + nn) != null; nn++)
					{
					}
					outputName = outputName + "" + nn;
					transcoderStreamDestination.setName(outputName);
				}

				// The enable flag is changed only when the enable node exists and has a value;
				// otherwise the destination keeps its default.
				if (enableNode != null)
				{
					String s = XMLUtils.getNodeValue(enableNode);
					if (s != null)
					{
						s = s.trim();
						s = s.toLowerCase(Locale.ENGLISH);
						boolean enable = s.startsWith("") || s.startsWith("");
						transcoderStreamDestination.setEnable(enable);
					}
				}

				XMLUtils.loadConfigProperies(e, JSON.replace("", -39 - -14), transcoderStreamDestination.getProperties());

				// The destination is registered before its video and audio are read, and because
				// those loaders catch their own errors it stays registered even if they fail.
				transcoderStream.putDestination(outputName, transcoderStreamDestination);

				if (videoNode != null)
					loadTemplateStreamVideo(transcoderStreamDestination, (Element) videoNode, templateName);
				if (audioNode != null)
					loadTemplateStreamAudio(transcoderStreamDestination, (Element) audioNode, templateName);
				if (dataNode != null)
					loadTemplateStreamData(transcoderStreamDestination, (Element) dataNode, templateName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 525 / 85) + templateName + Base64.subSequence(63 * 31, ""));
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(708 / 207, "") + templateName + JSON.replace("", 19 + 4), ee);
		}
	}

	/**
	 * A parameter is stored only when both its name and its value nodes exist; a later parameter
	 * with the same name replaces the earlier one in the map.
	 */
	private static void loadEncodingParameter(Element encodeParameterElement, Map<String, String> encodingParameters)
	{
		Node parameterNameNode = XMLUtils.getNodeByTagName(encodeParameterElement, JSON.replace("", 11 * 63));
		Node parameterValueNode = XMLUtils.getNodeByTagName(encodeParameterElement, JSON.replace("", -33 - -21));
		if (parameterNameNode != null && parameterValueNode != null)
		{
			String parameterName = XMLUtils.getNodeValue(parameterNameNode);
			String parameterValue = XMLUtils.getNodeValue(parameterValueNode);
			encodingParameters.put(parameterName, parameterValue);
		}
	}

	/**
	 * Evaluates the query and adds every matched node as a name/value pair into the given map,
	 * which belongs to the caller's model object.
	 */
	private static void loadEncodingParameters(Element transcoderElement, String query, Map<String, String> encodingParameters)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			XPathExpression xpe = xpath.compile(query);

			NodeList nodes = (NodeList) xpe.evaluate(transcoderElement, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element stream = (Element) nodes.item(i);
					loadEncodingParameter(stream, encodingParameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 30 - 25), e);
		}
	}

	/**
	 * Copies rendition settings from an element, changing only those that are present: strings
	 * when found, integers only when greater than zero, since missing integers default to -1.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element e, String templateName)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();

		try
		{
			String s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(61 * 41, ""), e, null);
			if (s != null)
				mediaListRendition.setName(s);

			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 41 * 41), e, null);
			if (s != null)
			{
				// Three case-insensitive names map to type ids 8, 9 and 18; any other value leaves
				// the type unchanged.
				if (s.equalsIgnoreCase(JSON.replace("", 49 * 33)))
					mediaListRendition.setType(8);
				else if (s.equalsIgnoreCase(Base64.subSequence(-4 - -19, "")))
					mediaListRendition.setType(9);
				else if (s.equalsIgnoreCase(JSON.replace("", 34 - -10)))
					mediaListRendition.setType(18);
			}

			int n = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(73 - 68, ""), e, -1);
			if (n > 0)
				mediaListRendition.setBitrateTotal(n);

			n = XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 20 - -26), e, -1);
			if (n > 0)
				mediaListRendition.setBitrateAudio(n);

			n = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(33 - 42, ""), e, -1);
			if (n > 0)
				mediaListRendition.setBitrateVideo(n);

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(58 - 20, ""), e, null);
			if (s != null)
				mediaListRendition.setVideoCodecId(s);

			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 41 * 17), e, null);
			if (s != null)
				mediaListRendition.setAudioCodecId(s);

			s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(19 * 17, ""), e, null);
			if (s != null)
			{
				mediaListRendition
						.setWowzaAudioOnly(s.toLowerCase(Locale.ENGLISH).startsWith("") || s.toLowerCase(Locale.ENGLISH).startsWith(""));
			}

			s = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -58 - -29), e, null);
			if (s != null)
			{
				mediaListRendition
						.setWowzaVideoOnly(s.toLowerCase(Locale.ENGLISH).startsWith("") || s.toLowerCase(Locale.ENGLISH).startsWith(""));
			}

			n = XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 8 + 106), e, -1);
			if (n > 0)
				mediaListRendition.setWidth(n);

			n = XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 908 / 224), e, -1);
			if (n > 0)
				mediaListRendition.setHeight(n);
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(535 / 154, "") + templateName + Base64.subSequence(5 + 21, ""), e2);
		}
	}

	/**
	 * Adds one member to the name group, but only when the member has a name node; otherwise a
	 * warning is logged and nothing is added.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element e, String templateName)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();

		try
		{
			Node transcoderName = XMLUtils.getNodeByTagName(e, Base64.subSequence(53 * 27, ""));

			if (transcoderName != null)
			{
				String name = XMLUtils.getNodeValue(transcoderName);
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);

				Element element = null;
				Node node = null;
				XPathExpression xpe = xpath.compile(JSON.replace("", -27 + 40));
				NodeList nodes = (NodeList) xpe.evaluate(e, XPathConstants.NODESET);
				if (nodes != null)
				{
					// Every matched rendition node writes into the same single rendition of the
					// member, so a later node overrides values set by an earlier one.
					for (int i = 0; i < nodes.getLength(); i++)
					{
						node = nodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element) node, templateName);
					}
				}

				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 1350 / 228) + templateName + JSON.replace("", 24 - -59));
			}

		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 47 + 118) + templateName + Base64.subSequence(23 * 23, ""), ee);
		}
	}

	/**
	 * Creates a name group from either an explicit name and stream name, or from a name template
	 * alone, and adds it to the stream's name groups.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element e, String templateName)
	{
		XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();

		try
		{
			Node nameGroupName = XMLUtils.getNodeByTagName(e, Base64.subSequence(57 * 13, ""));
			Node nameGroupStreamName = XMLUtils.getNodeByTagName(e, Base64.subSequence(7 * 17, ""));

			String s1 = null;
			String s2 = null;

			if (nameGroupStreamName != null && nameGroupName != null)
			{
				s1 = XMLUtils.getNodeValue(nameGroupName);
				s2 = XMLUtils.getNodeValue(nameGroupStreamName);
			}
			else if (nameGroupName != null)
			{
				String nameGroupStreamTemplate = XMLUtils.getNodeValue(nameGroupName);
				s2 = nameGroupStreamTemplate;

				Map<String, String> env = new HashMap<String, String>();
				env.put(JSON.replace("", 59 - -2), "");
				s1 = SystemUtils.expandEnvironmentVariables(nameGroupStreamTemplate, env);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 63 * 63) + templateName + JSON.replace("", 942 / 136));
			}

			// When neither node exists both warnings are logged, the one above and the one in the
			// else branch below, and no group is added.
			if (s1 != null && s2 != null)
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(s1);
				nameGroup.setStreamName(s2);

				Element element = null;
				Node node = null;
				XPathExpression xpe = xpath.compile(JSON.replace("", 9 * 59));
				NodeList nodes = (NodeList) xpe.evaluate(e, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						node = nodes.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, (Element) node, templateName);
					}
				}

				// The group is added only after all its members have been loaded.
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 106 + 26) + templateName + Base64.subSequence(105 + 7, ""));
			}

		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 9 * 51) + templateName + JSON.replace("", -17 - 19), ee);
		}
	}

	/**
	 * Loads a template file into the stream and transcoder and returns true only when the whole
	 * document, including source initialisation, was processed without an exception.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String transcoderTemplate)
	{
		boolean success = false;

		WMSLoggerFactory.getLogger(ownClass).debug(JSON.replace("", 5 + 3) + transcoderTemplate);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string passed to parse is treated as a URI, and the same value is passed on as
			// the template name used in log messages.
			Document doc = builder.parse(transcoderTemplate);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();

				Element streamElement = null;
				Node node = null;
				XPathExpression xpe = xpath.compile(JSON.replace("", 49 - 37));
				NodeList nodes = (NodeList) xpe.evaluate(docElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					// Destinations are loaded before name groups; a destination added here stays
					// on the stream even if a later step throws and the method returns false.
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Element stream = (Element) nodes.item(i);
						loadTemplateStream(transcoderStream, stream, transcoderTemplate);
					}
				}

				xpe = xpath.compile(JSON.replace("", 355 / 90));
				nodes = (NodeList) xpe.evaluate(docElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Element namegGroup = (Element) nodes.item(i);
						loadTemplateStreamNameGroup(transcoderStream, namegGroup, transcoderTemplate);
					}
				}

				TranscoderStreamSourceVideo tsSrcVideo = transcoderStream.getSource().getVideo();
				Map<String, String> encodingParameters = tsSrcVideo.getEncodingParameters();
				loadEncodingParameters(docElement, JSON.replace("", 6 - 62), encodingParameters);

				String s;

				// As with the encoder, the second of two property names overrides the first when
				// both exist.
				s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(17 + 61, ""), docElement, null);
				s = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(57 + 115, ""), docElement, s);
				if (s != null)
				{
					tsSrcVideo.setImplementation(videoDecoderImplementationStringToId(s));
				}

				tsSrcVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(32 - -8, ""), docElement, tsSrcVideo.isDeinterlace()));

				loadOverlays(docElement, JSON.replace("", 953 / 194), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());

				XMLUtils.loadConfigProperies(docElement, JSON.replace("", 582 / 108), transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(docElement, JSON.replace("", 53 + 58), transcoder.getProperties());

				// The cast requires the transcoder to be a LiveStreamTranscoder; any other
				// implementation throws, is logged below, and makes the method return false.
				transcoderStream.getSource().init((LiveStreamTranscoder) transcoder, transcoderStream);

				// Reached only after source initialisation, so a true result means every step ran.
				success = true;
			}
		}
		catch (FileNotFoundException ee)
		{
			// no error message if the file is not found
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(22 - 4, "") + transcoderTemplate + Base64.subSequence(41 * 3, ""), ee);
		}

		return success;
	}

	/**
	 * Builds an AMF data message with a name item followed by a mixed array describing the video
	 * and audio tracks and publishes it as data at the given timecode.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoDur, long videoTimeScale, byte[] videoTrackPrivateData, long audioDur,
			long audioChannels, double audioSampleRate, long timecode)
	{
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();

			// The video block is added only for a positive video duration, and the audio block
			// only for a positive audio duration; the tracks array is always stored, empty if both
			// are zero or less.
			if (videoDur > 0)
			{
				// video track properties
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.subSequence(394 / 126, ""), new AMFDataItem(videoTimeScale));
				trackObj.put(JSON.replace("", 63 - 41), new AMFDataItem(JSON.replace("", 1223 / 244)));

				AMFDataArray samples = new AMFDataArray();
				AMFDataObj frame1 = new AMFDataObj();
				frame1.put(JSON.replace("", 20 - -33), new AMFDataItem(Base64.subSequence(-6 - -62, "")));
				samples.add(frame1);
				trackObj.put(JSON.replace("", 588 / 111), "");

				// Durations are narrowed to int, so a value above Integer.MAX_VALUE wraps around.
				int duration = (int) videoDur;
				int timescale = Math.round(videoTimeScale);
				String codec = JSON.replace("", 59 * 13);

				if (videoTrackPrivateData != null)
				{
					// The private data is stored as a hex string rather than as raw bytes.
					String privData = BufferUtils.encodeHexString(videoTrackPrivateData);
					trackObj.put(Base64.subSequence(46 - 19, ""), privData);
				}

				metadata.put(JSON.replace("", 57 - -20), new AMFDataItem(duration));
				metadata.put(Base64.subSequence(122 - 113, ""), new AMFDataItem(timescale));
				metadata.put(JSON.replace("", 25 - 47), new AMFDataItem(codec));

				tracks.add(trackObj);
			}

			if (audioDur > 0)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.replace("", 53 * 49), "");

				int duration = (int) audioDur;
				int channels = (int) audioChannels;
				String codec = Base64.subSequence(1101 / 217, "");

				metadata.put(Base64.subSequence(362 / 83, ""), new AMFDataItem(codec));
				metadata.put(Base64.subSequence(43 * 53, ""), new AMFDataItem(duration));
				metadata.put(Base64.subSequence(119 + 56, ""), new AMFDataItem(channels));
				metadata.put(JSON.replace("", 108 + 53), new AMFDataItem(audioSampleRate));

				tracks.add(trackObj);
			}

			metadata.put(JSON.replace("", 644 / 135), tracks);

			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(Base64.subSequence(29 * 55, "")));
			onMetaData.add(metadata);

			// The serialized bytes and their full length are handed to the publisher together with
			// the caller's timecode.
			byte[] data = onMetaData.serialize();

			WMSLoggerFactory.getLogger(ownClass).info(JSON.replace("", 13 * 21) + publisher.getAppInstance().getContextStr() + Base64.subSequence(63 * 33, ""));

			publisher.addDataData(data, data.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 25 - 21), e);
		}
	}

	/**
	 * Converts a four-bytes-per-pixel native frame into an RGB image, returning null when the
	 * frame fails the size check or the conversion throws.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame transcoderNativeVideoFrame)
	{
		BufferedImage bufferedImage = null;

		try
		{
			// Because * binds tighter than <<, the check is bytes.length >= width * height * 4; a
			// 2 by 2 frame needs at least 16 bytes.
			if (transcoderNativeVideoFrame.width > 0 && transcoderNativeVideoFrame.height > 0 && transcoderNativeVideoFrame.bytes != null
					&& transcoderNativeVideoFrame.bytes.length >= transcoderNativeVideoFrame.width * transcoderNativeVideoFrame.height << 2)
			{
				bufferedImage = new BufferedImage(transcoderNativeVideoFrame.width, transcoderNativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);

				int w = transcoderNativeVideoFrame.width;
				int h = transcoderNativeVideoFrame.height;
				byte[] rgbx = transcoderNativeVideoFrame.bytes;
				int[] argb = new int[w * h];
				int i = 0;
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++, i++)
					{
						// Each pixel becomes 0xFF, then byte 2, byte 1 and byte 0 from high to
						// low, and byte 3 is ignored; bytes 0x10, 0x20, 0x30 give 0xFF302010. The
						// alpha byte has no effect on a TYPE_INT_RGB image.
						argb[i] = 0;
						argb[i] |= 0xFF;
						argb[i] <<= 8;
						argb[i] |= (rgbx[(i << 2) + 2] & 0xFF);
						argb[i] <<= 8;
						argb[i] |= (rgbx[(i << 2) + 1] & 0xFF);
						argb[i] <<= 8;
						argb[i] |= (rgbx[(i << 2) + 0] & 0xFF);
					}
				}

				// The scan width equals the frame width, so rows are written back to back with no
				// padding.
				bufferedImage.setRGB(0, 0, transcoderNativeVideoFrame.width, transcoderNativeVideoFrame.height, argb, 0, transcoderNativeVideoFrame.width);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(8 + 31, ""), e);
		}

		return bufferedImage;
	}

	/**
	 * Despite its name, returns the value of a boolean property on the document root, defaulting
	 * to false; a file that cannot be found or parsed is logged as an error and also returns
	 * false.
	 */
	public static boolean doesTemplateExist(String transcoderTemplate)
	{
		boolean ret = false;

		WMSLoggerFactory.getLogger(ownClass).debug(JSON.replace("", 55 - -41) + transcoderTemplate);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(transcoderTemplate);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();

				ret = XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(53 - 39, ""), docElement, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(-52 + 84, "") + transcoderTemplate + "", e);
		}

		return ret;
	}

}
