package ch.bridalin.packerETH.gui.launcher;

import ch.bridalin.darc.mets.Document;
import ch.bridalin.packer.gui.FileProperty;
import ch.bridalin.packerETH.admin.Version;
import ch.bridalin.packerETH.gui.launcher.actions.AboutAction;
import ch.bridalin.packerETH.gui.sipView.SIPView;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The ETH packer's main window, with the ETH About dialog, opening SIPs in the ETH SIP window.
 */
public class LauncherView extends ch.bridalin.packer.gui.launcher.LauncherView {

    public LauncherView() {
        super(Version.Product + " " + Version.Number);
        helpMenu.add(new AboutAction(this));
    }

    @Override
    public void openSIP(File sip) {
        SIPView.open(this, new FileProperty(sip), Document.Mode.ReadWrite, null);
    }

    /**
     * Starts the packer from the install folder and opens the SIPs (folders or .zip files) given as arguments.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            LauncherView launcherView = new LauncherView();
            launcherView.setVisible(true);
            for (String sip : args) launcherView.openSIP(new File(sip));
        });
    }
}
