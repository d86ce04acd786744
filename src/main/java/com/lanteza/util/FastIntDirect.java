package com.lanteza.util;

/** The int index the MP4 reader builds; it reads as a FastIntBuffer does. */
public class FastIntDirect extends FastIntBuffer
{
}
