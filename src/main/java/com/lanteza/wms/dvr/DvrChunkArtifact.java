package com.lanteza.wms.dvr;

/** Where a chunk is stored: the container (chunk group) and artifact (file) names and its size in bytes. */
public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String toString()
	{
		// Prints as container/artifact[size], for example "c1/a7[1024]".
		return container + "/" + artifact + "[" + size + "]";
	}
}
