/*
 * A modal About dialog over the main window, disposed when closed; it holds two labels that a
 * subclass lays out and fills.
 */
package ch.bridalin.packer.gui.launcher;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The About dialog; a variant fills it.
 */
public class AboutView extends JDialog {

    protected final JLabel bridalinLink = new JLabel("bridalin");
    protected final JLabel licenseLink = new JLabel("LICENSE");

    public AboutView(JFrame owner, String title) {
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
