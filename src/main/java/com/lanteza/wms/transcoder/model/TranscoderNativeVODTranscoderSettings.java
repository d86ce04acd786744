package com.lanteza.wms.transcoder.model;

/**
 * The settings of a video on demand transcode as handed to the native side (which reads them by field name);
 * no Java code sets any yet.
 */
public class TranscoderNativeVODTranscoderSettings
{
}
