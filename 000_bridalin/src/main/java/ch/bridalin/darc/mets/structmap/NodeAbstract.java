package ch.bridalin.darc.mets.structmap;

import ch.bridalin.darc.exceptions.CantSetSubmitStatusNotAllowedException;
import ch.bridalin.darc.exceptions.LevelMetadataElementIsReadOnly;
import ch.bridalin.darc.exceptions.MetadataElementAllowedValuesException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotAllowedException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotDefinedException;
import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;
import ch.bridalin.darc.exceptions.MetadataElementValidatorException;
import ch.bridalin.darc.mdconfig.LevelMetadataElement;
import ch.bridalin.darc.mdconfig.LevelOfDescription;
import ch.bridalin.darc.mdconfig.MetadataElement;
import ch.bridalin.darc.mdconfig.MetadataElementInstance;
import ch.bridalin.darc.mets.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.dom4j.Element;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

/**
 * A folder or file of the SIP: a METS:div of the structure map, described by its EAD:c element (level, unit
 * title, submit status and the dynamic metadata values) and its PREMIS digital provenance.
 */
public abstract class NodeAbstract extends AbstractMutableTreeTableNode {

    public enum SubmitStatus { SubmitUndefined, SubmitRequested, SubmitRequestPending, Submitted, SubmitFailed }

    private static final String SubmitStatusRole = "submitStatus";

    protected final Document document;
    protected final Element div;
    private final DMDSectionEAD dmdSection;

    protected NodeAbstract(Document document, Element div) {
        super(div, div.elements("div").size() > 0 || "folder".equals(div.attributeValue("TYPE")));
        this.document = document;
        this.div = div;
        this.dmdSection = new DMDSectionEAD((Element) document.getDMDSection(div.attributeValue("DMDID")).selectSingleNode("METS:mdWrap/METS:xmlData/EAD:ead"));
    }

    public abstract boolean isFile();

    public boolean isFolder() {
        return !isFile();
    }

    public boolean isRoot() {
        return getParent() == null;
    }

    public TreePath getTreePath() {
        LinkedList<NodeAbstract> path = new LinkedList<>();
        for (NodeAbstract node = this; node != null; node = (NodeAbstract) node.getParent()) path.addFirst(node);
        return new TreePath(path.toArray());
    }

    /**
     * This node first, then all below it, depth first.
     */
    public List<NodeAbstract> getWithDescendants() {
        List<NodeAbstract> nodes = new ArrayList<>();
        nodes.add(this);
        for (int i = 0; i < getChildCount(); i++) nodes.addAll(((NodeAbstract) getChildAt(i)).getWithDescendants());
        return nodes;
    }

    public String getAdmId() {
        return div.attributeValue("ADMID");
    }

    public String getLabel() {
        return div.attributeValue("LABEL");
    }

    /**
     * The labels from the root to this node, joined by '/'.
     */
    public String getPathString() {
        return isRoot() ? getLabel() : ((NodeAbstract) getParent()).getPathString() + "/" + getLabel();
    }

    public String getAbsolutePathString() {
        return document.getSIPFolder() + File.separator + getPathString();
    }

    public boolean fileExists() {
        return new File(getAbsolutePathString()).exists();
    }

    public boolean canRead() {
        return new File(getAbsolutePathString()).canRead();
    }

    public boolean canWrite() {
        return new File(getAbsolutePathString()).canWrite();
    }

    public String getMimeType() {
        return null;
    }

    public String getChecksumType() {
        return null;
    }

    public String getChecksum() {
        return null;
    }

    public String getUnitTitle() {
        Element unitTitle = (Element) dmdSection.getC().selectSingleNode("EAD:did/EAD:unittitle");
        return unitTitle == null ? "" : unitTitle.getText();
    }

    /**
     * The PID values; null when there are none.
     */
    public List<String> getPID() {
        try {
            List<String> pids = getAllDynamicMetadataValuesForName("PID");
            return pids.isEmpty() ? null : pids;
        } catch (MetadataElementIsNotDefinedException e) {
            return null;
        }
    }

