package ch.bridalin.darc.premis;

import org.dom4j.Element;

/**
 * A PREMIS object of a node's digital provenance. Each value is "" where the object or the value is absent.
 */
public class Object {

    private final Element object;

    public Object(Element object) {
        this.object = object;
    }

    public String getId() {
        return text("PREMIS:objectIdentifier/PREMIS:objectIdentifierValue");
    }

    public String getRelationshipType() {
        return text("PREMIS:relationship/PREMIS:relationshipType");
    }

    public String getRelatedObjectIdValue() {
        return text("PREMIS:relationship/PREMIS:relatedObjectIdentification/PREMIS:relatedObjectIdentifierValue");
    }

    private String text(String path) {
        Element element = object == null ? null : (Element) object.selectSingleNode(path);
        return element == null ? "" : element.getText();
    }
}
