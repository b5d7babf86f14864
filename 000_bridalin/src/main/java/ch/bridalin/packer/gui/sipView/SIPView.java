/*
 * Shows one SIP in its own window. read opens the Document and loads its structure map into the
 * tree table, and a tree selection sets selectedNode, which the metadata table and the insert
 * combo box both read. Editing a value cell or picking a combo entry writes through that node,
 * then refreshes the table and refills the combo. Save and the insert combo are enabled only for a
 * document opened read-write. Closing unlocks the document, cleans its working copy and stores the
 * window's position and size in static fields shared by all SIP windows.
 */
package ch.bridalin.packer.gui.sipView;

import ch.bridalin.darc.mdconfig.LevelMetadataElement;
import ch.bridalin.darc.mdconfig.MetadataElementInstance;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.packer.gui.FileProperty;
import ch.bridalin.packer.gui.launcher.LauncherView;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.translations.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * The window of one SIP: on the left its tree of folders and files, on the right the metadata of the selected
 * node, whose values can be edited, and a combo box to insert another metadata element.
 * <p>
 * A variant may replace closeAction in its constructor: the Close menu item is made from it when the window
 * first becomes displayable. The constructor calls no overridable method.
 */
public class SIPView extends JFrame {

    /**
     * Shared by every SIP window; closeButtonClicked writes the closing window's position and size
     * here, and the position stays null until some window has been closed.
     */
    protected static boolean openFullScreen = false;
    protected static int screenSizeX = 1000;
    protected static int screenSizeY = 700;
    protected static Integer screenPosX;
    protected static Integer screenPosY;

    protected final LauncherView launcherView;
    protected FileProperty fileProperty;
    protected Document document;
    protected NodeAbstract selectedNode;
    protected AbstractAction closeAction;
    protected JMenu fileMenu = new JMenu(I18N.translate("MenuFile"));
    protected JXTreeTable treeTable = new JXTreeTable();
    protected JComboBox<LevelMetadataElement> selectMetadataElementComboBox = new JComboBox<>();

    private final AbstractAction saveAction;
    private final MetadataTableModel metadataTableModel = new MetadataTableModel();
    private final JSplitPane splitPane;
    /**
     * Stays null until the first addNotify; once set it marks that the Close item exists, so a
     * later addNotify after a dispose and re-show adds nothing.
     */
    private JMenuItem closeMenuItem;

