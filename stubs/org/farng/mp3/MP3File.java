package org.farng.mp3;

public class MP3File
{
}