    public LevelOfDescription getLevel() {
        return LevelOfDescription.get(dmdSection.getC().attributeValue("level"));
    }

    public SubmitStatus getSubmitStatus() {
        List<String> values = dmdSection.getValues(SubmitStatusRole);
        return values.isEmpty() ? SubmitStatus.SubmitUndefined : SubmitStatus.valueOf(values.get(0));
    }

    /**
     * A node that was Submitted can't be requested for submit again.
     */
    public void setSubmitStatus(SubmitStatus submitStatus) throws CantSetSubmitStatusNotAllowedException {
        if (getSubmitStatus() == SubmitStatus.Submitted && submitStatus == SubmitStatus.SubmitRequested) {
            throw new CantSetSubmitStatusNotAllowedException("Can't set submit status of a submitted node to '" + submitStatus + "': '" + getPathString() + "'");
        }
        setSubmitStatus_force(submitStatus);
    }

    public void setSubmitStatus_force(SubmitStatus submitStatus) {
        if (dmdSection.getValues(SubmitStatusRole).isEmpty()) dmdSection.addValue(SubmitStatusRole);
        dmdSection.setValue(SubmitStatusRole, 0, submitStatus.toString());
    }

    /**
     * Every node of this subtree in status from goes to status to.
     */
    public void setSubmitStatusAllOrNone(SubmitStatus from, SubmitStatus to) {
        for (NodeAbstract node : getWithDescendants()) {
            if (node.getSubmitStatus() == from) node.setSubmitStatus_force(to);
        }
    }

    /**
     * The element as the node's level allows it; null where the level does not allow it.
     */
    private LevelMetadataElement getLevelMetadataElement(String name) throws MetadataElementIsNotDefinedException {
        LevelOfDescription.getMetadataElement(name);
        return getLevel().getLevelMetadataElement(name);
    }

    private LevelMetadataElement getAllowedLevelMetadataElement(String name) throws MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException {
        LevelMetadataElement levelMetadataElement = getLevelMetadataElement(name);
        if (levelMetadataElement == null) throw new MetadataElementIsNotAllowedException("Metadata element '" + name + "' is not allowed in: '" + getPathString() + "'");
        return levelMetadataElement;
    }

