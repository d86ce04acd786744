/*
 * Compresses bytes in memory with GZIP and writes a directory tree into a ZIP file. zipDirectory
 * gets relative file names from collectRelativeFiles, which recurses into subdirectories, and then
 * copies each file into its own entry. I/O errors are swallowed or logged rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{

    
    static public byte[] toGzip(byte[] compreesedData)
    {
        ByteArrayInputStream ins = new ByteArrayInputStream(compreesedData);
        ByteArrayOutputStream outs = null;

        try
        {
            outs = new ByteArrayOutputStream();
            GZIPOutputStream deflateOut = new GZIPOutputStream(outs);

            int n = 0;
            byte[] buffer = new byte[1024];
            // Copies the input in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((n = ins.read(buffer)) >= 0)
                deflateOut.write(buffer, 0, n);

            // Closing the GZIP stream writes its trailer, which must happen before toByteArray for
            // the output to be complete.
            deflateOut.close();
            outs.close();
        }
        catch (IOException e)
        {

        }

        return outs.toByteArray();
    }   
	
	public static boolean zipDirectory(String folderPath,String localURI,String zipPath)
	{
		boolean ret = false;
		ZipOutputStream zipos = null;
		FileInputStream ins = null;
		FileOutputStream fos = null;
		
		try
		{
			File srcFile = new File(folderPath);
			if(srcFile.exists() && srcFile.isDirectory())
			{
				String path = null;
				// The last path segment becomes the prefix for entry names. If no separator is
				// found, path stays null and entry names have no prefix.
				int slashPos = folderPath.lastIndexOf("");
				if(slashPos >= 0 && slashPos < folderPath.length())
					path = folderPath.substring(slashPos+1, folderPath.length());
				List<String> zipFileList = collectRelativeFiles(srcFile,path);
				// An empty directory produces no archive, and the method returns false.
				if(zipFileList != null && zipFileList.size()>0)
				{
					File fd = new File(localURI);
					if (!fd.exists())
						fd.mkdirs();
		
		
					fos = new FileOutputStream(localURI + "" + zipPath);
					zipos = new ZipOutputStream(fos);
		
					byte[] buf = new byte[1024];
					int len;
					for (String fname : zipFileList)
					{
						ZipEntry ze;

						// When entry names start with the folder's own name, cutting that last
						// segment gives the parent, and parent plus entry name points back to the
						// file on disk.
						if(path == null)
							path = folderPath;
						else
							path = folderPath.substring(0, folderPath.lastIndexOf(""));
						
						ze = new ZipEntry(fname);
						zipos.putNextEntry(ze);
		
						ins = new FileInputStream(path + "" + fname);
						while ((len = ins.read(buf)) > 0)
							zipos.write(buf, 0, len);
		
						ins.close();
						ins = null;
					}
					// Returns true only after every listed file has been copied.
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 5, "") + folderPath + Base64.subSequence(21 * 61, "") + localURI + "" + zipPath, e);
		}
		finally
		{
			// Each stream is closed in its own try block, so a failure closing one does not skip
			// the others.
			try
			{
				if(zipos != null)
				{
					zipos.closeEntry();
					zipos.close();
				}
			}
			catch (Exception e1)
			{
			}

			try
			{
				if (fos != null)
				    fos.close();
		    }
			catch (Exception e1)
			{
			}
			
			try
			{
				if(ins != null)
				    ins.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}
   
	private static List<String> collectRelativeFiles(File dir, String path)
	{
		List<String> zipFileList = new ArrayList<String>();
		

		String[] chList = dir.list();
		// list() returns null for a non-directory or an I/O error, and that case gives an empty
		// list.
		if(chList != null){
			for(String nm : chList){
				File fd = new File(dir.getAbsoluteFile()+""+nm);
				// Anything that is not a plain file is recursed into, with its name added to the
				// prefix.
				if(fd.isFile())
					zipFileList.add((path!=null?path+"":"")+fd.getName());
				else
					zipFileList.addAll(collectRelativeFiles(fd, (path!=null?path+"":"")+fd.getName()));
			}
		}
		
		return zipFileList;
	}
}
