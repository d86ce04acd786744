package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	@Test
	public void theSourceIsKeptWhenTheCopyFailsOverAnExistingTarget() throws Exception
	{
		File dir = Files.createTempDirectory("mover").toFile();
		File source = new File(dir, "rec.mp4");
		Files.write(source.toPath(), new byte[] {1, 2, 3});
		// a target that exists and can be neither deleted nor written
		File target = new File(dir, "out" + File.separator + "rec.mp4");
		new File(target, "old").mkdirs();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.deleteSource = true;
		mover.versionExisting = false;
		ModuleMediaWriterFileMover.CopyWorker worker = mover.new CopyWorker("rec");
		worker.getPendingFiles().add(mover.new CopyFile(source, target));
		worker.run();
		assertTrue(source.exists());
	}
}
