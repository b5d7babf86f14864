/*
 * Sets up the main window with a File menu and a Help menu. Open SIP lets the user pick a folder
 * or a file and hands it to the subclass's openSIP. Quit and the frame's close button both go
 * through quit, which closes each open SIP window before the JVM exits.
 */
package ch.bridalin.packer.gui.launcher;

import ch.bridalin.packer.gui.sipView.SIPView;
import ch.bridalin.tools.translations.I18N;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The main window: File > Open SIP... and Quit, and a Help menu where a variant puts its About action.
 */
public abstract class LauncherView extends JFrame {

    protected final JMenu helpMenu = new JMenu(I18N.translate("MenuHelp"));

    public LauncherView(String title) {
        super(title);
        // DO_NOTHING_ON_CLOSE keeps Swing from closing the frame itself, so the window listener's
        // call to quit is the only way out and SIP windows get closed first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
        JMenu fileMenu = new JMenu(I18N.translate("MenuFile"));
        fileMenu.add(new AbstractAction(I18N.translate("MenuOpenSIP")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                // Both folders and files can be picked, since a SIP may be a folder or a .zip
                // file.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                if (chooser.showOpenDialog(LauncherView.this) == JFileChooser.APPROVE_OPTION) openSIP(chooser.getSelectedFile());
            }
        });
        fileMenu.addSeparator();
        fileMenu.add(new AbstractAction(I18N.translate("MenuQuit")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                quit();
            }
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        setPreferredSize(new Dimension(500, 300));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Opens the SIP, a folder or a .zip file, read-write.
     */
    public abstract void openSIP(File sip);

    /**
     * Closes the open SIPs, which releases their locks, and ends the program.
     */
    protected void quit() {
        for (Window window : Window.getWindows()) {
            // isDisplayable skips SIP windows that were already disposed, so a window closed
            // earlier is not closed a second time.
            if (window instanceof SIPView && window.isDisplayable()) ((SIPView) window).closeButtonClicked();
        }
        // Runs only after every displayable SIP window has had its close handled.
        System.exit(0);
    }
}
