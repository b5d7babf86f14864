/*
 * Extends the base SIP editor window with a Grant command, a Ctrl+W close shortcut, a warning
 * about unset mandatory fields on close, and alphabetical sorting of insertable metadata elements.
 * open is the entry point: it builds the window, sets fileProperty, sizes and places it, makes it
 * visible and only then reads the METS document. grantAction belongs to this class, and
 * enableOrDisableActions keeps it enabled exactly while a document is loaded. Grant saves pending
 * edits without a backup and then opens the SIP's folder externally through SystemProcess.
 */
package ch.bridalin.packerETH.gui.sipView;

import ch.bridalin.darc.mdconfig.LevelMetadataElement;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.packer.gui.FileProperty;
import ch.bridalin.packer.gui.launcher.LauncherView;
import ch.bridalin.tools.os.SystemProcess;
import ch.bridalin.tools.translations.I18N;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class SIPView extends ch.bridalin.packer.gui.sipView.SIPView {

  /**
   * Created in the constructor and then toggled by enableOrDisableActions.
   */
  private AbstractAction grantAction;


  protected SIPView(LauncherView launcherView) {
    super(launcherView);

    // Redefine the close action to enable the accelerator keys etc
    closeAction = new AbstractAction(I18N.translate("ButtonClose"), new ImageIcon("./resources/images/Close.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        closeButtonClicked();
      }
    };
    // Ctrl+W calls the overridden closeButtonClicked, so the mandatory-field warning also runs for
    // the shortcut.
    closeAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
    closeAction.putValue(AbstractAction.SHORT_DESCRIPTION, I18N.translate("ToolTipClose"));
    closeAction.setEnabled(true);

    // Define grant action
    grantAction = new AbstractAction(I18N.translate("ButtonGrant"), new ImageIcon("./resources/images/Grant.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        grantButtonClicked();
      }
    };
    grantAction.putValue(AbstractAction.SHORT_DESCRIPTION, I18N.translate("ToolTipGrant"));
    grantAction.setEnabled(true);

    // Add grant action as menu item under "File"
    fileMenu.addSeparator();
    // The menu item shares grantAction, so its label, icon, tooltip and enabled state follow the
    // action.
    fileMenu.add(new JMenuItem(grantAction));
  }

  /**
   * fileProperty must be non-null with a file, since its name and path are read without a check;
   * mode and admIdToSelect are only passed on to read.
   */
  public static SIPView open(LauncherView launcherView, FileProperty fileProperty, Document.Mode mode, String admIdToSelect) {
    SIPView sipView = new SIPView(launcherView);
    sipView.fileProperty = fileProperty;

    // The full-screen flag and the stored size and position are inherited settings; full screen
    // puts the window at the origin with the screen size the toolkit reports.
    if (openFullScreen) {
      sipView.setLocation(0, 0);
      sipView.setSize(Toolkit.getDefaultToolkit().getScreenSize());
    } else {
      sipView.setPreferredSize(new Dimension(screenSizeX, screenSizeY));
      sipView.pack(); // fit to the preferred size
      // The stored position is used only when both coordinates exist; if either is missing the
      // window is centered.
      if (screenPosX != null && screenPosY != null) {
        sipView.setLocation(screenPosX, screenPosY); // restore previous position on the screen
      } else {
        sipView.setLocationRelativeTo(null); // center on the screen
      }
    }
    // The divider is set after sizing so getWidth returns the final width; a 1200 pixel wide
    // window puts it at 600.
    sipView.setDividerLocation(sipView.getWidth() / 2);
    sipView.treeTable.requestFocusInWindow();
    sipView.setVisible(true);

    // A name ending in .zip in any case, e.g. SIP.ZIP, is read directly; any other path is treated
    // as a folder, e.g. /data/sip1 is read as /data/sip1/mets.xml.
    if (fileProperty.getFile().getName().toLowerCase().endsWith(".zip")) {
      sipView.read(fileProperty.getFile().getAbsolutePath(), mode, admIdToSelect);
    } else {
      sipView.read(fileProperty.getFile().getAbsolutePath() + "/" + "mets.xml", mode, admIdToSelect);
    }
    return sipView;
  }

  @Override
  public boolean closeButtonClicked() {      // Warns about mandatory dynamic metadata elements that are NOT set
    // No warning appears without a document or for a locked one; the warning never stops the
    // close, whose result comes from the base implementation.
    if (document != null && !document.isLocked() && document.hasNodesWithDynamicMetadataElementInstancesWhichAreMandatoryButNotSet()) {
      JOptionPane.showMessageDialog(this, "'" + document.getSIPName() + "':\n" + I18N.translate("MessageMandatoryFieldsNotSet"), I18N.translate("TitleCloseSIP"), JOptionPane.WARNING_MESSAGE);
    }
    return super.closeButtonClicked();
  }

  /**
   * Saves pending changes first, so the opened folder reflects them. A failure is shown in an error
   * message.
   */
  private void grantButtonClicked() {
    // Without a document there is nothing to save or open, so the click is ignored.
    if (document == null) {return;}
    try {
      if (document.isModified()) {
        document.saveWithoutBackup();                             // 'Save' before 'Grant' - without making a backup!
      }
      // A ZIP archive cannot be opened as a folder, so its containing directory is used instead,
      // e.g. /in/sip.zip opens /in.
      String originalSIPFolder = document.getOriginalSIPFolder();
      if (originalSIPFolder != null) {
        if (originalSIPFolder.endsWith(".zip") || originalSIPFolder.endsWith(".ZIP")) {
          SystemProcess.openExternally(new File(originalSIPFolder).getParent()); // for a ZIP file open its parent dir
        } else {
          SystemProcess.openExternally(originalSIPFolder);
        }
      } else {
        SystemProcess.openExternally(new File(document.getFilePath()).getParent()); // no original folder -> open the document's parent dir
      }
    } catch (Exception ex) {
      // Save and open failures both end here: the stack trace goes to standard error before the
      // dialog.
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, ex.getMessage(), I18N.translate("TitleError"), JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void selectNode(String admId) {
    super.selectNode(admId);
  }

  @Override
  public void enableOrDisableActions() {
    super.enableOrDisableActions();
    // Runs after the base class has updated its own actions, so Grant's state is set last.
    if (getDocument() == null) {
      grantAction.setEnabled(false);
    } else {
      grantAction.setEnabled(true);
    }
  }

  protected void fillInsertMetadataElementComboBox() { // sorts the labels in the ComboBox selector
    // selectedNode must be set; the returned list is sorted in place.
    List<LevelMetadataElement> sortedLevelMetadataElementsList = selectedNode.getDynamicMetadataElementsWhichCanBeAdded();
    Collections.sort(sortedLevelMetadataElementsList, new Comparator<LevelMetadataElement>() {
      @Override
	    public int compare(LevelMetadataElement lme1, LevelMetadataElement lme2) {
        // Ordering uses the translated label of each id, so it follows the current language;
        // String.compareTo is case-sensitive, so 'Title' sorts before 'author'.
        return I18N.translate(lme1.getId()).compareTo(I18N.translate(lme2.getId()));
      }
    });
    // Clearing first makes each call rebuild the choices for the node that is currently selected.
    selectMetadataElementComboBox.removeAllItems();
    // The null entry comes first, so the box starts on an empty choice rather than on the first
    // element.
    selectMetadataElementComboBox.addItem(null);
    for (LevelMetadataElement lme : sortedLevelMetadataElementsList) {
      selectMetadataElementComboBox.addItem(lme);
    }
  }

}
