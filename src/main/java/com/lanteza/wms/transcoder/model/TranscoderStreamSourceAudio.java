package com.lanteza.wms.transcoder.model;

/**
 * Adds nothing to TranscoderStreamSourceBase; the type alone marks the audio source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
