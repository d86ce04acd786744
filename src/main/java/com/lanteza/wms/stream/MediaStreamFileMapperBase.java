/*
 * Maps a stream to a file under the application instance's storage path. getPath joins the cleaned
 * stream name onto that root, splitting it into subdirectories when a marker is absent and
 * optionally creating them. Reads try the plain path, the path plus "." and the extension, and the
 * path plus the bare extension, returning the first existing regular file, otherwise a fallback
 * File that may not exist. Writes create directories and always add "." and the extension. A null
 * extension is taken from the media reader definition for the stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		// With a null ext, stream.getExt() must be non-null and a reader definition must exist for
		// it, or a NullPointerException results.
		if (ext == null)
		{
			String ctype = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ctype).getFileExtension();
		}
		return ext;
	}

	public String getPath(IMediaStream stream, String name, boolean mkDirs)
	{
		// Backslashes become forward slashes first, so Windows-style names are handled the same
		// way.
		name = name.replace("\\", "/");

		String streamName = stream.getStreams().getAppInstance().getStreamStoragePath();

		// Without the marker the name is split and each part cleaned on its own; with it, the
		// whole name becomes one cleaned file name directly under the root.
		if (name.indexOf(Base64.subSequence(25*25, "")) < 0)
		{
			String[] nameParts = name.split(Base64.subSequence(332/82,"_*["));

			for (int x = 0; x < nameParts.length; x++)
			{
				streamName += File.separatorChar;
				streamName += FileUtils.toValidFilename(nameParts[x]);
				
				// Only parts before the last are directories; for three parts, directories are
				// made for the first two and the third is the file.
				if (mkDirs && x < nameParts.length - 1)
				{
					File dirFile = new File(streamName);
					if (!dirFile.exists())
					{
						// mkdir makes one level, and parts are added outermost first, so each
						// parent exists before its child; exceptions here are ignored.
						try {dirFile.mkdir();} catch(Exception e) {}
					}
				}
			}
		}
		else
		{
			streamName += File.separatorChar;
			streamName += FileUtils.toValidFilename(name);
		}
		
		return streamName;
	}
	
	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForRead(IMediaStream stream, String filename, String ext, String query)
	{
		File ret = null;

		String streamName = getPath(stream, filename, false);

		ret = new File(streamName);
		// A directory of the same name never satisfies a read lookup.
		if (ret.exists() && !ret.isDirectory())
			return ret;

		ext = resolveExtension(stream, ext);

		ret = new File(streamName + "." + ext);
		if (ret.exists() && !ret.isDirectory())
			return ret;

		ret = new File(streamName + ext);
		if (ret.exists() && !ret.isDirectory())
			return ret;

		// For two particular extensions the fallback gets "." plus the extension unless the path
		// already ends with it, case-insensitively; any other extension falls back to the bare
		// path.
		if (ext.equalsIgnoreCase(JSON.replace("", 262/64)) || ext.equalsIgnoreCase(Base64.subSequence(45- -59,"")))
		{
        	if (streamName.toLowerCase().endsWith("."+ext.toLowerCase()))
        		ret = new File(streamName);
        	else
        		ret = new File(streamName + "." + ext);
		}
		else
			ret = new File(streamName);

		return ret;
	}
	
	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream, String filename, String ext, String query)
	{
		// Directories are created here even if the file is never written.
		String streamName = getPath(stream, filename, true);
		ext = resolveExtension(stream, ext);
		File ret = new File(streamName + "." + ext);
		return ret;
	}

}
