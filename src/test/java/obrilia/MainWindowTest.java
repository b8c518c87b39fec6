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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives MainWindow as a user does, under a (virtual) display: File > Open through the file chooser,
 * -e at the start, the function list and the decompile view, Reopen, Save Workspace, marking data in
 * the global assembly view, and the MS-DOS COM question.
 */
public class MainWindowTest {
	private static final long TIMEOUT_MS = 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;
	private final MethodContext savedProgress = MonitorProvider.getFactory();
	private final List<Object> events = new CopyOnWriteArrayList<>();
	private JFrame frame;

	/** Starts the window as CommandLineDriver does for the GUI, with the given further arguments. */
	private void startWindow(String... args) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList("--home", tmp.newFolder("home").getPath(), "--output-dir", tmp.newFolder("out").getPath()));
		all.addAll(Arrays.asList(args));
		Config.parseArgs(all.toArray(new String[0]));
		MyEventBus bus = new MyEventBus("mainFrame", new Logger3());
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
		// The window shows the progress of later work in its dialogs; other tests get theirs back.
		MonitorProvider.setProvider(() -> savedProgress);
	}

	@Test
	public void openProgramAnalysesItAndFillsTheFunctionList() throws Exception {
		startWindow();
		File program = copy("hello.com");
		openThroughMenu(program);
		String title = onEdt(() -> frame.getTitle());
		assertTrue(title, title.startsWith("obrilia '") && title.endsWith("/hello.com'"));
		assertTrue(onEdt(() -> functionTable().getRowCount()) > 0);
		assertTrue(onEdt(() -> menuItem("File", "Close Program").isEnabled()));
		assertNoErrors();
	}

	@Test
	public void aProgramGivenWithDashEIsOpenedAtStart() throws Exception {
		File program = copy("hello.com");
		startWindow("-e", program.getPath());
		waitFor(() -> loads() > 0 ? Boolean.TRUE : null);
		String title = onEdt(() -> frame.getTitle());
		assertTrue(title, title.endsWith("/hello.com'"));
		assertEquals(program.getAbsolutePath(), onEdt(() -> ((JMenu) menuItem("File", "Reopen")).getItem(0).getText()));
		assertNoErrors();
	}

	@Test
	public void activatingAFunctionDecompilesItIntoTheDecompileView() throws Exception {
		startWindow();
		openThroughMenu(copy("hello.com"));
		int row = decompile("F_0x00000116");
		String source = decompileTab("Final source code");
		assertTrue(source, source.contains(" F_0x00000116(") && source.contains("return ADD(initial_ax, initial_bx);"));
		assertEquals("decompiled", onEdt(() -> functionTable().getValueAt(row, 3)));
		assertNoErrors();
	}

	@Test
	public void theAsmBlocksOfAnAmigaFunctionAreListedAfterItsTranslation() throws Exception {
		startWindow();
		openThroughMenu(copy("hello.hunk"));
		decompile("start");
		String asm = decompileTab("Asm blocks");
		assertTrue(asm, asm.contains("push.l t0") && asm.contains("bsr.s $12(loc)"));
		assertNoErrors();
	}

	@Test
	public void theFunctionListShowsTheSignatureAtTheFunctionsAddress() throws Exception {
		startWindow();
		openThroughMenu(copy("hello_x86.elf"));
		int row = decompile("add");
		String signature = onEdt(() -> find(frame.getContentPane(), JTextField.class, f -> !f.isEditable()).getText());
		assertTrue(signature, signature.contains(" add("));
		assertEquals(signature, onEdt(() -> functionTable().getValueAt(row, 4)));
		assertNoErrors();
	}

	@Test
	public void reopenListsTheOpenedProgramsNewestFirst() throws Exception {
		startWindow();
		File first = copy("hello.com");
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
		startWindow();
		File program = copy("hello.com");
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
		int done = loads();
		onEdt(() -> {
			((JMenu) menuItem("File", "Reopen")).getItem(0).doClick();
			return null;
		});
		waitFor(() -> loads() > done ? Boolean.TRUE : null);
		assertEquals(new Rectangle(40, 30, 700, 600), onEdt(() -> frame.getBounds()));
		assertEquals("Functions", onEdt(() -> {
			JTabbedPane left = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Functions") >= 0);
			return left.getTitleAt(left.getSelectedIndex());
		}));
		assertNoErrors();
	}

	@Test
	public void markingAByteAsDataAndRerunningDisassemblesItAsData() throws Exception {
		startWindow();
		openThroughMenu(copy("hello.com"));
		onEdt(() -> {
			// Selects the first hex byte of the listing, which is the byte at the entry 0x100.
			TextView asm = globalAsm();
			int charWidth = asm.getFontMetrics(asm.getFont()).charWidth('m');
			for (int row = 0; row < asm.getRows().size(); row++) {
				int column = 0;
				for (TextSpan span : asm.getRows().get(row).getSpans()) {
					if (span instanceof TimestampedEntity) {
						asm.dispatchEvent(new MouseEvent(asm, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
							4 + column * charWidth + 1, row * asm.rowHeight + 1, 1, false, MouseEvent.BUTTON1));
						return null;
					}
					column += span.getText().length();
				}
			}
			throw new AssertionError("no hex byte in the listing");
		});
		JButton mark = onEdt(() -> find(frame.getContentPane(), JButton.class, b -> b.getText().startsWith("Mark code as data")));
		SwingUtilities.invokeLater(mark::doClick);
		JDialog name = waitFor(() -> dialog(JOptionPane.class));
		onEdt(() -> {
			find(name, JButton.class, b -> b.getText().equals("OK")).doClick();
			return null;
		});
		int done = loads();
		onEdt(() -> {
			find(frame.getContentPane(), JButton.class, b -> b.getText().equals("Rerun")).doClick();
			return null;
		});
		waitFor(() -> loads() > done ? Boolean.TRUE : null);
		String listing = onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (TextRow line : globalAsm().getRows())
				text.append(line.getText()).append('\n');
			return text.toString();
		});
		assertTrue(listing, listing.contains("00000100.0+1 data"));
		assertNoErrors();
	}

	@Test
	public void cancellingTheComQuestionForAnUnknownFileLeavesNothingOpen() throws Exception {
		startWindow();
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

	@Test
	public void theGlobalRefsListTheReadOfAnX86Global() throws Exception {
		startWindow();
		openThroughMenu(copy("hello_x86.elf"));
		assertEquals(Arrays.asList("main 08048088.0 READ"), globalRefs());
		assertNoErrors();
	}

	@Test
	public void theGlobalRefsListTheGotSlotThatTheArm64StubTakes() throws Exception {
		startWindow();
		openThroughMenu(copy("hello_arm64.macho"));
		// The stub _exit loads its target through the __got: adrp x16 takes the slot's address.
		assertEquals(Arrays.asList("_exit 0100004000.0 ADDRESS_TAKEN"), globalRefs());
		assertNoErrors();
	}

	/** The rows of the global references table: function, address and access type. */
	private List<String> globalRefs() throws Exception {
		return onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (JTable t : findAll(frame, JTable.class))
				if (t.getColumnCount() > 5 && "Global access type".equals(t.getColumnName(5)))
					for (int row = 0; row < t.getRowCount(); row++)
						rows.add(t.getValueAt(row, 2) + " " + t.getValueAt(row, 3) + " " + t.getValueAt(row, 5));
			return rows;
		});
	}

	private File copy(String name) throws Exception {
		File to = new File(tmp.getRoot(), name);
		Files.copy(MainWindowTest.class.getResourceAsStream("/bin/" + name), to.toPath());
		return to;
	}

	/** File > Open Program ..., choosing the file in the chooser; waits until the analysis is done. */
	private void openThroughMenu(File file) throws Exception {
		int done = loads();
		JMenuItem open = onEdt(() -> menuItem("File", "Open Program ..."));
		SwingUtilities.invokeLater(open::doClick);
		JFileChooser chooser = waitFor(() -> find(dialog(JFileChooser.class), JFileChooser.class));
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> loads() > done ? Boolean.TRUE : null);
		onEdt(() -> null);
	}

	/** Activates the function's row in the function list and waits until its output is written; gives the row. */
	private int decompile(String name) throws Exception {
		// The output is written after the decompiled function is selected in the views.
		int written = logs("Wrote");
		int row = onEdt(() -> rowOf(functionTable(), name));
		onEdt(() -> {
			JTable table = functionTable();
			Rectangle cell = table.getCellRect(row, 2, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		waitFor(() -> logs("Wrote") > written ? Boolean.TRUE : null);
		return row;
	}

	/** The text of a tab of the decompile view. */
	private String decompileTab(String title) throws Exception {
		return onEdt(() -> {
			JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
			StringBuilder text = new StringBuilder();
			for (TextView view : findAll((Container) tabs.getComponentAt(tabs.indexOfTab(title)), TextView.class))
				for (TextRow line : view.getRows())
					text.append(line.getText()).append('\n');
			return text.toString();
		});
	}

	private void assertNoErrors() {
		for (Object e : events)
			assertFalse(e instanceof ErrorEvent ? ((ErrorEvent) e).getMessage() : "", e instanceof ErrorEvent);
	}

	/**
	 * The loads finished so far. The log event of a finished load follows the AnalysisDoneEvent once
	 * all the views have handled that, so the views' updates are queued on the event thread by then.
	 */
	private int loads() {
		return logs("Finished loading");
	}

	private int logs(String prefix) {
		int n = 0;
		for (Object e : events)
			if (e instanceof LogEvent && ((LogEvent) e).getMessage().startsWith(prefix))
				n++;
		return n;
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

	private TextView globalAsm() {
		JTabbedPane left = find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Global asm") >= 0);
		return find((Container) left.getComponentAt(left.indexOfTab("Global asm")), TextView.class);
	}

	private static int rowOf(JTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++)
			if (name.equals(table.getValueAt(row, 2)))
				return row;
		throw new AssertionError("no function " + name);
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
