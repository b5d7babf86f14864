/*
 * Replaces the base About action so that a click opens the ETH AboutView, built with the owner
 * that the base constructor receives.
 */
package ch.bridalin.packerETH.gui.launcher.actions;

import ch.bridalin.packer.gui.launcher.LauncherView;
import ch.bridalin.packerETH.gui.launcher.AboutView;

import java.awt.event.ActionEvent;

public class AboutAction extends ch.bridalin.packer.gui.launcher.actions.AboutAction {

  public AboutAction(LauncherView owner) {
    super (owner);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    openAboutWindow();
  }

  public void openAboutWindow() {
    new AboutView(owner);
  }
}
