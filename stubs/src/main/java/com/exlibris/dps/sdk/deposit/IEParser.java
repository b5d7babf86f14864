// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.dps.sdk.deposit;

import com.exlibris.core.sdk.consts.Enum.PreservationType;
import com.exlibris.core.sdk.consts.Enum.UsageType;
import com.exlibris.core.sdk.formatting.DublinCore;
import com.exlibris.core.sdk.formatting.DublinCoreFactory;
import com.exlibris.digitool.common.dnx.DnxDocument;
import com.exlibris.digitool.common.dnx.DnxDocumentFactory;
import com.exlibris.digitool.common.dnx.DnxDocumentHelper;

import gov.loc.mets.AmdSecType;
import gov.loc.mets.FileType;
import gov.loc.mets.MdSecType.MdWrap.MDTYPE;
import gov.loc.mets.MetsType.FileSec.FileGrp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds the METS ie.xml of an IE: its DC (dmdSec "ie-dmd"), its DNX and source metadata (amdSec "ie-amd"),
 * the file groups (representations "rep1", ...) and their files ("fid1-1", ...), each with an amdSec of its
 * DNX, and a structMap for each file group.
 */
public class IEParser {

    private static final String Mets = "http://www.loc.gov/METS/";
    private static final QName Href = DocumentHelper.createQName("href", DocumentHelper.createNamespace("xlink", "http://www.w3.org/1999/xlink"));

    private final Document document = DocumentHelper.createDocument();
    private final Element mets = document.addElement("mets:mets", Mets);
    private final Element fileSec;
    private final List<AmdSecType> amdSecs = new ArrayList<>();
    private final Map<String, DnxDocument> dnxDocuments = new HashMap<>();

    IEParser() {
        mets.add(Href.getNamespace());
        mets.addElement("mets:dmdSec", Mets).addAttribute("ID", "ie-dmd");
        addAmdSec("ie");
        fileSec = mets.addElement("mets:fileSec", Mets);
    }

    /** The amdSec "id-amd", placed before the fileSec. */
    private AmdSecType addAmdSec(String id) {
        Element amdSec = DocumentHelper.createElement(DocumentHelper.createQName("amdSec", DocumentHelper.createNamespace("mets", Mets)));
        mets.content().add(fileSec == null ? mets.content().size() : mets.content().indexOf(fileSec), amdSec.addAttribute("ID", id + "-amd"));
        AmdSecType amdSecType = new AmdSecType(amdSec);
        amdSecs.add(amdSecType);
        return amdSecType;
    }

    public DublinCore getDublinCoreParser() {
        return DublinCoreFactory.getInstance().createDocument();
    }

    public void setIEDublinCore(DublinCore dc) throws DocumentException {
        Element dmdSec = mets.element("dmdSec");
        dmdSec.clearContent();
        dmdSec.addElement("mets:mdWrap", Mets).addAttribute("MDTYPE", "DC").addElement("mets:xmlData", Mets)
                .add(DocumentHelper.parseText(dc.toXML()).getRootElement().detach());
    }

    public void setIeDnx(DnxDocument dnx) throws XmlException, DocumentException {
        amdSecs.get(0).getTechMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse(dnx.toXML()));
    }

    /** The amdSecs; the IE's first. */
    public AmdSecType[] getAmdSecArray() {
        return amdSecs.toArray(new AmdSecType[] {});
    }

    public void setIeSourceMd(MDTYPE mdType, XmlObject xml) throws DocumentException {
        amdSecs.get(0).getSourceMDArray(0).getMdWrap().setMDTYPE(mdType);
        amdSecs.get(0).getSourceMDArray(0).getMdWrap().getXmlData().set(xml);
    }

    /** A new file group, whose DNX starts with its preservation and usage type. */
    public FileGrp addNewFileGrp(UsageType usageType, PreservationType preservationType) throws XmlException, DocumentException {
        String id = "rep" + (fileSec.elements().size() + 1);
        addAmdSec(id);
        FileGrp fileGrp = new FileGrp(fileSec.addElement("mets:fileGrp", Mets).addAttribute("ID", id).addAttribute("ADMID", id + "-amd"));
        fileGrp.setUSE(usageType.toString());
        DnxDocumentHelper dnx = new DnxDocumentHelper(getFileGrpDnx(id));
        dnx.getGeneralRepCharacteristics().setPreservationType(preservationType.toString());
        dnx.getGeneralRepCharacteristics().setUsageType(usageType.toString());
        setFileDnx(dnx.getDocument(), id);
        return fileGrp;
    }

    /** A new file of the group; its location is fileUrl, or its label where that is null. */
    public FileType addNewFile(FileGrp fileGrp, String mimeType, String label, String fileUrl) {
        Element group = getFileGrpElement(fileGrp.getID());
        String id = "fid" + (group.elements().size() + 1) + "-" + fileGrp.getID().substring("rep".length());
        addAmdSec(id);
        Element file = group.addElement("mets:file", Mets).addAttribute("ID", id).addAttribute("MIMETYPE", mimeType).addAttribute("ADMID", id + "-amd");
        file.addElement("mets:FLocat", Mets).addAttribute("LOCTYPE", "URL").addAttribute(Href, fileUrl != null ? fileUrl : label);
        return new FileType(file);
    }

    private Element getFileGrpElement(String id) {
        for (Element group : fileSec.elements()) if (group.attributeValue("ID").equals(id)) return group;
        return null;
    }

    public DnxDocument getFileGrpDnx(String fileGrpId) {
        return getFileDnx(fileGrpId);
    }

    public DnxDocument getFileDnx(String fileId) {
        return dnxDocuments.computeIfAbsent(fileId, id -> DnxDocumentFactory.getInstance().createDnxDocument());
    }

    /** Sets the DNX of the file or file group with that id. */
    public void setFileDnx(DnxDocument dnx, String id) throws XmlException, DocumentException {
        dnxDocuments.put(id, dnx);
        for (AmdSecType amdSec : amdSecs) {
            if (amdSec.getID().equals(id + "-amd")) amdSec.getTechMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse(dnx.toXML()));
        }
    }

    /**
     * A structMap of the given type (PHYSICAL where null) for the file group, or for each where it is null: a div
     * with the label holding a div for each file.
     */
    public void generateStructMap(FileGrp fileGrp, String type, String label) {
        for (Element group : fileSec.elements()) {
            if (fileGrp != null && !fileGrp.getID().equals(group.attributeValue("ID"))) continue;
            Element div = mets.addElement("mets:structMap", Mets).addAttribute("ID", group.attributeValue("ID") + "-1")
                    .addAttribute("TYPE", type != null ? type : "PHYSICAL").addElement("mets:div", Mets).addAttribute("LABEL", label);
            for (Element file : group.elements()) {
                div.addElement("mets:div", Mets).addAttribute("LABEL", file.element("FLocat").attributeValue(Href)).addAttribute("TYPE", "FILE")
                        .addElement("mets:fptr", Mets).addAttribute("FILEID", file.attributeValue("ID"));
            }
        }
    }

    public String toXML() {
        return document.asXML();
    }
}
