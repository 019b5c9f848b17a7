/*
 * A dialog for viewing and editing the list of exception sites that Config supplies, and for
 * writing the confirmed entries back to the exception sites file when OK is pressed. The table
 * model keeps two parallel lists. The working text changes on every keystroke in the editor. The
 * confirmed text changes only when stopCellEditing accepts a URL: https is accepted directly,
 * while http and file need the user to agree to a warning prompt. Cancel sets a flag on the table
 * so the edit in progress is not validated, then closes without writing. enableButtons swaps the
 * scroll pane between the table and a placeholder text, and enables Add and Remove only when the
 * file or its directory is writable.
 */
package com.sun.deploy.panel;

import com.sun.deploy.config.Config;
import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.ui.AppInfo;
import com.sun.deploy.ui.DialogTemplate;
import com.sun.deploy.uitoolkit.ToolkitStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 *
 * Exception List Dialog Box
 *
 */
public class ExceptionListDialog extends JDialog
        implements ActionListener, ChangeListener, ListSelectionListener {

    /**
     * Builds and packs the dialog without showing it, so the caller decides when to make it
     * visible.
     */
    public ExceptionListDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Order matters here: EmptyText reads the table's background in its constructor, and
     * enableButtons at the end needs the scroll pane, table, model and buttons to exist.
     */
    private void initComponents() {

        Box mainvbox = Box.createVerticalBox();
        // makeButton registers this dialog as listener and sets a mnemonic; OK and Cancel are
        // built directly and get no mnemonic.
        _addBtn = makeButton("jcp.add.button");
        _removeBtn = makeButton("jcp.remove.button");
        _okBtn = new JButton(getMessage("deploy.jre.ok.button"));
        _okBtn.addActionListener(this);
        _cancelBtn = new JButton(getMessage("deploy.jre.cancel.button"));
        _cancelBtn.addActionListener(this);

        _exceptionTableModel = new EListTableModel(this);
        _exceptionTable = new ETable(this, _exceptionTableModel);
        _sp = new JScrollPane();
        _sp.setViewportView(_exceptionTable);
        // Must come after the table is created, because EmptyText copies the table's background
        // color.
        _emptyViewComponent = new EmptyText(this);

        setTitle(getMessage("jcp.exception.list.title"));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });

        _addBtn.setToolTipText(getMessage("jcp.add.button.tooltip"));
        _removeBtn.setToolTipText(getMessage("jcp.remove.button.tooltip"));
        DialogTemplate.resizeButtons(new JButton[] { _addBtn, _removeBtn });

        // to make the table height higher...
        Dimension scrollablePrefSize = new Dimension(400, 160);
        // The table border is drawn in the table's own foreground color.
        _exceptionTable.setBorder(new LineBorder(_exceptionTable.getForeground()));
        _exceptionTable.setPreferredScrollableViewportSize(scrollablePrefSize);

        //####### buttons ############
        Box buttonHBox = Box.createHorizontalBox();
        buttonHBox.add(Box.createHorizontalGlue());
        buttonHBox.add(_addBtn);
        buttonHBox.add(Box.createHorizontalStrut(5));
        buttonHBox.add(_removeBtn);
        Border buttonHBoxBorder = new EmptyBorder(0, 0, 6, 0);
        buttonHBox.setBorder(buttonHBoxBorder);

        //################################
        //    add components
        //################################
        JSmartTextArea top = new JSmartTextArea(getMessage("jcp.exception.list.text"));
        top.setBorder(new EmptyBorder(15,15,15,15));
        mainvbox.add(top);
        _sp.setBorder(new EmptyBorder(0,15,0,15));
        mainvbox.add(_sp);
        buttonHBox.setBorder(new EmptyBorder(0,15,0,15));
        mainvbox.add(buttonHBox);

        // OK/Cancel button at bottom of dialog
        JPanel innerButtonPanel = new JPanel();
        innerButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        DialogTemplate.resizeButtons(new JButton[] { _okBtn, _cancelBtn });
        innerButtonPanel.add(_okBtn);
        innerButtonPanel.add(_cancelBtn);

        // bottom detail panel
        JPanel bottomCMPanel = new JPanel(new BorderLayout());
        bottomCMPanel.setBorder(new EmptyBorder(0, 15, 15, 15));
        JSmartTextArea bottomCMTextArea = new JSmartTextArea(
                getMessage("jcp.exception.list.detail"));
        URL imageURL = ClassLoader.
            getSystemResource("com/sun/deploy/resources/image/open_lock16.png");
        JLabel imageLbl = new JLabel(new ImageIcon(imageURL));
        imageLbl.setVerticalAlignment(SwingConstants.TOP);
        imageLbl.setBorder(new EmptyBorder(0,5,5,5));
        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.add(imageLbl, BorderLayout.NORTH);
        bottomCMPanel.add(imagePanel, BorderLayout.WEST);
        bottomCMPanel.add(bottomCMTextArea, BorderLayout.CENTER);

        mainvbox.add(bottomCMPanel); // bottom detail panel
        mainvbox.add(innerButtonPanel); // OK/Cancel button


        // set default button
        getRootPane().setDefaultButton(_okBtn);
        getContentPane().add(mainvbox, BorderLayout.CENTER);

        // update button on selection change
        _exceptionTable.getSelectionModel().addListSelectionListener(this);
        // Column 1 gets the URL renderer and editor; column 0 keeps JTable's default renderer,
        // which it picks from getColumnClass returning ImageIcon.
        _exceptionTable.getColumnModel().getColumn(1).setCellRenderer(
                new URLRenderer(this));
        _exceptionTableEditor = new URLEditor(this);
        // The editor is also kept in a field, so actionPerformed can stop editing before acting on
        // any button.
        _exceptionTable.getColumnModel().getColumn(1).setCellEditor(_exceptionTableEditor);

        // add key binding
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });

        // keep the table header out of focus traversal
        _exceptionTable.getTableHeader().setFocusable(false);
        // pack runs while the table is the viewport view, so the dialog size follows the table's
        // 400x160 viewport and not EmptyText's large preferred size.
        pack();

        enableButtons();
    }

    /**
     * Returns true if the sites file is writable, or if it does not exist yet and its parent
     * directory is writable. It returns false when Config gives no file, or when the file exists
     * but is read-only. For example, a missing file in a writable directory gives true.
     */
    private static boolean canWrite() {
        File f = Config.getExceptionSitesFile();
        if (f != null) {
            if (f.canWrite()) { return true; }
            File up = f.getParentFile();
            if (!f.exists() && up != null) { return up.canWrite(); }
        }
        return false;
    }

    private JButton makeButton(String name) {
        JButton b = new JButton(getMessage(name));
        b.setMnemonic(ResourceManager.getMnemonic(name));
        b.addActionListener(this);
        return b;
    }

    /**
     * Selection changes and change events both trigger the same button refresh.
     */
    public void valueChanged(ListSelectionEvent e) {
        enableButtons();
    }
    public void stateChanged(ChangeEvent e) {
        enableButtons();
    }
    /**
     * Checks every row for a selection. Remove needs a writable file and at least one selected
     * row; Add needs only a writable file. canWrite queries the file system again on each call.
     */
    private void enableButtons() {
        boolean isRowSelected = false;
        boolean isSelected = false;

        // With no entries, the placeholder replaces the table and both scroll bars are turned off,
        // because EmptyText reports a 1000x1000 preferred size that would otherwise bring up
        // scroll bars.
        if (_exceptionTableModel.isEmpty()) {
            _sp.setViewportView(_emptyViewComponent);
            _sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            _sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        } else {
            _sp.setViewportView(_exceptionTable);
            _sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            _sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            for (int i = 0; i < _exceptionTableModel.getRowCount(); i++) {
                if (_exceptionTable.isRowSelected(i)) {
                    isSelected = true;
                }
            }
        }

        boolean writable = canWrite();

        _removeBtn.setEnabled(writable && isSelected);
        _addBtn.setEnabled(writable);
    }

    /** Closes the dialog */
    final void closeDialog() {
        setVisible(false);
        dispose();
    }

    public void actionPerformed(ActionEvent e) {
        // The cast relies on this listener being registered only on the four buttons.
        JButton currentButton = (JButton) e.getSource();

        if (currentButton == _cancelBtn) {
            // This must be set before stopCellEditing below, so the editor skips validation and
            // the prompt for a dialog that is being cancelled.
            _exceptionTable._canceled = true;
        }

        // Ends any edit first, so the row being typed is confirmed or reverted before Add, Remove
        // or OK acts. For OK, this is what lets a just-typed entry reach getConfirmed in apply.
        _exceptionTableEditor.stopCellEditing();

        if (currentButton == _addBtn) {
            // insert a row in the table.
            _exceptionTableModel.add();
            int row = _exceptionTableModel.getRowCount() - 1;
            _exceptionTable.setRowSelectionInterval(row, row);
            _exceptionTable.editCellAt(row, 1);
            _exceptionTable.requestFocus();
        } else if (currentButton == _removeBtn) {
            // remove selected row in the table.
            int rows[] = _exceptionTable.getSelectedRows();
            if (rows != null && rows.length > 0) {
                int row = rows[0];
                _exceptionTableModel.remove(rows);
                int count = _exceptionTableModel.getRowCount();
                if (row < count) {
                    _exceptionTable.setRowSelectionInterval(row, row);
                    _exceptionTable.editCellAt(row, 1);
                    _exceptionTable.requestFocus();
                } else if (count > 0) {
                    _exceptionTable.setRowSelectionInterval(row - 1, row - 1);
                    _exceptionTable.editCellAt(row - 1, 1);
                    _exceptionTable.requestFocus();
                }
            }
        } else if (currentButton == _okBtn) {
            // Writes before closing; the cancel paths skip apply, so the file is left untouched.
            apply();
            closeDialog();
        } else if (currentButton == _cancelBtn) {
            closeDialog();
        }
    }

    /**
     * Writes only confirmed entries, one per line, and skips blank ones. PrintStream on a File
     * creates the file or truncates it, so the file ends up holding exactly this list. Any
     * failure, such as an unwritable path, is passed to Trace.ignored and the dialog still closes.
     */
    private void apply() {
        ArrayList entries = _exceptionTableModel.getConfirmed();
        File f = Config.getExceptionSitesFile();

        try {
            PrintStream ps = new PrintStream(f);
            try {
                for (int i = 0; i < entries.size(); i++) {
                    String text = (String)entries.get(i);
                    if (text != null && text.length() > 0) {
                        ps.println(text);
                    }
                }
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        } catch(Exception e) {
            Trace.ignored(e);
        }
    }

    /**
     * A file URL needs a non-empty path, and an http or https URL needs a non-empty host. Every
     * other protocol is rejected, so an ftp URL with a host returns false.
     */
    private boolean isValid(URL url) {
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            if (url.getPath() != null && url.getPath().length() > 0) {
                return true;
            }
        } else if ("http".equalsIgnoreCase(url.getProtocol()) ||
                    "https".equalsIgnoreCase(url.getProtocol()) ) {
            if (url.getHost() != null && url.getHost().length() > 0) {
                return true;
            }
        }

        return false;
    }

    private static String getMessage(String key) {
        return ResourceManager.getMessage(key);
    }

    /**
     * Gives the icon column a 24-pixel preferred width and the location column 460. _canceled is
     * read by URLEditor.stopCellEditing; it is set to true only by the Cancel button.
     */
    private static class ETable extends JTable {
        public ETable(ExceptionListDialog elb, AbstractTableModel model) {
            super(model);
            _canceled = false;
            TableColumn column = null;

            // set column sizes
            column = getColumnModel().getColumn(0);
            column.setPreferredWidth(24);
            column = getColumnModel().getColumn(1);
            column.setPreferredWidth(460);
        }

        public boolean _canceled;
    }

    /**
     * A gray, read-only placeholder text that enableButtons shows in place of the table while the
     * list is empty; its background matches the table's.
     */
    private static class EmptyText extends JTextArea {
        public EmptyText(ExceptionListDialog elb) {
            super(getMessage("jcp.exception.list.add.text"));
            setForeground(Color.GRAY);
            setBackground(elb._exceptionTable.getBackground());
            setOpaque(true);
            setEditable(false);
        }

        public Dimension getPreferredSize() {
            // giving some large estimate for our purposes and letting the JTextArea
            // reduce this to fit the width
            return new Dimension(1000, 1000);
        }
    }

    /**
     * The two lists stay the same length with matching indexes, so every add and remove touches
     * both. Column 0 shows a status icon worked out from the text, and column 1 shows the text
     * itself.
     */
    private static class EListTableModel extends AbstractTableModel {

        public EListTableModel(ExceptionListDialog elb) {
            this.elb = elb;
            unlockImage = null;
            invalidImage = null;
            _elistData = new ArrayList();
            String[] strings = Config.getExceptionSites();

            for (int i = 0; i < strings.length; i++) {
                try {
                    // The parsed URL is discarded; parsing only filters the loaded strings, so any
                    // entry that throws is silently dropped from the list.
                    URL url = new URL(strings[i]); // check string
                    _elistData.add(strings[i]);
                } catch (Exception e) {
                    // skip invalid entries
                }
            }
            // At load time nothing is pending: confirmed starts equal to the loaded entries.
            _elistConfirmed = (ArrayList) _elistData.clone();

            // init images
            URL imageURL = ClassLoader.getSystemResource(
                    "com/sun/deploy/resources/image/open_lock16.png");
            unlockImage = new ImageIcon(imageURL);

            imageURL = ClassLoader.getSystemResource(
                    "com/sun/deploy/resources/image/edit_error16.png");
            invalidImage = new ImageIcon(imageURL);
        }

        public boolean isEmpty() {
            return _elistData.size() == 0;
        }

        /**
         * The URL is parsed again on every call. An https entry with a host gets no icon, an http
         * entry with a host or a file entry with a path gets the unlock icon, and anything else,
         * including the empty new row that fails to parse, gets the error icon.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            String value = (String) _elistData.get(rowIndex);
            boolean https = false;
            boolean valid = false;
            Object result = null;
            try {
                URL url = new URL(value);
                https = "https".equalsIgnoreCase(url.getProtocol());
                valid = elb.isValid(url);
            } catch (Throwable t) {
                // do nothing
            }

            switch (columnIndex) {
            case 1:
                result = value;
                break;
            default:
                if (valid && https) {
                    // valid https entries get no icon
                    result = null;
                } else if (valid) {
                    result = unlockImage;
                } else {
                    result = invalidImage;
                }
            }
            return result;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {

            // Only the location column can be edited, and only while canWrite holds; this is
            // checked again on each call.
            return canWrite() && columnIndex == 1;
        }

        /**
         * Reporting ImageIcon for column 0 makes JTable use its icon renderer there.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return ImageIcon.class;
            }
            return String.class;
        }

        void add() {
            // remove the blank rows first
            for (int i = _elistData.size() - 1; i >= 0; i--) {
                String data = (String)_elistData.get(i);
                if (data == null || data.length() == 0) {
                    _elistData.remove(i);
                    _elistConfirmed.remove(i);
                    fireTableDataChanged();
                }
            }

            // The new row is added to both lists to keep their indexes aligned. Its blank
            // confirmed value is what makes revert remove the row if its first edit fails
            // validation.
            _elistData.add("");
            _elistConfirmed.add("");
            fireTableRowsInserted(_elistData.size() - 1, _elistData.size() - 1);
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return _elistData.size();
        }

        public String getColumnName(int column) {
           String columnName = "";
           if (column == 1) {
               columnName = getMessage("jcp.exception.list.location");
            }
            return columnName;
        }

        /**
         * Walks the indexes from last to first so earlier removals do not shift later ones; this
         * assumes the indexes are ascending, as JTable.getSelectedRows returns them. It skips -1
         * and any index past the row count.
         */
        void remove(int[] rows) {
            if (rows != null) {
                int count = getRowCount();
                for (int i = rows.length - 1; i >= 0; i--) {
                    if (rows[i] != -1 && rows[i] < count) {
                        _elistData.remove(rows[i]);
                        _elistConfirmed.remove(rows[i]);
                    }
                }
            }
            fireTableDataChanged();
        }

        /**
         * Updates only the working list; the editor calls this on every keystroke. The confirmed
         * list changes only through confirm.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex >= 0 && rowIndex < _elistData.size()
                    && columnIndex == 1
                    && aValue != null
                    && aValue instanceof String) {
                _elistData.set(rowIndex, aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        /**
         * Accepts the row's working text as confirmed, so apply will write it.
         */
        public void confirm(int row) {
            if (row < _elistData.size() && row < _elistConfirmed.size()) {
                _elistConfirmed.set(row, _elistData.get(row));
            }
        }

        /**
         * If the row has non-empty confirmed text, the working text goes back to it. Otherwise the
         * row is removed from both lists and true is returned. For example, a new row where ftp
         * text was typed has an empty confirmed value, so it is dropped.
         */
        public boolean revert(int row) {
            boolean removed = false;
            if (row < _elistData.size() && row < _elistConfirmed.size()) {
                // if can't revert, then just remove
                String confirmedText = (String) _elistConfirmed.get(row);
                if (confirmedText != null && confirmedText.length() > 0) {
                    _elistData.set(row, _elistConfirmed.get(row));
                    fireTableRowsUpdated(row, row);
                    fireTableDataChanged();
                } else {
                    if (row >=0 && row < _elistData.size()) {
                        _elistData.remove(row);
                        _elistConfirmed.remove(row);
                        removed = true;
                    }
                    fireTableDataChanged();
                }
            }
            return removed;
        }

        /**
         * Returns a copy, so apply works on a snapshot rather than the live list.
         */
        public ArrayList getConfirmed() {
            return (ArrayList) _elistConfirmed.clone();
        }

        /**
         * True only when the working and confirmed text differ at an index that exists in both
         * lists; out-of-range rows give false.
         */
        public boolean rowChanged(int row) {
            if (row < _elistData.size() && row < _elistConfirmed.size()) {
                if (!_elistData.get(row).equals(_elistConfirmed.get(row))) {
                    return true;
                }
            }
            return false;
        }

        private final ExceptionListDialog elb;
        private ArrayList _elistData;
        private ArrayList _elistConfirmed;
        private ImageIcon unlockImage;
        private ImageIcon invalidImage;
    }

    /**
     * Passes false for both selected and focused, so the cell is never drawn with a selection or
     * focus highlight.
     */
    public static class IconRenderer extends DefaultTableCellRenderer {
        private final ExceptionListDialog elb;

        public IconRenderer(ExceptionListDialog elb) {
            this.elb = elb;
        }

        public Component getTableCellRendererComponent(
                JTable table,
                Object obj,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            return super.getTableCellRendererComponent(table, obj, false, false, row, column);
        }
    }

    /**
     * Draws each cell of an EListTableModel table with a black line border, and uses the full text
     * as the tooltip so long locations can be read.
     */
    public static class URLRenderer extends DefaultTableCellRenderer {
        private final ExceptionListDialog elb;
        private Border border;

        public URLRenderer(ExceptionListDialog elb) {
            this.elb = elb;
            border = new LineBorder(Color.black);
        }

        public Component getTableCellRendererComponent(
                JTable table,
                Object obj,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            if (table.getModel() instanceof EListTableModel
                    && ((EListTableModel)table.getModel()).isEmpty()) {
                // an empty list should not look selected
                isSelected = false;
                hasFocus = false;
            }

            Component result = super.getTableCellRendererComponent(
                    table, obj, isSelected, hasFocus, row, column);
            if (result instanceof JComponent
                && table.getModel() instanceof EListTableModel) {
                ((JComponent)result).setBorder(border);
            }
            if (result instanceof JComponent) {
                String text = null;
                if (obj != null) {
                    text = obj.toString();
                }
                ((JComponent)result).setToolTipText(text);
            }
            return result;
        }
    }

    /**
     * A text-field editor that also listens to its own document, so each insertion or removal goes
     * straight to the model. That keeps the row's icon current while typing, and lets rowChanged
     * detect the edit when editing stops.
     */
    private static class URLEditor
            extends DefaultCellEditor
            implements DocumentListener {
        private final ExceptionListDialog elb;
        private JFormattedTextField ftf;
        private int row;
        private JTable table;
        private EListTableModel model;
        private Border border;

        URLEditor(ExceptionListDialog elb) {
            super(new JFormattedTextField());
            this.elb = elb;
            border = new LineBorder(Color.black);
            ftf = (JFormattedTextField) getComponent();
            ftf.getDocument().addDocumentListener(this);
        }

        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column) {
            // Column resizing is off while editing; stopCellEditing() turns it back on.
            table.getTableHeader().setResizingAllowed(false);
            // Row, table and model are stored before super fills the field, so the document events
            // that fill causes already find a model to write to. The cast assumes the table uses
            // EListTableModel.
            this.row = row;
            this.table = table;
            this.model = (EListTableModel) table.getModel();

            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            editorComponent.setBorder(border);
            return editorComponent;
        }

        public void insertUpdate(DocumentEvent e) {
            // Insertions and removals push the text into the model; changedUpdate only reports
            // attribute changes, so it does nothing.
            updateModelFromEditor();
        }
        public void removeUpdate(DocumentEvent e) {
            updateModelFromEditor();
        }
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * Writes the current field text into column 1 of the row being edited through setValueAt,
         * which fires a row update.
         */
        private void updateModelFromEditor() {
            Object obj = getCellEditorValue();
            if (obj instanceof String) {
                model.setValueAt(obj, row, 1);
            }
        }

        public boolean stopCellEditing() {
            // The value is read before super.stopCellEditing ends the edit.
            Object newValue = getCellEditorValue();
            boolean stopped = super.stopCellEditing();

            // validate content of JTextField
            ETable et = (ETable)table;
            // Validation runs only when the row's text differs from its confirmed text, so
            // stopping an unchanged cell never prompts.
            if (table != null && model != null &&
                newValue != null && newValue instanceof String &&
                model.rowChanged(row)) {
                // On cancel the row keeps its unconfirmed text, but that does not matter because
                // apply is not called.
                if (et._canceled) {
                    return stopped;
                }

                boolean valid = false;
                try {
                    URL url = new URL((String)newValue);
                    boolean https = "https".equalsIgnoreCase(url.getProtocol());
                    boolean isValidUrl = elb.isValid(url);
                    if (isValidUrl && https) {
                        // valid https entries are accepted without asking
                        valid = true;
                    } else if (isValidUrl) {
                        // only prompt for non-https
                        valid = showConfirmDialog(url);
                    }
                } catch(Exception e) {
                    Trace.ignored(e);
                }
                // For example, changing a confirmed https entry to an http one and declining the
                // prompt brings back the https text. revert returns false in that case, so the
                // selection is left alone.
                if (valid) {
                    model.confirm(row);
                } else if (model.revert(row)) {
                    // Only when revert removed the row: editing resumes on whichever row has moved
                    // into that index, if one exists.
                    if (row < model.getRowCount()){
                        table.setRowSelectionInterval(row, row);
                        table.editCellAt(row, 1);
                    }
                }
            }
            if (table != null) {
                // Column resizing, turned off while editing, is turned back on even when no
                // validation happened.
                table.getTableHeader().setResizingAllowed(true);
            }
            return stopped;
        }


        /**
         * File URLs get their own title, masthead and message keys. The result is true only when
         * the dialog returns 0, which this code takes as the Continue button.
         */
        private boolean showConfirmDialog(URL url) {
             AppInfo appInfo = new AppInfo();
             String title = getMessage("jcp.exception.list.confirm.title");
             String masthead = getMessage("jcp.exception.list.confirm.masthead");
             String msg = getMessage("jcp.exception.list.confirm.message");

             if ("file".equalsIgnoreCase(url.getProtocol())) {
                 title = getMessage("jcp.exception.list.confirm.file.title");
                 masthead = getMessage("jcp.exception.list.confirm.file.masthead");
                 msg = getMessage("jcp.exception.list.confirm.file.message");
             }
             appInfo.setFrom(url);
             appInfo.setTitle("");
             int rc = ToolkitStore.getUI().showMessageDialog(
                    table.getTopLevelAncestor(),
                    appInfo,
                    JOptionPane.WARNING_MESSAGE,
                    title, // title
                    masthead, // main
                    msg, // details
                    null, // use defaults for icon
                    ResourceManager.getMessage("common.continue_btn"),
                    ResourceManager.getMessage("common.cancel_btn"),
                    null,
                    null,
                    null,
                    1);
            if (rc == 0) {
                return true;
            } else {
                return false;
            }
        }
    }


    private JButton _addBtn;
    private JButton _removeBtn;
    private JButton _okBtn;
    private JButton _cancelBtn;
    private EListTableModel _exceptionTableModel;
    private ETable _exceptionTable;
    private JScrollPane _sp;
    /**
     * The placeholder that enableButtons swaps into the scroll pane when the model is empty.
     */
    private JTextArea _emptyViewComponent;
    /**
     * The editor shared by column 1, kept here so button handling can end an edit before acting.
     */
    private URLEditor _exceptionTableEditor;
}
