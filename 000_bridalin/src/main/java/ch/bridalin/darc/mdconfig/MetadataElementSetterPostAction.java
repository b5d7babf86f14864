package ch.bridalin.darc.mdconfig;

import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;
import ch.bridalin.darc.mets.structmap.NodeAbstract;

/**
 * Runs after a value of the metadata element that names it in levels.xml was set in a node.
 */
public interface MetadataElementSetterPostAction {

    void execute(String oldValue, String newValue, NodeAbstract context, MetadataElement metadataElement, int index) throws MetadataElementSetterPostActionException;
}
