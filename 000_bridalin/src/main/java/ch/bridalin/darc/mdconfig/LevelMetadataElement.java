package ch.bridalin.darc.mdconfig;

import ch.bridalin.darc.exceptions.LevelMetadataElementIsReadOnly;
import ch.bridalin.darc.exceptions.MetadataElementAllowedValuesException;
import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;
import ch.bridalin.darc.exceptions.MetadataElementValidatorException;
import ch.bridalin.darc.mets.structmap.NodeAbstract;

import java.util.List;

/**
 * A metadata element as a level of description allows it: mandatory or not, repeatable or not.
 */
public class LevelMetadataElement {

    private final MetadataElement metadataElement;
    private final boolean mandatory;
    private final boolean repeatable;

    public LevelMetadataElement(MetadataElement metadataElement, boolean mandatory, boolean repeatable) {
        this.metadataElement = metadataElement;
        this.mandatory = mandatory;
        this.repeatable = repeatable;
    }

    /**
     * The accessor name of the element, also the key of its translated label.
     */
    public String getId() {
        return metadataElement.getAccessorName();
    }

    public MetadataElement getMetadataElement() {
        return metadataElement;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public List<String> getAllValuesFromNode(NodeAbstract node) {
        return node.getMyDMDSectionWithEAD().getValues(getId());
    }

    /**
     * The one path every value is set through: the node's document is marked modified, then the element's
     * setter post action runs, if levels.xml names one.
     */
    public void setValueInNode(int index, String value, NodeAbstract node) throws MetadataElementValidatorException, LevelMetadataElementIsReadOnly, MetadataElementSetterPostActionException, MetadataElementAllowedValuesException {
        String oldValue = node.getMyDMDSectionWithEAD().setValue(getId(), index, value);
        MetadataElementSetterPostAction postAction = metadataElement.getSetterPostAction();
        if (postAction != null) postAction.execute(oldValue, value, node, metadataElement, index);
    }
}
