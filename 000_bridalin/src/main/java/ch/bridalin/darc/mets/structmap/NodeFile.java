package ch.bridalin.darc.mets.structmap;

import ch.bridalin.darc.mets.Document;

import org.dom4j.Element;

/**
 * A file of the SIP; its METS:file in the fileSec gives its MIME type and checksum.
 */
public class NodeFile extends NodeAbstract {

    private final Element file;

    public NodeFile(Document document, Element div) {
        super(document, div);
        Element fptr = div.element("fptr");
        file = fptr == null ? null : document.getFile(fptr.attributeValue("FILEID"));
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public String getMimeType() {
        return file == null ? null : file.attributeValue("MIMETYPE");
    }

    @Override
    public String getChecksumType() {
        return file == null ? null : file.attributeValue("CHECKSUMTYPE");
    }

    @Override
    public String getChecksum() {
        return file == null ? null : file.attributeValue("CHECKSUM");
    }

    /**
     * The file this one was migrated from: its last PREMIS object is the "derivation" of that file's.
     */
    public NodeFile getMigrationSourceNode() {
        return getRelatedFile("derivation");
    }

    /**
     * The file migrated from this one: its last PREMIS object is the "source" of that file's.
     */
    public NodeFile getMigrationDerivedNode() {
        return getRelatedFile("source");
    }

    private NodeFile getRelatedFile(String relationshipType) {
        ch.bridalin.darc.premis.Object object = getMyDigiprov().getLastObject();
        if (!object.getRelationshipType().equals(relationshipType)) return null;
        for (NodeAbstract node : document.getStructureMap().getRoot().getWithDescendants()) {
            if (node.isFile() && node.getMyDigiprov().getLastObject().getId().equals(object.getRelatedObjectIdValue())) return (NodeFile) node;
        }
        return null;
    }
}
