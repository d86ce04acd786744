package com.lanteza.wms.rest.server.logtypes;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The tail of a log asked for by line count holds exactly that many last lines. */
public class ServerLogConfigTest
{
	/**
	 * Writes the content to a temporary file, removed when the JVM exits, and tails that file.
	 */
	private static String tail(String content, int numLines) throws Exception
	{
		File file = File.createTempFile("server-log", ".log");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		return new ServerLogConfig().tail(file, numLines);
	}

	@Test
	public void tailReturnsTheLastLinesWhateverTheLineEnd() throws Exception
	{
		// A trailing line end adds no empty last line, and the line ends between kept lines stay
		// as written: "a\r\nb\r\nc\r\n" with 2 gives "b\r\nc".
		assertEquals("c", tail("a\nb\nc\n", 1));
		assertEquals("b\nc", tail("a\nb\nc\n", 2));
		assertEquals("b\nc", tail("a\nb\nc", 2));
		assertEquals("b\r\nc", tail("a\r\nb\r\nc\r\n", 2));
	}
}
