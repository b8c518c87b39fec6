package obrilia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import aldero.workbench.workspace.MainFrameConfig;
import aldero.workbench.workspace.MydoggyConfig;
import aldero.workbench.workspace.ObriliaWorkspace;

public class WorkspaceIOTest {
	@Test
	public void aSavedWorkspaceLoadsBack() throws Exception {
		File file = File.createTempFile("workspace", ".hws");
		try {
			new WorkspaceIO().save(new ObriliaWorkspace(new MainFrameConfig(10, 20, 640, 480),
				new MydoggyConfig("selected.LEFT=Functions\ndivider.middle=300\n")), file);
			ObriliaWorkspace loaded = new WorkspaceIO().load(file);
			assertEquals(10, loaded.getMainFrameConfig().getX());
			assertEquals(20, loaded.getMainFrameConfig().getY());
			assertEquals(640, loaded.getMainFrameConfig().getWidth());
			assertEquals(480, loaded.getMainFrameConfig().getHeight());
			assertEquals("selected.LEFT=Functions\ndivider.middle=300\n", loaded.getMydoggyConfig().getXmlConfig());
		} finally {
			file.delete();
		}
	}

	@Test
	public void aMissingWorkspaceGivesACentredDefaultFrame() {
		ObriliaWorkspace loaded = new WorkspaceIO().load(new File("no-such-workspace.hws"));
		assertEquals(-1, loaded.getMainFrameConfig().getX());
		assertEquals(800, loaded.getMainFrameConfig().getWidth());
		assertEquals(800, loaded.getMainFrameConfig().getHeight());
	}
}
