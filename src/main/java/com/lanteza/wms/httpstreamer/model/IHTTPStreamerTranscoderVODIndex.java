package com.lanteza.wms.httpstreamer.model;

/**
 * Marker type with no members.
 */
public interface IHTTPStreamerTranscoderVODIndex
{
}
