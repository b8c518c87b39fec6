/*
 * Saves and loads the workspace configuration as XML with JAXB.
 */
package obrilia;

import java.io.File;

import javax.xml.bind.JAXB;

import aldero.workbench.workspace.ObriliaWorkspace;
import aldero.workbench.workspace.MainFrameConfig;
import aldero.workbench.workspace.MydoggyConfig;

public class WorkspaceIO
{
	public void save(ObriliaWorkspace config, File file)
	{
		JAXB.marshal(config, file);
	}

	public ObriliaWorkspace load(File location)
	{
		if (location.exists()) {
			return JAXB.unmarshal(location, ObriliaWorkspace.class);
		} else {
			// With no saved file, a new workspace is built from fixed frame defaults and a default
			// MydoggyConfig; nothing is written to disk.
			return new ObriliaWorkspace(
				new MainFrameConfig(-1, -1, 800, 800),
				new MydoggyConfig());
		}
	}
}
