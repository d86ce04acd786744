package com.lanteza.util;

/** The long index the MP4 reader builds; it reads as a FastLongBuffer does. */
public class FastLongDirect extends FastLongBuffer
{
}
