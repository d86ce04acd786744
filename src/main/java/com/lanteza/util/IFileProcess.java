package com.lanteza.util;

import java.io.File;

/**
 * Callback taking one File at a time.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
