// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package gov.loc.mets;

import org.dom4j.Element;

/**
 * A file of a file group: a view on its METS file element.
 */
public class FileType {

    private final Element file;

    public FileType(Element file) {
        this.file = file;
    }

    public String getID() {
        return file.attributeValue("ID");
    }
}
