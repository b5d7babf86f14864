/*
 * Drives the ETH packer's Swing windows end to end, each test on its own copy of the test SIP. A
 * SIPView is opened either directly or through LauncherView.main, and then worked only through
 * edt, which runs code on the event dispatch thread. Windows opened asynchronously are waited for
 * with showing, and widgets are located by exact class with find. After each test every window is
 * disposed, so a later showing poll cannot return a window left over from an earlier test.
 */
package ch.bridalin.packerETH;

import static org.junit.jupiter.api.Assertions.*;

import ch.bridalin.darc.mdconfig.LevelMetadataElement;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.packer.gui.FileProperty;
import ch.bridalin.packerETH.gui.launcher.AboutView;
import ch.bridalin.packerETH.gui.launcher.LauncherView;
import ch.bridalin.packerETH.gui.sipView.SIPView;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.Zipper;
import ch.bridalin.tools.translations.I18N;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ETH packer's windows, under Xvfb, on copies of the test SIP.
 */
class PackerETHTest {

    /**
     * JUnit gives each test a fresh folder, so edits, saves and lock files never reach the shared
     * test SIP.
     */
    @TempDir
    Path tmp;

    /**
     * The source path is relative, so the tests only find the SIP when run from the folder that
     * holds 000_bridalin.
     */
    String sip() throws Exception {
        FileUtil.copyToOverwriting("000_bridalin/src/test/sip/sip1", tmp + "/sip1");
        return tmp + "/sip1";
    }

