package com.lanteza.wms.transcoder.model;

/**
 * Adds nothing to TranscoderStreamSourceBase; the type alone marks the data source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
