package ch.bridalin.packerETH.gui.launcher;

import ch.bridalin.converter.OOConverter;
import ch.bridalin.tools.gui.GridBagPanel;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.string.DateFormatter;
import ch.bridalin.tools.translations.I18N;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The ETH variant of the base About dialog. bridalinLink and licenseLink below are inherited from
 * the base class.
 */
public class AboutView extends ch.bridalin.packer.gui.launcher.AboutView {

  public AboutView(JFrame owner) {
    // The title is the translated TitleAbout text followed directly by the product name; no
    // separator is added here, so any space has to come from the translation.
    super(owner, I18N.translate("TitleAbout") + "bridalin packer");

    GridBagPanel infoPanel = new GridBagPanel(new EmptyBorder(10, 10, 10, 10), new Insets(5, 5, 5, 5));
    infoPanel.add(new JLabel(new ImageIcon("./resources/images/Logo_bridalin_packer.png")), 0, 0, 0, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("bridalin packer"), 1, 0, GridBagConstraints.WEST);
    // This row takes its number and change text from the Version constants, so editing Version
    // changes the dialog; the rows below use literals written here.
    infoPanel.add(new JLabel(         ch.bridalin.packerETH.admin.Version.Number), 1, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(                              ch.bridalin.packerETH.admin.Version.LastChange), 1, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("bridalin packer"), 2, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(         "2.4.11"), 2, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(                              "31.01.2017"), 2, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("bridalin darc"), 3, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(         "2.18.5"), 3, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel("24.01.2017"), 3, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("bridalin converter"), 4, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(         "1.4.0"), 4, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(                              "10.10.2016"), 4, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("bridalin tools"), 5, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(         "1.11.8"), 5, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(                              "18.01.2017"), 5, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("AIPCreatorETH"), 6, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(         "1.3.8"), 6, 1, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(                              "31.01.2017"), 6, 2, GridBagConstraints.EAST);

    infoPanel.add(new JLabel("Copyright (C) " + DateFormatter.getCurrentDateTimeString("yyyy") + " by: "), 7, 7,0, 1, GridBagConstraints.WEST);
    infoPanel.add(bridalinLink, 7, 2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("License: "), 8, 0, GridBagConstraints.WEST);
    infoPanel.add(licenseLink, 8, 8, 1,2, GridBagConstraints.EAST);
    infoPanel.add(new JLabel("OS: "), 9, 0, GridBagConstraints.WEST);
    infoPanel.add(new JLabel(OperatingSystem.osName() + " " + OperatingSystem.osVersion()),9,9,1,2,GridBagConstraints.EAST);
    infoPanel.add(new JLabel("JVM: "), 10, 0, GridBagConstraints.WEST);
    // Vendor and version come from the standard java.vendor and java.version system properties of
    // the running JVM.
    infoPanel.add(new JLabel(System.getProperty("java.vendor") + " " + System.getProperty("java.version")),10,10,1,2,GridBagConstraints.EAST);

    // OpenOffice installations
    GridBagPanel openOfficePanel = new GridBagPanel(new EmptyBorder(10, 10, 10, 10), new Insets(5, 5, 5, 5));
    openOfficePanel.add(new JLabel("<html><b><u>OpenOffice Installations:</u></b></html>"), 0, 0, 0, 3, GridBagConstraints.CENTER);

    // The Local and Remote headers share their second index with the X markers and paths below, so
    // those values line up under them.
    openOfficePanel.add(new JLabel("Local:"), 2, 2, GridBagConstraints.CENTER);
    openOfficePanel.add(new JLabel("Remote:"), 2, 3, GridBagConstraints.CENTER);
    openOfficePanel.add(new JLabel("Windows:"), 3, 1, GridBagConstraints.EAST);
    // An X marks a local installation; otherwise an empty label keeps the cell present but blank.
    openOfficePanel.add(new JLabel(OOConverter.isInstalledLocallyForWindows()? "X" : ""), 3, 2, GridBagConstraints.CENTER);
    openOfficePanel.add(new JLabel(OOConverter.getRemotePathForWindows()), 3, 3, GridBagConstraints.WEST, 2, 1.0, 0.0);

    openOfficePanel.add(new JLabel("OS X:"), 4, 1, GridBagConstraints.EAST);
    openOfficePanel.add(new JLabel(OOConverter.isInstalledLocallyForOSX()? "X" : ""), 4, 2, GridBagConstraints.CENTER);
    openOfficePanel.add(new JLabel(OOConverter.getRemotePathForOSX()), 4, 3, GridBagConstraints.WEST, 2, 1.0, 0.0);

    openOfficePanel.add(new JLabel("Linux:"), 5, 1, GridBagConstraints.EAST);
    openOfficePanel.add(new JLabel(OOConverter.isInstalledLocallyForLinux() ? "X" : ""), 5, 2, GridBagConstraints.CENTER);
    openOfficePanel.add(new JLabel(OOConverter.getRemotePathForLinux()), 5, 3, GridBagConstraints.WEST, 2, 1.0, 0.0);

    Box box = new Box(BoxLayout.Y_AXIS);
    box.add(infoPanel);
    box.add(openOfficePanel);
    add(box);
    // pack uses this preferred size of 450 by 500 pixels, so the dialog opens at that size and the
    // user can resize it afterwards.
    setPreferredSize(new Dimension(450, 500));
    setResizable(true);
    pack();
    setLocationRelativeTo(owner);
    // Centering on the owner and showing happen inside the constructor, so a caller only has to
    // construct the dialog.
    setVisible(true);

  }


}
