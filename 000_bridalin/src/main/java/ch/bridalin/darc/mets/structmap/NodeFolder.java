/*
 * Builds the folder part of a SIP's node tree: the constructor turns each child div into a file or
 * folder node, recursing through nested folders, and the getters then walk that tree.
 */
package ch.bridalin.darc.mets.structmap;

import ch.bridalin.darc.mets.Document;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public class NodeFolder extends NodeAbstract {

    public NodeFolder(Document document, Element div) {
        super(document, div);
        for (Element child : div.elements("div")) {
            // A div whose TYPE is exactly "file" becomes a leaf NodeFile; any other TYPE, or none,
            // makes another NodeFolder, which recurses into its own child divs.
            add("file".equals(child.attributeValue("TYPE")) ? new NodeFile(document, child) : new NodeFolder(document, child));
        }
    }

    @Override
    public boolean isFile() {
        return false;
    }

    public List<MutableTreeTableNode> getChildren() {
        return children;
    }

    /**
     * All nodes below this one, depth first.
     */
    public List<NodeAbstract> getDescendants() {
        List<NodeAbstract> descendants = getWithDescendants();
        // Drops the list's first entry, which this method treats as the node itself, so only the
        // nodes below remain.
        descendants.remove(0);
        return descendants;
    }

    public List<NodeFile> getDescendantFiles() {
        List<NodeFile> files = new ArrayList<>();
        for (NodeAbstract node : getDescendants()) if (node.isFile()) files.add((NodeFile) node);
        return files;
    }
}
