package obrilia;

import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DecompileView extends BaseView
{
    /**
     * Package-visible so CommentFocusListener can read the selection; the selected Symbol is what
     * every refresh works on.
     */
    JComboBox functionCombo;
    /**
     * Tab bodies; replaceContent swaps their single child on each refresh.
     */
    private JPanel asmPanel;
    private JPanel finalPanel;
    private JPanel sourcePanel;
    private JTabbedPane tabs;

    private JTextField signatureField;

    private JCheckBox infixCheck;
    private JCheckBox primitiveCheck;
    /**
     * Package-visible for CommentFocusListener, which stores this text as the selected function's
     * comment when focus leaves the area.
     */
    JTextArea commentArea;

    public DecompileView(EventBus bus, JFrame frame)
    {
        super(bus, frame);
    }

    /**
     * Builds a fresh component tree and reassigns every component field, so the components from an
     * earlier analysis are no longer used by this view.
     */
    private JPanel buildLayout()
    {
        JPanel topContainer = new JPanel();
        topContainer.setLayout(new BoxLayout(topContainer, BoxLayout.Y_AXIS)); // will turn JPanel into a vertical box
        topContainer.add(createToolbar());
        topContainer.add(createSignaturePanel());
        topContainer.add(createOptionsPanel());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(topContainer, BorderLayout.NORTH);
        tabs = new JTabbedPane();

        asmPanel = new JPanel(new BorderLayout());
        finalPanel = new JPanel(new BorderLayout());
        sourcePanel = new JPanel(new BorderLayout());

        asmPanel.add(new JLabel("asm blocks"));
        finalPanel.add(new JLabel("final blocks"));
        sourcePanel.add(new JLabel("final source code"));

        tabs.add("Asm blocks", asmPanel);
        tabs.add("Final blocks", finalPanel);
        tabs.add("Final source code", sourcePanel);
        panel.add(tabs, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createOptionsPanel()
    {
        // Either checkbox re-renders the current function at once, because createPrintOptions
        // reads their state on every format call.
        ActionListener listener = actionEvent -> refreshDecompilation();
        infixCheck = new JCheckBox("infix");
        primitiveCheck = new JCheckBox("primitive types");
        infixCheck.addActionListener(listener);
        // Initial states come from Config.current; the listeners only re-render and do not write
        // Config.
        infixCheck.setSelected(Config.current.printInfix);
        primitiveCheck.setSelected(Config.current.printPrimitiveTypes);
        primitiveCheck.addActionListener(listener);
        JPanel panel = new JPanel();
        panel.add(infixCheck);
        panel.add(primitiveCheck);
        return panel;
    }

    private JPanel createSignaturePanel()
    {
        // Two rows: label, stretching read-only signature field and Change button on row 0; label
        // and comment area on row 1. Since one constraints object is reused, weightx, fill and
        // anchor are reset between cells.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 2, 2, 2);
        g.anchor = GridBagConstraints.NORTHWEST;
        g.gridx = 0;
        g.gridy = 0;
        panel.add(new JLabel("Signature:"), g);
        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        signatureField = new JTextField("void f()");
        signatureField.setEditable(false);
        panel.add(signatureField, g);
        // Reset so the button keeps its preferred size instead of inheriting the field's stretch.
        g.weightx = 0;
        g.fill = GridBagConstraints.NONE;
        g.gridx = 2;
        g.anchor = GridBagConstraints.NORTHEAST;
        JButton button = new JButton("Change");
        button.addActionListener(actionEvent -> {
            showChangeDialog();
        });
        panel.add(button, g);
        g.anchor = GridBagConstraints.NORTHWEST;
        g.gridy = 1;
        g.gridx = 0;
        panel.add(new JLabel("Comment:"), g);
        g.gridx = 1;
        // REMAINDER lets the comment area extend under the Change button's column.
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.weightx = 1;
        g.fill = GridBagConstraints.BOTH;
        commentArea = new JTextArea(3, 10);
        commentArea.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        commentArea.addFocusListener(new CommentFocusListener(this));
        panel.add(commentArea, g);
        return panel;
    }

    @Subscribe
    public void onAnalysisDone(AnalysisDoneEvent event)
    {
        // Posted off the dispatch thread, so the components are built on it; it also replaces
        // all fields set by buildLayout, so it must run before any other handler uses them.
        assert !SwingUtilities.isEventDispatchThread();
        // Within the task, refreshFunctionList must run before refreshSignature, which reads the
        // combo's selection.
        SwingUtilities.invokeLater(() -> {
            setContent(buildLayout());
            refreshFunctionList();
            refreshSignature();
        });
    }

    @Subscribe
    public void onFunctionSelected(FunctionSelectedEvent event)
    {
        // Bus events may arrive on any thread; invokeLater satisfies showFunction's Swing-thread
        // assertion.
        SwingUtilities.invokeLater(() -> {
            showFunction(event.getSymbol());
        });
    }

    @Subscribe
    public void onSymbolSelected(FunctionDecompiledEvent event)
    {
        SwingUtilities.invokeLater(() -> {
            showFunction(event.getSymbol());
        });
    }

    @Subscribe
    public void onSymbolsChanged(SymbolsChangedEvent event)
    {
        SwingUtilities.invokeLater(() -> {
            // The list is rebuilt first so the changed symbol is listed before it is selected and
            // shown.
            refreshFunctionList();
            showFunction(event.getSymbol());
        });
    }

    private void refreshFunctionList()
    {
        // Restored by address rather than by the Symbol object, so a newly listed symbol at the
        // same address is reselected. With no match, the new DefaultComboBoxModel keeps its
        // default selection, the first item when the list is not empty.
        Symbol last = (Symbol) functionCombo.getSelectedItem();
        List<Symbol> symbols = new ArrayList<>();
        for (Symbol symbol : program.getFunctionSymbols())
            symbols.add(symbol);
        functionCombo.setModel(new DefaultComboBoxModel<>(new Vector<>(symbols)));
        if (last != null) {
            for (Symbol sym : symbols) {
                if (last.getAddress().equals(sym.getAddress())) {
                    // Setting the selection fires the combo's action listener, so the signature
                    // and comment are refreshed as a side effect.
                    functionCombo.setSelectedItem(sym);
                    break;
                }
            }
        }
    }

    private JPanel createToolbar()
    {
        JPanel panel = new JPanel();
        functionCombo = new JComboBox();
        panel.add(functionCombo);
        // Changing the function only refreshes the signature and comment; the tabs are updated
        // through showFunction or the option checkboxes.
        functionCombo.addActionListener(actionEvent -> onFunctionChanged());
        JButton decompile = new JButton("Decompile");
        panel.add(decompile);
        decompile.addActionListener(actionEvent -> new DecompileWorker(this).execute());
        return panel;
    }

    private void onFunctionChanged()
    {
        refreshSignature();
    }

    private void refreshSignature()
    {
        Symbol symbol = (Symbol) functionCombo.getSelectedItem();
        // A function with no signature yet gets one, so there is always one to print and change.
        FunctionType nullable = program.requireFunction(symbol);
        signatureField.setText(new SignaturePrinter(null).toSignatureString(nullable));
        // Overwrites the area with the stored comment for the selected function; text not yet
        // saved on focus loss is replaced.
        commentArea.setText(program.getComment(symbol));
    }

    private void showChangeDialog()
    {
        // Application-modal, so setVisible below blocks until Ok or Cancel disposes the dialog.
        JDialog dialog = new JDialog(WindowUtil.findWindow(tabs), "Change signature", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Symbol symbol = (Symbol) functionCombo.getSelectedItem();
        FunctionType type = program.requireFunction(symbol);
        // The editor works on a builder seeded from the current type; the program is changed only
        // when Ok is pressed.
        FunctionBuilder builder = new FunctionBuilder(type);
        dialog.setLayout(new BorderLayout());
        FunctionEditorPanel editor = new FunctionEditorPanel(builder);
        dialog.add(editor.getComponent(), BorderLayout.CENTER);
        JButton okay = new JButton("Ok");
        JButton cancel = new JButton("Cancel");
        okay.addActionListener(actionEvent -> {
            // Stores the edited type for the symbol captured when the dialog was opened.
            program.setFunctionType(symbol, editor.getFunction());
            dialog.dispose();
        });
        cancel.addActionListener(actionEvent -> {
            dialog.dispose();
        });

        JPanel panel = new JPanel();
        panel.add(okay);
        panel.add(cancel);
        dialog.add(panel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
    }

    final void decompileSelected()
    {
        Symbol symbol = (Symbol) functionCombo.getSelectedItem();
        program.decompile(Sets.newHashSet(symbol));
    }

    private void showFunction(Symbol symbol)
    {
        assert SwingUtilities.isEventDispatchThread();
        functionCombo.setSelectedItem(symbol);
        refreshDecompilation();
    }

    private void refreshDecompilation()
    {
        assert SwingUtilities.isEventDispatchThread();
        Symbol symbol = (Symbol) functionCombo.getSelectedItem();
        refreshSignature();
        FunctionEntry fn = program.getFunctionEntry(symbol);
        DecompileResult result = fn.getDecompileResult();
        if (result != null) {
            // Built once and reused as the fallback text for all three tabs; "0x" is placed before
            // the address's own string form.
            String header = "Decompilation of '" + symbol.getName() + "' at 0x" + symbol.getAddress() + " failed with\n" + result.getError();
            if (result.getAsmGraph() != null) {
                Component listing = createAsmBlocksPanel(result.getAsmGraph());
                replaceContent(listing, asmPanel);
            } else {
                assert (result.getError() != null);
                replaceContent(new JLabel(StringUtil2.toHtmlMultiline(header)), asmPanel);
            }
            if (result.getFinalGraph() != null) {
                Component listing = createFinalBlocksPanel(result.getFunction(), result.getFinalGraph());
                replaceContent(listing, finalPanel);
            } else {
                assert (result.getError() != null);
                replaceContent(new JLabel(StringUtil2.toHtmlMultiline(header)), finalPanel);
            }
            if (result.getFunction() != null && result.getFunction().getFinalPass() != null) {
                Component listing = createSourcePanel(result.getFunction());
                replaceContent(listing, sourcePanel);
            } else {
                assert (result.getError() != null);
                replaceContent(new JLabel(StringUtil2.toHtmlMultiline(header)), sourcePanel);
            }
        }
        // replaceContent only invalidates each tab body, so the tab pane is invalidated and
        // repainted once after all three are replaced.
        tabs.invalidate();
        tabs.repaint();
    }

    private Component createSourcePanel(Decompiler analyzer)
    {
        // The whole rendered text is split on newlines into one plain row per line; no
        // function-start rows are recorded, so functionLines stays empty.
        ListingState state = new ListingState();
        PrintOptions options = createPrintOptions();
        String text = analyzer.render(options);
        for (String string : StringUtil2.split(text, '\n')) {
            state.lines.add(new TextRow(new TextSpan(string, TextStyles.NORMAL)));
        }
        return createScrollPanel(state);
    }

    private Component createScrollPanel(ListingState listing)
    {
        TextView view = new TextView(listing.lines);
        TextViewer listener = new TextViewer(view);
        listener.getHighlighter().setExtraLines(listing.functionLines);
        JScrollPane scrollPane = new JScrollPane(view);
        // One wheel or arrow step scrolls by one text row.
        scrollPane.getVerticalScrollBar().setUnitIncrement(view.rowHeight);
        return listener.wrap(scrollPane, scrollPane);
    }

    private Component createFinalBlocksPanel(Decompiler analyzer, FlagSetter cfg)
    {
        ListingState listing = new ListingState();
        // The cast is needed because getBlocks is used here as a raw List.
        for (BasicBlock2 basicBlock : (List<BasicBlock2>) cfg.getBlocks()) {
            appendBlock(basicBlock, analyzer, listing);
        }
        return createScrollPanel(listing);
    }

    private void appendBlock(BasicBlock2 basicBlock, Decompiler analyzer, ListingState listing)
    {
        // For the entry block, the value recorded is the line count right after its label is
        // appended; for example, if the label is the first row, 1 is recorded.
        boolean isStart = analyzer.getEntryId() == basicBlock.getId();
        listing.lines.add(new TextRow(new TextSpan("L" + basicBlock.getId() + ':', TextStyles.LABEL)));
        if (isStart) {
            listing.functionLines.add(listing.lines.size());
        }
        // Statements come first, then branches, and each block ends with a blank row.
        for (Stmt statement : basicBlock.statements) {
            String asString = formatStatement(analyzer, statement);
            listing.lines.add(new TextRow(new TextSpan(asString, TextStyles.NORMAL)));
        }
        for (Branch statement : basicBlock.branches) {
            String string = formatStatement(analyzer, statement);
            listing.lines.add(new TextRow(new TextSpan(string, TextStyles.NORMAL)));
        }
        listing.lines.add(new TextRow());
    }

    private String formatStatement(Decompiler analyzer, Stmt statement)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            PrintOptions options = createPrintOptions();
            new CodeGenerator(analyzer, analyzer.getMethodInfo(), new IndentedWriter(printWriter),
                    null, options, DecompilerContext.INSTANCE.createContext()).emitStatement(statement, 1);
        } finally {
            FileUtils.close(printWriter);
        }
        return writer.toString();
    }

    private PrintOptions createPrintOptions()
    {
        // printVerboseTypes comes only from Config; there is no control for it in this view.
        return new PrintOptions(infixCheck.isSelected(), primitiveCheck.isSelected(), Config.current.printVerboseTypes);
    }

    /**
     * Same as the Stmt overload but emits a jump; the call for a Branch variable binds here
     * because overloads are chosen by static type.
     */
    private String formatStatement(Decompiler analyzer, Branch statement)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            PrintOptions options = createPrintOptions();
            new CodeGenerator(analyzer, analyzer.getMethodInfo(), new IndentedWriter(printWriter),
                    null, options, DecompilerContext.INSTANCE.createContext()).emitJump(statement, 1);
        } finally {
            FileUtils.close(printWriter);
        }
        return writer.toString();
    }

    private Component createAsmBlocksPanel(ControlFlowGraph graph)
    {
        ListingState listing = new ListingState();
        // The cast is needed because getBlocks is used here as a raw List.
        for (Block block : (List<Block>) graph.getBlocks()) {
            appendAsmBlock(block, listing);
        }
        return createScrollPanel(listing);
    }

    private void replaceContent(Component component, JPanel panel)
    {
        panel.removeAll();
        panel.add(component, BorderLayout.CENTER);
        panel.invalidate();
        panel.repaint();
    }

    private void appendAsmBlock(Block block, ListingState listing)
    {
        listing.lines.add(new TextRow(new TextSpan("L" + block.getBlockId() + ':', TextStyles.LABEL)));
        for (AsmLine statement : block.getStatements()) {
            // Checked only when assertions are enabled: every line must have a determined kind
            // before it is formatted.
            assert !statement.getKind().isUndetermined();
            appendAsmLine(listing, statement);
        }
        listing.lines.add(new TextRow());
    }

    private void appendAsmLine(ListingState listing, AsmLine statement)
    {
        List<TextSpan> spans = new ArrayList<>();
        SpanStyle style = TextStyles.NORMAL;
        // The two-space lead indents each asm line under its L<id>: label.
        spans.add(new TextSpan("  ", style));
        spans.add(new TextSpan(statement.formatTextWith(true, true), style));
        listing.lines.add(new TextRow(spans));
    }
}
