package org.farng.mp3.id3;

public class AbstractID3v2Frame
{
}
