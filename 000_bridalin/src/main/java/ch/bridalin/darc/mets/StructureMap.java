package ch.bridalin.darc.mets;

import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.darc.mets.structmap.NodeFolder;

/**
 * The tree of the SIP's folders and files, from the METS:structMap.
 */
public class StructureMap {

    private final NodeFolder root;

    StructureMap(NodeFolder root) {
        this.root = root;
    }

    public NodeFolder getRoot() {
        return root;
    }

    /**
     * The node with that ADMID; null where there is none.
     */
    public NodeAbstract searchId(String admId) {
        for (NodeAbstract node : root.getWithDescendants()) if (node.getAdmId().equals(admId)) return node;
        return null;
    }
}
