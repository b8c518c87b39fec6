package obrilia;

import java.io.File;

import javax.xml.bind.JAXB;

import aldero.workbench.globalPreferences.RecentFiles;

/**
 * Reads and writes the recent files list as XML.
 */
public class RecentFilesLoader
{
	public RecentFiles load(File file)
	{
		// A missing file gives an empty list.
		if (file.exists()) {
			return JAXB.unmarshal(file, RecentFiles.class);
		} else {
			return new RecentFiles();
		}
	}

	public void save(RecentFiles recentFiles, File file)
	{
		JAXB.marshal(recentFiles, file);
	}
}
