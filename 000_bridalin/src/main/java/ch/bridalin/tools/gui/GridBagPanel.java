package ch.bridalin.tools.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel in GridBagLayout whose cells are given as row (y) and column (x).
 */
public class GridBagPanel extends JPanel {

    private final Insets insets;

    public GridBagPanel(Border border, Insets insets) {
        super(new GridBagLayout());
        setBorder(border);
        this.insets = insets;
    }

    public void add(Component component, int y, int x, int anchor) {
        add(component, y, y, x, x, anchor);
    }

    /**
     * The component spans the rows yFrom to yTo and the columns xFrom to xTo.
     */
    public void add(Component component, int yFrom, int yTo, int xFrom, int xTo, int anchor) {
        add(component, new GridBagConstraints(xFrom, yFrom, xTo - xFrom + 1, yTo - yFrom + 1, 0.0, 0.0, anchor, GridBagConstraints.NONE, insets, 0, 0));
    }

    public void add(Component component, int y, int x, int anchor, int fill, double weightx, double weighty) {
        add(component, new GridBagConstraints(x, y, 1, 1, weightx, weighty, anchor, fill, insets, 0, 0));
    }
}