    /**
     * The first value of the element; null where it has none.
     */
    public String getDynamicMetadataValueForName(String name) throws MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException {
        List<String> values = getAllowedLevelMetadataElement(name).getAllValuesFromNode(this);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * All values of the element in order; empty where the node's level does not allow it.
     */
    public List<String> getAllDynamicMetadataValuesForName(String name) throws MetadataElementIsNotDefinedException {
        LevelMetadataElement levelMetadataElement = getLevelMetadataElement(name);
        return levelMetadataElement == null ? new ArrayList<>() : levelMetadataElement.getAllValuesFromNode(this);
    }

    public void setDynamicMetadataValueForName(String name, int index, String value) throws MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException, MetadataElementValidatorException, LevelMetadataElementIsReadOnly, MetadataElementSetterPostActionException, MetadataElementAllowedValuesException {
        getAllowedLevelMetadataElement(name).setValueInNode(index, value, this);
    }

    /**
     * Sets the first value, whether the node's level allows the element or not, adding an instance first where
     * there is none.
     */
    public void setDynamicMetadataValueForName_force(String name, String value) throws MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException, MetadataElementValidatorException, LevelMetadataElementIsReadOnly, MetadataElementSetterPostActionException, MetadataElementAllowedValuesException {
        MetadataElement metadataElement = LevelOfDescription.getMetadataElement(name);
        if (dmdSection.getValues(name).isEmpty()) dmdSection.addValue(name);
        new LevelMetadataElement(metadataElement, false, true).setValueInNode(0, value, this);
    }

    /**
     * Adds an empty value at the end.
     */
    public void addDynamicMetadataElementInstanceWithName(String name) throws MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException {
        getAllowedLevelMetadataElement(name);
        dmdSection.addValue(name);
    }

    /**
     * One instance for each value of each element the node's level allows.
     */
    public List<MetadataElementInstance> getDynamicMetadataElementInstances() {
        List<MetadataElementInstance> instances = new ArrayList<>();
        for (LevelMetadataElement levelMetadataElement : getLevel().getLevelMetadataElements()) {
            int count = levelMetadataElement.getAllValuesFromNode(this).size();
            for (int i = 0; i < count; i++) instances.add(new MetadataElementInstance(levelMetadataElement, i));
        }
        return instances;
    }

    /**
     * The elements of the node's level that are repeatable or not present yet.
     */
    public List<LevelMetadataElement> getDynamicMetadataElementsWhichCanBeAdded() {
        List<LevelMetadataElement> addable = new ArrayList<>();
        for (LevelMetadataElement levelMetadataElement : getLevel().getLevelMetadataElements()) {
            if (levelMetadataElement.isRepeatable() || levelMetadataElement.getAllValuesFromNode(this).isEmpty()) addable.add(levelMetadataElement);
        }
        return addable;
    }

    /**
     * True where a mandatory element of the node's level has no value that is set.
     */
    public boolean hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet() {
        for (LevelMetadataElement levelMetadataElement : getLevel().getLevelMetadataElements()) {
            if (levelMetadataElement.isMandatory() && levelMetadataElement.getAllValuesFromNode(this).stream().allMatch(String::isEmpty)) return true;
        }
        return false;
    }

    public DMDSectionEAD getMyDMDSectionWithEAD() {
        return dmdSection;
    }

    public DigiprovMD getMyDigiprov() {
        return new DigiprovMD(document.getAMDSection(getAdmId()));
    }

    @Override
    public Object getValueAt(int column) {
        switch (column) {
        case 0: return getLabel();
        case 1: return getUnitTitle();
        default: return getSubmitStatus();
        }
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * The node's EAD section. Its EAD:c element holds the values: EAD:controlaccess/EAD:name elements whose
     * role is the element's accessor name, in order.
     */
    public class DMDSectionEAD {

        private final Element ead;

        DMDSectionEAD(Element ead) {
            this.ead = ead;
        }

        public Element getEADElement() {
            return ead;
        }

        Element getC() {
            return (Element) ead.selectSingleNode("EAD:archdesc/EAD:dsc/EAD:c");
        }

        private List<Element> getNameElements(String role) {
            List<Element> names = new ArrayList<>();
            for (Element name : getC().elements("controlaccess")) {
                for (Element e : name.elements("name")) if (role.equals(e.attributeValue("role"))) names.add(e);
            }
            return names;
        }

        public List<String> getValues(String role) {
            List<String> values = new ArrayList<>();
            for (Element name : getNameElements(role)) values.add(name.getText());
            return values;
        }

        /**
         * Sets the index-th value and marks the document modified; returns the value it replaced.
         */
        public String setValue(String role, int index, String value) {
            Element name = getNameElements(role).get(index);
            String oldValue = name.getText();
            name.setText(value == null ? "" : value);
            document.setModified();
            return oldValue;
        }

        void addValue(String role) {
            Element controlaccess = getC().element("controlaccess");
            if (controlaccess == null) controlaccess = getC().addElement("EAD:controlaccess");
            controlaccess.addElement("EAD:name").addAttribute("role", role);
            document.setModified();
        }
    }

    /**
     * The node's digital provenance: the PREMIS objects in its METS:amdSec.
     */
    public static class DigiprovMD {

        private final Element amdSection;

        DigiprovMD(Element amdSection) {
            this.amdSection = amdSection;
        }

        /**
         * The last PREMIS object; never null.
         */
        public ch.bridalin.darc.premis.Object getLastObject() {
            List<org.dom4j.Node> objects = amdSection == null ? List.of() : amdSection.selectNodes(".//PREMIS:object");
            return new ch.bridalin.darc.premis.Object(objects.isEmpty() ? null : (Element) objects.get(objects.size() - 1));
        }
    }
}