    protected SIPView(LauncherView launcherView) {
        this.launcherView = launcherView;
        // The frame's close button goes only through closeButtonClicked, which releases the
        // document before disposing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeButtonClicked();
            }
        });

        saveAction = new AbstractAction(I18N.translate("ButtonSave")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A failed save is shown in a dialog instead of escaping the event thread; the
                // document stays open as it was.
                try {
                    document.saveWithBackup();
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        };
        // Ctrl+S; the menu item built from this action below carries the shortcut.
        saveAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        closeAction = new AbstractAction(I18N.translate("ButtonClose")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeButtonClicked();
            }
        };
        fileMenu.add(new JMenuItem(saveAction));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        treeTable.setRootVisible(true);
        // Single selection gives one lead path, so selectedNode names the one node the table
        // shows.
        treeTable.getTreeSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeTable.addTreeSelectionListener(e -> {
            // A null new lead path, as when the selection is cleared, keeps the previous
            // selectedNode and table instead of clearing them.
            if (e.getNewLeadSelectionPath() == null) return;
            selectedNode = (NodeAbstract) e.getNewLeadSelectionPath().getLastPathComponent();
            metadataTableModel.fireTableDataChanged();
            // selectedNode is set before these three calls because the table model, the combo
            // filling and the enabling all read it.
            fillInsertMetadataElementComboBox();
            enableOrDisableActions();
        });
        selectMetadataElementComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The empty null entry renders as a blank space; every other entry shows the
                // translation of its element's id.
                String label = value == null ? " " : I18N.translate(((LevelMetadataElement) value).getId());
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        });
        // the arrow keys only move through the open list; Enter or a click picks the entry
        selectMetadataElementComboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
        // Any action event of the combo box, not only a user's pick, runs insertMetadataElement,
        // which ignores the empty entry.
        selectMetadataElementComboBox.addActionListener(e -> insertMetadataElement());

        JPanel metadataPanel = new JPanel(new BorderLayout());
        metadataPanel.add(new JScrollPane(new JTable(metadataTableModel)), BorderLayout.CENTER);
        metadataPanel.add(selectMetadataElementComboBox, BorderLayout.SOUTH);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(treeTable), metadataPanel);
        add(splitPane);
    }

    /**
     * Adds the Close menu item, made from closeAction as it stands once the constructors have run.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // addNotify runs again each time the frame becomes displayable after a dispose, so this
        // check adds the separator and the Close item only once.
        if (closeMenuItem == null) {
            fileMenu.addSeparator();
            closeMenuItem = fileMenu.add(new JMenuItem(closeAction));
        }
    }

    public void setDividerLocation(int location) {
        splitPane.setDividerLocation(location);
    }

    /**
     * Opens the SIP at path (a folder's mets.xml or a .zip file); read-write locks it, or opens it read-only where
     * it is locked already.
     */
    public void read(String path, Document.Mode mode, String admIdToSelect) {
        try {
            // ReadWrite locks the files for the current OS user; any other mode opens the SIP
            // read-only under that user's name.
            document = mode == Document.Mode.ReadWrite ? Document.openReadWriteFilesLocked(path, OperatingSystem.userName())
                    : Document.openReadOnly(path, OperatingSystem.userName());
        } catch (Exception ex) {
            // On failure document keeps its old value, null in a fresh window, so the actions are
            // disabled and no tree is loaded.
            showError(ex);
            enableOrDisableActions();
            return;
        }
        // A read-only SIP named "abc" gets the title "abc (" plus the translated TitleReadOnly
        // plus ")"; a read-write one just "abc".
        setTitle(document.getSIPName() + (document.isReadOnly() ? " (" + I18N.translate("TitleReadOnly") + ")" : ""));
        List<String> columns = List.of(I18N.translate("ColumnLabel"), I18N.translate("ColumnUnitTitle"), I18N.translate("ColumnSubmitStatus"));
        // These three headers name the columns of a DefaultTreeTableModel built on the structure
        // map's root.
        treeTable.setTreeTableModel(new DefaultTreeTableModel(document.getStructureMap().getRoot(), columns));
        treeTable.expandAll();
        // Without an admIdToSelect the root is selected, which fires the selection listener and
        // fills the metadata table and the combo.
        selectNode(admIdToSelect != null ? admIdToSelect : document.getStructureMap().getRoot().getAdmId());
        enableOrDisableActions();
    }

    /**
     * Closes the window and releases the SIP's lock.
     */
    public boolean closeButtonClicked() {
        // document is null when read failed or never ran; then only the bounds are stored and the
        // window is disposed.
        if (document != null) {
            document.unlockIfNecessary();
            document.cleanupWorkingCopy();
        }
        // Records this window's bounds in the shared static fields before it is disposed.
        screenPosX = getX();
        screenPosY = getY();
        screenSizeX = getWidth();
        screenSizeY = getHeight();
        dispose();
        // Always returns true; nothing here can refuse the close.
        return true;
    }

    public void selectNode(String admId) {
        NodeAbstract node = document.getStructureMap().searchId(admId);
        // An id not found in the structure map leaves the selection as it was.
        if (node == null) return;
        TreePath path = node.getTreePath();
        treeTable.getTreeSelectionModel().setSelectionPath(path);
        treeTable.scrollPathToVisible(path);
    }

    public void enableOrDisableActions() {
        boolean editable = document != null && !document.isReadOnly();
        saveAction.setEnabled(editable);
        // The combo needs both a writable document and a selected node, since inserting writes to
        // selectedNode.
        selectMetadataElementComboBox.setEnabled(editable && selectedNode != null);
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Lists the elements the selected node can add, after an empty entry that selects none.
     */
    protected void fillInsertMetadataElementComboBox() {
        // removeAllItems then addItem(null) puts the empty entry first, so the combo shows no
        // element until the user picks one.
        selectMetadataElementComboBox.removeAllItems();
        selectMetadataElementComboBox.addItem(null);
        // Called only from the selection listener and after an insert that passed its null check,
        // so selectedNode is set here.
        for (LevelMetadataElement lme : selectedNode.getDynamicMetadataElementsWhichCanBeAdded()) {
            selectMetadataElementComboBox.addItem(lme);
        }
    }

    private void insertMetadataElement() {
        LevelMetadataElement lme = (LevelMetadataElement) selectMetadataElementComboBox.getSelectedItem();
        // The empty entry, or no selected node, makes the pick do nothing.
        if (lme == null || selectedNode == null) return;
        try {
            selectedNode.addDynamicMetadataElementInstanceWithName(lme.getId());
        } catch (Exception ex) {
            showError(ex);
        }
        // The table and combo are refreshed even after a failed insert, so both show the node as
        // it now is.
        metadataTableModel.fireTableDataChanged();
        fillInsertMetadataElementComboBox();
    }

    private void showError(Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), I18N.translate("TitleError"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The values of the selected node, one row for each instance: the element's label and the value.
     */
    private class MetadataTableModel extends AbstractTableModel {

        private List<MetadataElementInstance> getInstances() {
            // Fetched anew on every call, so the rows follow the current selectedNode; with no
            // node the table is empty.
            return selectedNode == null ? new ArrayList<>() : selectedNode.getDynamicMetadataElementInstances();
        }

        @Override
        public int getRowCount() {
            return getInstances().size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return I18N.translate(column == 0 ? "ColumnMetadataElement" : "ColumnValue");
        }

        @Override
        public Object getValueAt(int row, int column) {
            MetadataElementInstance instance = getInstances().get(row);
            LevelMetadataElement lme = instance.getLevelMetadataElement();
            // Column 0 shows the element's translated id; column 1 takes, from all values the
            // element has on the selected node, the one at this instance's index, so an instance
            // with index 1 shows the second value.
            return column == 0 ? I18N.translate(lme.getId()) : lme.getAllValuesFromNode(selectedNode).get(instance.getIndex());
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the value column is editable, and only for a read-write document; rows exist
            // only after read succeeded, so document is set here.
            return column == 1 && !document.isReadOnly();
        }

        /**
         * Sets the value through the node; its setter post action may change other nodes too.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            MetadataElementInstance instance = getInstances().get(row);
            try {
                // The edited value is cast to String, the type the table's default text editor
                // hands back for this column.
                selectedNode.setDynamicMetadataValueForName(instance.getLevelMetadataElement().getId(), instance.getIndex(), (String) value);
            } catch (Exception ex) {
                showError(ex);
            }
            fireTableDataChanged();
            // The tree is repainted too, since the setter's post action may have changed what
            // other nodes show.
            treeTable.repaint();
        }
    }
}
