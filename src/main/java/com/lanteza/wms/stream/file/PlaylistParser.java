package com.lanteza.wms.stream.file;

/**
 * Base of the server-side playlist parsers that PlaylistParserFactory creates by class name.
 */
public class PlaylistParser
{
}
