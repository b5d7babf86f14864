// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.digitool.common.dnx;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A DNX document: sections of records of keys, each with its id.
 */
public class DnxDocument {

    private static final String Namespace = "http://www.exlibrisgroup.com/dps/dnx";

    private final Element dnx = DocumentHelper.createElement(DocumentHelper.createQName("dnx", DocumentHelper.createNamespace("", Namespace)));

    DnxDocument() {
    }

    private Element getSection(String sectionId) {
        for (Element section : dnx.elements()) if (sectionId.equals(section.attributeValue("id"))) return section;
        return dnx.addElement("section", Namespace).addAttribute("id", sectionId);
    }

    /** A new record in the section, which is added where missing. */
    Element addRecord(String sectionId) {
        return getSection(sectionId).addElement("record", Namespace);
    }

    /** The first record of the section. */
    Element getRecord(String sectionId) {
        Element record = getSection(sectionId).element("record");
        return record != null ? record : addRecord(sectionId);
    }

    static void setKey(Element record, String keyId, String value) {
        Element key = null;
        for (Element k : record.elements()) if (keyId.equals(k.attributeValue("id"))) key = k;
        if (key == null) key = record.addElement("key", Namespace).addAttribute("id", keyId);
        key.setText(value == null ? "" : value);
    }

    public String toXML() {
        return dnx.asXML();
    }
}
