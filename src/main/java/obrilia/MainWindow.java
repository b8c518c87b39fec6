/*
 * Main application frame: builds the dockable tool windows, the menu bar and the status bar, then
 * opens programs and starts loading them. It talks to the rest of the program through the shared
 * EventBus. It posts program-loaded, program-closed and log events, and subscribes to loading,
 * analysis-done, closed, opened and error events to update the title and menu state. Opening a
 * program first closes any current one and may ask whether to treat an unknown file as a COM file.
 * It then restores the saved workspace layout, announces the program and starts a background
 * ProgramLoadTask. A recent-files list stored under the configured home directory feeds the Reopen
 * menu and the file chooser's starting directory.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.noos.xing.mydoggy.plaf.ui.cmp.ExtendedTableLayout;

import aldero.workbench.globalPreferences.RecentFiles;
import aldero.workbench.workspace.ObriliaWorkspace;
import aldero.workbench.workspace.MainFrameConfig;
import aldero.workbench.workspace.MydoggyConfig;

public class MainWindow
{
    @Nonnull
    private final EventBus          bus;
    private final JFrame            frame;
    private MyDoggyToolWindowManager toolWindowManager;
    private JMenuItem               closeItem;
    private JMenuItem               saveItem;
    /**
     * Set only in openProgram after the format check; the title handlers and saveWorkspace read
     * it.
     */
    private LoadedProgram           currentProgram;
    private JMenu                   reopenMenu;
    private final RecentFilesLoader recentFiles;

    public MainWindow(@Nonnull final EventBus bus, @Nonnull LoadedProgram program)
    {
        // openProgram asserts it is on the event dispatch thread, so this constructor must be
        // called there.
        this(bus);
        openProgram(program);
    }

    public MainWindow(@Nonnull final EventBus bus)
    {
        this.bus = Objects.requireNonNull(bus);
        this.recentFiles = new RecentFilesLoader();

        // createFrame also assigns toolWindowManager, closeItem, saveItem and reopenMenu, which
        // later methods and the event handlers rely on.
        frame = createFrame(bus);
        ProgressDialogManager progressManager = new ProgressDialogManager(frame);
        MonitorProvider.setProvider(() -> new ProgressFactory(progressManager));
        // Alternating row color for tables.
        UIManager.put("Table.alternateRowColor", Color.getHSBColor(1 / 10F, 0.15F, 1F));

        frame.setVisible(true);
        frame.toFront();

        // Registered only after the frame and menu items exist, because the handlers use closeItem
        // and saveItem.
        bus.register(this);

        updateTitle("");
        // A program named in the configuration is recorded as recent and opened on a later
        // event-thread turn, after the frame is visible.
        if (Config.current.executable != null)
        {
            addRecentFile(Config.current.executable);
            LoadedProgram program = new LoadedProgram(bus, Config.current.executable, Config.current.infoFile, new DumpFiles(Config.current.outputDir));
            SwingUtilities.invokeLater(() -> openProgram(program));
        }
        else
        {
            // With no program the window gets a fixed 800 by 800 size; applyFrameConfig resizes it
            // once a program is opened.
            frame.setSize(800, 800);
            centerWindow();
            bus.post(new LogEvent(Severity.INFO, "Please open a program ..."));
        }
    }

    private void openProgram(LoadedProgram program)
    {
        assert SwingUtilities.isEventDispatchThread();
        if (currentProgram != null)
        {
            // Closing only posts ProgramClosedEvent; subscribers react to it.
            closeProgram();
        }
        if (!program.hasKnownFormat())
        {
            String msg = "The format of this program is unknown. " +
                "Do you want to treat this file as an MS-DOS COM file?";
            String title = "Treat as MS-DOS COM file?";
            // Cancelling returns without opening anything.
            if (JOptionPane.showConfirmDialog(frame, msg, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            {
                program.treatAsComFile();
            }
            else
                return;
        }
        currentProgram = program;
        // The layout is restored before the program is announced and loading starts.
        applyWorkspace();

        bus.post(new ProgramLoadedEvent(program));

        // Loading runs on a worker thread, so the event thread stays responsive.
        new ProgramLoadTask(this, program).execute();
    }

    private void applyWorkspace()
    {
        // Try to restore the window layout.
        ObriliaWorkspace workspace = new WorkspaceIO().load(currentProgram.getWorkspaceFile());
        restoreToolWindowLayout(workspace.getMydoggyConfig());
        applyFrameConfig(workspace.getMainFrameConfig());
    }

    private void applyFrameConfig(MainFrameConfig cfg)
    {
        frame.setSize(cfg.getWidth(), cfg.getHeight());
        // An x of -1 means no saved position, so the window is centred using the size just set.
        if (cfg.getX() == -1)
        {
            centerWindow();
        }
        else
        {
            frame.setLocation(cfg.getX(), cfg.getY());
        }
    }

    private void centerWindow()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = frame.getSize().width;
        int height = frame.getSize().height;
        // For example, an 800-pixel-wide frame on a 1920-pixel-wide screen gets x = (1920 - 800) /
        // 2 = 560.
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;
        frame.setLocation(x, y);
    }

    private void updateTitle(String info)
    {
        frame.setTitle("obrilia " + info);
    }

    @Subscribe
    public void onProgramLoading(ProgramLoadingEvent event)
    {
        // An EventBus handler runs on the thread that posted the event, so the title change is
        // queued onto the event dispatch thread.
        SwingUtilities.invokeLater(() ->updateTitle("loading '" + StringUtil2.shortenPath(currentProgram.getFile(), 20) + "'"));
    }

    @Subscribe
    public void onProgramLoaded(AnalysisDoneEvent event)
    {
        SwingUtilities.invokeLater(() ->updateTitle("'" + StringUtil2.shortenPath(currentProgram.getFile(), 20) + "'"));
    }

    @Subscribe
    public void onProgramClosed(ProgramClosedEvent event)
    {
        // Both items were created in createMenuBar and start disabled.
        closeItem.setEnabled(false);
        saveItem.setEnabled(false);
    }

    @Subscribe
    public void onProgramOpened(ProgramLoadedEvent event)
    {
        closeItem.setEnabled(true);
        saveItem.setEnabled(true);
    }

    @Subscribe
    public void onError(ErrorEvent event)
    {
        // Error events are reposted as log events, so they appear with the other log messages.
        bus.post(new LogEvent(Severity.ERROR, event.getMessage()));
    }

    private JFrame createFrame(EventBus bus)
    {
        JFrame f = new JFrame("obrilia");

        toolWindowManager = createToolWindows(bus, f);
        MyDoggyToolWindowManager mgr = toolWindowManager;

        f.setJMenuBar(createMenuBar());

        // Three rows and three columns: zero-size borders around one cell that fills the rest
        // (-1.0), and the tool window manager is placed in that centre cell.
        JPanel cmp = new JPanel(new ExtendedTableLayout(new double[][] {
            { 0, -1.0, 0},
            { 0, -1.0, 0},
            }));
        cmp.add(mgr, "1,1,");

        Container cp = f.getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(cmp, BorderLayout.CENTER);
        cp.add(new StatusBar(bus).getComponent(), BorderLayout.SOUTH);
        // Closing the window closes the current program and then exits.
        f.addWindowListener(new MainWindowCloser(this));
        WindowUtil.setAppIcons((Window) f);
        f.pack();
        return f;
    }

    private MyDoggyToolWindowManager createToolWindows(EventBus b, JFrame f)
    {
        MyDoggyToolWindowManager mgr = new MyDoggyToolWindowManager();

        // Each panel receives the bus and the frame.
        addToolWindow(mgr, ToolPanelKind.GLOBAL_ASM,            ToolWindowAnchor.LEFT, new DataMarkPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.DECOMPILE,             ToolWindowAnchor.RIGHT, new DecompileView(b, f));
        addToolWindow(mgr, ToolPanelKind.GBA_PROBLEMS,          ToolWindowAnchor.BOTTOM, new IssuesPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.FUNCTIONS,             ToolWindowAnchor.LEFT, new FunctionListPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.CALL_REFERENCE,        ToolWindowAnchor.RIGHT, new CallReferencesView(b, f));
        addToolWindow(mgr, ToolPanelKind.GLOBAL_REFERENCE,      ToolWindowAnchor.RIGHT, new GlobalReferencesPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.ADDRESS_INFO,          ToolWindowAnchor.RIGHT, new FunctionInfoView(b, f));
        addToolWindow(mgr, ToolPanelKind.SYMBOLS,               ToolWindowAnchor.RIGHT, new SymbolsPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.SECTIONS,              ToolWindowAnchor.RIGHT, new SectionsPanel(b, f));
        addToolWindow(mgr, ToolPanelKind.STATUS_EVENTS,         ToolWindowAnchor.BOTTOM, new EventLogPanel(b, f));

        ToolWindow[] tws = mgr.getToolWindows();
        for (ToolWindow tw : tws)
        {
            tw.setAvailable(true);
        }

        return mgr;
    }

    private void addToolWindow(MyDoggyToolWindowManager mgr, ToolPanelKind kind, ToolWindowAnchor loc, BaseView panel)
    {
        // The placeholder label is registered as the content, then the first tab's component is
        // replaced by the panel's own component.
        JLabel content = new JLabel("initializing ...");
        mgr.registerToolWindow(kind.title, kind.title, null, content, loc).getToolWindowTabs()[0].setComponent(panel.getPanel());
    }

    private JMenuBar createMenuBar()
    {
        JMenu fileMenu = new JMenu("File");
        JMenuItem itemOpen = createMenuItem("Open Program ...", actionEvent ->
        {
            // The chooser starts in the folder of the first recent file.
            JFileChooser chooser = new JFileChooser(defaultDirectory());
            int returnVal = chooser.showOpenDialog(frame);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = chooser.getSelectedFile();
                openFile(selectedFile);
            }
        });

        // Disabled until a ProgramLoadedEvent enables it.
        closeItem = createMenuItem("Close Program", e -> closeProgram());
        closeItem.setEnabled(false);

        saveItem = createMenuItem("Save Workspace", e -> saveWorkspace());
        saveItem.setEnabled(false);

        fileMenu.add(itemOpen);
        fileMenu.add(closeItem);
        reopenMenu = new JMenu("Reopen");
        // reopenMenu must be created before this call fills it.
        refreshRecentFiles();
        fileMenu.add(reopenMenu);
        fileMenu.add(saveItem);
        fileMenu.add(createMenuItem("Quit", e -> quit()));

        JMenu helpMenu = new JMenu("Help");

        helpMenu.add(createMenuItem("About", e ->
        {
            JOptionPane.showMessageDialog((Component) e.getSource(),
                new JLabel("<html><font size=+2>obrilia</font><p>Version: 2.0 (2020-12-30)" +
                    "<br/> Copyright 2003-2020 Alex Sample<br/><p><p>Uses icons from the \"Tango Icon Library\".</p>" +
                    "<p>Uses the Droid Sans Mono (www.droidfonts.com).</p>" +
                    "<p>Uses the TableLayout from Jordan Example.</p>" +
                    "<p>Uses MyDoggy from Chris Demo (mydoggy.sourceforge.net).</p></html>"),
                "About obrilia",
                JOptionPane.INFORMATION_MESSAGE);
        }));

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        return menuBar;
    }

    private File defaultDirectory()
    {
        RecentFilesLoader fl = new RecentFilesLoader();
        RecentFiles rf = fl.load(recentFilesFile());
        List<File> paths = rf.getRecentFilesSorted();
        // The parent folder of the first sorted entry is used; with no recent files the process
        // working directory is used instead.
        if (!paths.isEmpty())
            return paths.get(0).getParentFile();
        else
            return new File(System.getProperty("user.dir"));
    }

    private void refreshRecentFiles()
    {
        RecentFiles rf = recentFiles.load(recentFilesFile());

        // The menu is cleared first so rebuilding does not duplicate entries.
        reopenMenu.removeAll();
        List<File> paths = rf.getRecentFilesSorted();
        reopenMenu.setEnabled(!paths.isEmpty());
        for (File file : paths)
        {
            // Each item captures its own file, so choosing it reopens that path.
            reopenMenu.add(createMenuItem(file.getPath(), e -> reopenFile(file)));
        }
    }

    private void addRecentFile(File file)
    {
        File f = recentFilesFile();
        // Load, add, save, then rebuild the Reopen menu so it reflects the saved list.
        RecentFiles rf = recentFiles.load(f);
        rf.addFile(file);
        recentFiles.save(rf, f);
        refreshRecentFiles();
    }

    private void openFile(File file)
    {
        addRecentFile(file);
        // The info file is looked up next to the program file, using the .info suffix.
        openProgram(new LoadedProgram(bus, file, FileUtils.siblingWithSuffix(file, ".info"), new DumpFiles(Config.current.outputDir)));
    }

    final void closeProgram()
    {
        bus.post(new ProgramClosedEvent());
    }

    private void reopenFile(File file)
    {
        openFile(file);
    }

    private JMenuItem createMenuItem(String title, ActionListener onAction)
    {
        JMenuItem m = new JMenuItem(title);
        m.addActionListener(onAction);
        return m;
    }

    private void restoreToolWindowLayout(MydoggyConfig config)
    {
        // A null layout means nothing was saved, so the manager's current layout stays in place.
        if (config.getXmlConfig() != null)
        {
            // The saved layout string is encoded as UTF-8 and replayed through the manager's
            // persistence delegate.
            ByteArrayInputStream in = new ByteArrayInputStream(config.getXmlConfig().getBytes(StandardCharsets.UTF_8));
            try
            {
                toolWindowManager.getPersistenceDelegate().apply(in);
            }
            finally
            {
                FileUtils.close((Closeable) in);
            }
        }
    }

    private void saveWorkspace()
    {
        ObriliaWorkspace workspace = buildWorkspace();
        // Saves the current frame bounds and tool window layout to the current program's workspace
        // file.
        new WorkspaceIO().save(workspace, currentProgram.getWorkspaceFile());
    }

    private ObriliaWorkspace buildWorkspace()
    {
        MainFrameConfig mainWindow = new MainFrameConfig(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        return new ObriliaWorkspace(mainWindow, captureToolWindowLayout());
    }

    private MydoggyConfig captureToolWindowLayout()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // The persistence delegate writes the layout into memory, and the text is decoded
            // below.
            toolWindowManager.getPersistenceDelegate().save(out);
        }
        finally
        {
            FileUtils.close(out);
        }
        try
        {
            // "utf8" is a charset name every JVM supports, so the checked exception is only
            // rethrown unchecked.
            return new MydoggyConfig(out.toString("utf8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    final void quit()
    {
        // Ends the JVM at once with exit status 1.
        System.exit(1);
    }

    private File recentFilesFile()
    {
        return new File(Config.current.home, "recentFiles.xml");
    }
}
