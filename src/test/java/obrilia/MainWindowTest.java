package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.MyEventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives MainWindow through its menus as a user does, under a (virtual) display: File > Open with
 * the file chooser, the function list, Reopen, Save Workspace and the MS-DOS COM question.
 */
public class MainWindowTest {
	private static final long TIMEOUT_MS = 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;
	private final List<Object> events = new CopyOnWriteArrayList<>();
	private MyEventBus bus;
	private JFrame frame;

	@Before
	public void startWindow() throws Exception {
		Config.parseArgs(new String[] {"--home", tmp.newFolder("home").getPath(), "--output-dir", tmp.newFolder("out").getPath()});
		bus = new MyEventBus("mainFrame", new Logger3());
		Logger3.eventBus = bus;
		bus.register(new Object() {
			@Subscribe
			public void onEvent(Object event) {
				events.add(event);
			}
		});
		new MainWindow(bus);
		frame = onEdt(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f instanceof JFrame && f.getTitle().startsWith("obrilia"))
					return (JFrame) f;
			return null;
		});
		assertNotNull(frame);
	}

	@After
	public void closeWindow() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	@Test
	public void openProgramAnalysesItAndFillsTheFunctionList() throws Exception {
		File program = copy("hello.hunk");
		openThroughMenu(program);
		String title = onEdt(() -> frame.getTitle());
		assertTrue(title, title.startsWith("obrilia '") && title.endsWith("/hello.hunk'"));
		assertTrue(onEdt(() -> functionTable().getRowCount()) > 0);
		assertTrue(onEdt(() -> menuItem("File", "Close Program").isEnabled()));
		assertNoErrors();
	}

	@Test
	public void activatingAFunctionDecompilesItIntoTheDecompileView() throws Exception {
		openThroughMenu(copy("hello.hunk"));
		int selected = count(FunctionSelectedEvent.class);
		onEdt(() -> {
			JTable table = functionTable();
			Rectangle cell = table.getCellRect(0, 2, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		waitFor(() -> count(FunctionSelectedEvent.class) > selected ? Boolean.TRUE : null);
		String source = onEdt(() -> {
			JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Final source code") >= 0);
			StringBuilder text = new StringBuilder();
			for (TextView view : findAll((Container) tabs.getComponentAt(tabs.indexOfTab("Final source code")), TextView.class))
				for (TextRow row : view.getRows())
					text.append(row.getText()).append('\n');
			return text.toString();
		});
		assertTrue(source, source.contains("F_0x00000000("));
		assertEquals("decompiled", onEdt(() -> functionTable().getValueAt(0, 3)));
		assertNoErrors();
	}

	@Test
	public void reopenListsTheOpenedProgramsNewestFirst() throws Exception {
		File first = copy("hello.hunk");
		File second = copy("hello_arm64.elf");
		openThroughMenu(first);
		openThroughMenu(second);
		List<String> items = onEdt(() -> {
			List<String> texts = new ArrayList<>();
			JMenu reopen = (JMenu) menuItem("File", "Reopen");
			for (int i = 0; i < reopen.getItemCount(); i++)
				texts.add(reopen.getItem(i).getText());
			return texts;
		});
		assertEquals(Arrays.asList(second.getPath(), first.getPath()), items);
		assertNoErrors();
	}

	@Test
	public void aSavedWorkspaceIsRestoredWhenTheProgramIsOpenedAgain() throws Exception {
		File program = copy("hello.hunk");
		openThroughMenu(program);
		onEdt(() -> {
			frame.setBounds(40, 30, 700, 600);
			JTabbedPane left = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Functions") >= 0);
			left.setSelectedIndex(left.indexOfTab("Functions"));
			menuItem("File", "Save Workspace").doClick();
			menuItem("File", "Close Program").doClick();
			frame.setBounds(0, 0, 500, 400);
			left.setSelectedIndex(0);
			return null;
		});
		int done = count(AnalysisDoneEvent.class);
		onEdt(() -> {
			((JMenu) menuItem("File", "Reopen")).getItem(0).doClick();
			return null;
		});
		waitFor(() -> count(AnalysisDoneEvent.class) > done ? Boolean.TRUE : null);
		assertEquals(new Rectangle(40, 30, 700, 600), onEdt(() -> frame.getBounds()));
		assertEquals("Functions", onEdt(() -> {
			JTabbedPane left = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Functions") >= 0);
			return left.getTitleAt(left.getSelectedIndex());
		}));
		assertNoErrors();
	}

	@Test
	public void cancellingTheComQuestionForAnUnknownFileLeavesNothingOpen() throws Exception {
		File unknown = copy("unknown.bin");
		JMenuItem open = onEdt(() -> menuItem("File", "Open Program ..."));
		SwingUtilities.invokeLater(open::doClick);
		JFileChooser chooser = waitFor(() -> find(dialog(JFileChooser.class), JFileChooser.class));
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(unknown);
			chooser.approveSelection();
		});
		JDialog question = waitFor(() -> dialog(JOptionPane.class));
		assertEquals("Treat as MS-DOS COM file?", onEdt(() -> question.getTitle()));
		onEdt(() -> {
			find(question, JButton.class, b -> b.getText().equals("Cancel")).doClick();
			return null;
		});
		onEdt(() -> null);
		assertEquals(0, count(ProgramLoadedEvent.class));
		assertFalse(onEdt(() -> menuItem("File", "Close Program").isEnabled()));
		assertEquals("obrilia ", onEdt(() -> frame.getTitle()));
		assertNoErrors();
	}

	private File copy(String name) throws Exception {
		File to = new File(tmp.getRoot(), name);
		Files.copy(MainWindowTest.class.getResourceAsStream("/bin/" + name), to.toPath());
		return to;
	}

	/** File > Open Program ..., choosing the file in the chooser; waits until the analysis is done. */
	private void openThroughMenu(File file) throws Exception {
		int done = count(AnalysisDoneEvent.class);
		JMenuItem open = onEdt(() -> menuItem("File", "Open Program ..."));
		SwingUtilities.invokeLater(open::doClick);
		JFileChooser chooser = waitFor(() -> find(dialog(JFileChooser.class), JFileChooser.class));
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> count(AnalysisDoneEvent.class) > done ? Boolean.TRUE : null);
		onEdt(() -> null);
	}

	private void assertNoErrors() {
		for (Object e : events)
			assertFalse(e instanceof ErrorEvent ? ((ErrorEvent) e).getMessage() : "", e instanceof ErrorEvent);
	}

	private int count(Class<?> type) {
		int n = 0;
		for (Object e : events)
			if (type.isInstance(e))
				n++;
		return n;
	}

	private JTable functionTable() {
		for (JTable t : findAll(frame, JTable.class))
			if (t.getColumnCount() > 4 && "Signature".equals(t.getColumnName(4)))
				return t;
		return null;
	}

	private JMenuItem menuItem(String menu, String item) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			if (!m.getText().equals(menu))
				continue;
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && m.getItem(j).getText().equals(item))
					return m.getItem(j);
		}
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	/** The showing dialog that holds a component of the type, or null. */
	private JDialog dialog(Class<? extends Component> type) throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((Container) w, type) != null)
					return (JDialog) w;
			return null;
		});
	}

	private static <T> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}

	private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		if (root == null)
			return null;
		for (T c : findAll(root, type))
			if (test.test(c))
				return c;
		return null;
	}

	private static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof JMenu)
				found.addAll(findAll(((JMenu) c).getPopupMenu(), type));
			else if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Polls until the call gives a value other than null. */
	private static <T> T waitFor(Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T value = call.call();
			if (value != null)
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
