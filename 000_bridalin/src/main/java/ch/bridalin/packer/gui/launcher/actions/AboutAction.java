package ch.bridalin.packer.gui.launcher.actions;

import ch.bridalin.packer.gui.launcher.LauncherView;
import ch.bridalin.tools.translations.I18N;

import javax.swing.AbstractAction;

/**
 * Help > About of the main window; a variant opens its About dialog.
 */
public abstract class AboutAction extends AbstractAction {

    protected final LauncherView owner;

    public AboutAction(LauncherView owner) {
        super(I18N.translate("MenuAbout"));
        this.owner = owner;
    }
}
