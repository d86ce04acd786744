package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

// the server's random access file (a java.io.RandomAccessFile)
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * Adds no behaviour; mode takes RandomAccessFile's values, such as "r" and "rw".
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
