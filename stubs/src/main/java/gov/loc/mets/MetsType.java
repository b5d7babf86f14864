// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package gov.loc.mets;

import org.dom4j.Element;

public class MetsType {

    public static class FileSec {

        /**
         * A file group, one representation of the IE: a view on its METS fileGrp element.
         */
        public static class FileGrp {

            private final Element fileGrp;

            public FileGrp(Element fileGrp) {
                this.fileGrp = fileGrp;
            }

            public String getID() {
                return fileGrp.attributeValue("ID");
            }

            public void setUSE(String use) {
                fileGrp.addAttribute("USE", use);
            }
        }
    }
}