    /**
     * FutureTask keeps the result or the exception, so get returns the value or rethrows the
     * failure, wrapped in an ExecutionException, on the test thread. Calling this from the
     * dispatch thread itself fails, because invokeAndWait throws there.
     */
    static <T> T edt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Polls 100 times, 100 ms apart (about 10 s). isInstance also accepts subclasses, so
     * showing(JDialog.class) returns whichever dialog shows first.
     */
    static <T extends Window> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Window window : Window.getWindows()) if (type.isInstance(window) && window.isShowing()) return type.cast(window);
        }
        throw new AssertionError("No window: " + type.getSimpleName());
    }

    /**
     * Matches the exact class only, so subclasses are skipped: find(..., JTable.class) does not
     * return the JXTreeTable, which is why the tree is looked up by its own class. The search is
     * depth first in component order, and get(0) depends on that order.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (c.getClass() == type) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    /**
     * Compares against the translated text, so the lookup works in any locale. Only direct items
     * are searched, not items in submenus.
     */
    static JMenuItem item(JMenu menu, String key) {
        for (Component c : menu.getMenuComponents()) if (c instanceof JMenuItem && I18N.translate(key).equals(((JMenuItem) c).getText())) return (JMenuItem) c;
        throw new AssertionError("No menu item: " + key);
    }

    /**
     * The owner is a new LauncherView that is never made visible.
     */
    SIPView open(String sip) throws Exception {
        return edt(() -> SIPView.open(new LauncherView(), new FileProperty(new File(sip)), Document.Mode.ReadWrite, null));
    }

    @AfterEach
    void closeWindows() throws Exception {
        edt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
    }

    /**
     * main only queues its work with invokeLater, so both windows must be polled for rather than
     * read straight away.
     */
    @Test
    void mainOpensTheSIPsGivenAndHelpAboutShowsTheVersions() throws Exception {
        String sip = sip();
        LauncherView.main(new String[] {sip});
        SIPView sipView = showing(SIPView.class);
        LauncherView launcher = showing(LauncherView.class);
        assertEquals(9, edt(() -> find(sipView.getContentPane(), org.jdesktop.swingx.JXTreeTable.class).get(0).getRowCount()));
        assertEquals("WS1", edt(() -> find(sipView.getContentPane(), JTable.class).get(0).getValueAt(0, 1)));

        // the insert combo starts empty and lists the addable elements by their translated labels
        JComboBox<?> comboBox = edt(() -> find(sipView.getContentPane(), JComboBox.class).get(0));
        // Starts at index 1 to skip the empty first entry.
        List<LevelMetadataElement> items = edt(() -> {
            List<LevelMetadataElement> list = new ArrayList<>();
            for (int i = 1; i < comboBox.getItemCount(); i++) list.add((LevelMetadataElement) comboBox.getItemAt(i));
            return list;
        });
        assertNull(comboBox.getSelectedItem());
        List<LevelMetadataElement> sorted = new ArrayList<>(items);
        // The entries must already be in the order of their translated labels.
        sorted.sort(Comparator.comparing(e -> I18N.translate(e.getId())));
        assertEquals(sorted, items);
        // Checks that the order is not simply this fixed list of ids.
        assertNotEquals(List.of("PID", "comment", "keyword", "locationOfOriginals"), items.stream().map(LevelMetadataElement::getId).toList());
        LevelMetadataElement keyword = items.stream().filter(e -> e.getId().equals("keyword")).findFirst().get();
        // the arrow keys move through the open list (from no entry, over the empty one) only; Enter inserts the entry reached
        edt(() -> {
            comboBox.showPopup();
            // Presses Down index+2 times: the first press moves from no entry to the empty entry
            // at 0, and the entries start at combo index 1. For keyword at items index 2, i runs
            // -1, 0, 1, 2, and the four presses reach combo index 3.
            for (int i = -1; i <= items.indexOf(keyword); i++) comboBox.dispatchEvent(new KeyEvent(comboBox, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        // Moving through the list alone must neither insert a value nor mark the document
        // modified.
        assertEquals(List.of(), sipView.getDocument().getStructureMap().getRoot().getAllDynamicMetadataValuesForName("keyword"));
        assertFalse(sipView.getDocument().isModified());
        edt(() -> {
            comboBox.dispatchEvent(new KeyEvent(comboBox, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        // Enter adds an instance with an empty value on the root.
        assertEquals(List.of(""), sipView.getDocument().getStructureMap().getRoot().getAllDynamicMetadataValuesForName("keyword"));

        // invokeLater lets the test thread go on polling for the dialog instead of waiting for
        // doClick to return.
        SwingUtilities.invokeLater(() -> launcher.getJMenuBar().getMenu(1).getItem(0).doClick());
        AboutView about = showing(AboutView.class);
        List<String> labels = edt(() -> find(about.getContentPane(), JLabel.class).stream().map(JLabel::getText).toList());
        for (String text : new String[] {"ETH2.4.11a", "bridalin darc", "2.18.5", "OS: ", "JVM: ", "Linux:"}) assertTrue(labels.contains(text), text);
        // The OS label is expected to join os.name and os.version with one space.
        assertTrue(labels.contains(System.getProperty("os.name") + " " + System.getProperty("os.version")));
    }

    @Test
    void editedKeywordGoesIntoTheParentsAndSaveKeepsIt() throws Exception {
        String sip = sip();
        SIPView sipView = open(sip);
        edt(() -> {
            sipView.selectNode("a5");
            // Adds the keyword instance on a5 first, so that table row 1 is expected to be its
            // value cell.
            sipView.getDocument().getStructureMap().searchId("a5").addDynamicMetadataElementInstanceWithName("keyword");
            JTable table = find(sipView.getContentPane(), JTable.class).get(0);
            // Editing through the table goes the same way as a user's edit, which triggers the
            // propagation into the parents.
            table.setValueAt("letters", 1, 1);
            item(sipView.getJMenuBar().getMenu(0), "ButtonSave").doClick();
            return null;
        });
        // Reopens from disk, so the assertions prove that the value propagated to the parents was
        // written by Save.
        NodeAbstract root = Document.openReadOnly(sip, "test").getStructureMap().getRoot();
        assertEquals(List.of("letters"), root.getAllDynamicMetadataValuesForName("keyword"));
        assertEquals(List.of("letters"), ((NodeAbstract) root.getChildAt(0)).getAllDynamicMetadataValuesForName("keyword"));
    }

    @Test
    void grantSavesAndOpensTheSIPFolderOrTheZipsFolder() throws Exception {
        String folder = sip();
        Files.createDirectories(tmp.resolve("zip"));
        Zipper.zip(new String[] {folder + "/mets.xml", folder + "/Root"}, tmp + "/zip/sip1.zip");
        // The test environment must set XDG_OPEN_LOG to the file where the opener records the path
        // it was asked to open; if it is unset, Path.of fails.
        Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
        for (String sip : new String[] {folder, tmp + "/zip/sip1.zip"}) {
            // Deleting the log first makes the wait below see only this round's write.
            Files.deleteIfExists(log);
            SIPView sipView = open(sip);
            edt(() -> {
                sipView.getDocument().getStructureMap().getRoot().setDynamicMetadataValueForName("origination", 0, "granted");
                item(sipView.getJMenuBar().getMenu(0), "ButtonGrant").doClick();
                return null;
            });
            // Not modified after Grant means that Grant saved the document.
            assertFalse(sipView.getDocument().isModified());
            // Waits up to about 5 s, since the opener writes the log asynchronously.
            for (int i = 0; i < 50 && !Files.exists(log); i++) Thread.sleep(100);
            // For the zip the expected path is the folder holding the zip; for the folder SIP it
            // is the SIP folder itself.
            assertEquals(sip.endsWith(".zip") ? tmp + "/zip" : folder, Files.readString(log).trim());
            edt(sipView::closeButtonClicked);
            // The zip round reads the value back out of the zip.
            assertEquals("granted", Document.openReadOnly(sip, "test").getStructureMap().getRoot().getDynamicMetadataValueForName("origination"));
        }
    }

    @Test
    void closeWarnsAboutMissingMandatoryValuesUnlessLockedAndReleasesTheLock() throws Exception {
        String sip = sip();
        SIPView sipView = open(sip);
        edt(() -> {
            // Empties a value, which the close below then reports as a missing mandatory field.
            sipView.getDocument().getStructureMap().searchId("a2").setDynamicMetadataValueForName("origination", 0, "");
            return null;
        });
        assertTrue(Document.isLocked(sip));
        Component tree = edt(() -> find(sipView.getContentPane(), org.jdesktop.swingx.JXTreeTable.class).get(0));
        // Ctrl+W is sent with invokeLater, because the warning it raises must be found by polling
        // from the test thread.
        SwingUtilities.invokeLater(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_W, 'w')));
        JDialog warning = showing(JDialog.class);
        assertTrue(edt(() -> find(warning.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().equals(I18N.translate("MessageMandatoryFieldsNotSet")))));
        edt(() -> {
            warning.dispose();
            return null;
        });
        // Closing continues only after the warning is gone, so this waits up to about 5 s.
        for (int i = 0; i < 50 && sipView.isDisplayable(); i++) Thread.sleep(100);
        assertFalse(sipView.isDisplayable());
        assertFalse(Document.isLocked(sip));

        // a SIP locked by someone else: no warning, and the other's lock stays
        Files.writeString(Path.of(sip + ".lock"), "someone else");
        // Removes that text from mets.xml, so that a mandatory value should be missing on close.
        edit(sip, "Prof. A", "");
        SIPView locked = open(sip);
        assertTrue(locked.getDocument().isLocked());
        edt(() -> {
            locked.dispatchEvent(new WindowEvent(locked, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // Checked right after the event, with no wait: a locked SIP closes at once, without a
        // warning.
        assertFalse(locked.isDisplayable());
        // The other user's lock must survive the close.
        assertEquals("someone else", Document.lockedByWhom(sip));
    }

    @Test
    void aFolderWithoutMetsShowsTheErrorAndLeavesOnlyClose() throws Exception {
        Files.createDirectories(tmp.resolve("noSIP"));
        // Opening shows an error dialog, so it is queued with invokeLater to let the test thread
        // poll for that dialog.
        SwingUtilities.invokeLater(() -> SIPView.open(new LauncherView(), new FileProperty(tmp.resolve("noSIP").toFile()), Document.Mode.ReadWrite, null));
        JDialog error = showing(JDialog.class);
        edt(() -> {
            error.dispose();
            return null;
        });
        SIPView sipView = showing(SIPView.class);
        JMenu file = edt(() -> sipView.getJMenuBar().getMenu(0));
        // With no METS loaded, Save and Grant must both be disabled.
        assertFalse(edt(() -> item(file, "ButtonSave").isEnabled() || item(file, "ButtonGrant").isEnabled()));
        edt(() -> {
            item(file, "ButtonClose").doClick();
            return null;
        });
        assertFalse(sipView.isDisplayable());
    }

    /**
     * Plain text replacement of every occurrence, with no XML parsing; if the text does not match,
     * the file is left unchanged.
     */
    static void edit(String sip, String text, String replacement) throws Exception {
        Path mets = Path.of(sip, "mets.xml");
        Files.writeString(mets, Files.readString(mets).replace(text, replacement));
    }
}
