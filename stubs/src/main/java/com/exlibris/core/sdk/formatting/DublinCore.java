// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.core.sdk.formatting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * A Dublin Core record: dc:record holding dc: and dcterms: elements.
 */
public class DublinCore {

    private static final Map<String, String> Namespaces = Map.of(
            "dc", "http://purl.org/dc/elements/1.1/", "dcterms", "http://purl.org/dc/terms/");

    private final Element record = DocumentHelper.createElement(DocumentHelper.createQName("record",
            DocumentHelper.createNamespace("dc", Namespaces.get("dc"))));

    DublinCore() {
        Namespaces.forEach(record::addNamespace);
    }

    /** Adds the element, named with its prefix (dc:title, dcterms:isPartOf), with the value. */
    public void addElement(String name, String value) {
        record.addElement(name, Namespaces.get(name.substring(0, name.indexOf(':')))).setText(value);
    }

    public void save(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            new XMLWriter(out).write(DocumentHelper.createDocument(record.createCopy()));
        }
    }

    public String toXML() {
        return record.asXML();
    }
}
