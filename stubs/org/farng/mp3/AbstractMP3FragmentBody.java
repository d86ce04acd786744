package org.farng.mp3;

public class AbstractMP3FragmentBody
{
}
