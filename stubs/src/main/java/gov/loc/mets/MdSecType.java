// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package gov.loc.mets;

import org.apache.xmlbeans.XmlObject;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A metadata section (techMD, rightsMD, sourceMD) of an amdSec, or a dmdSec: a view on its METS element.
 */
public class MdSecType {

    private final Element section;

    MdSecType(Element section) {
        this.section = section;
    }

    public MdWrap getMdWrap() {
        return new MdWrap(section.element("mdWrap"));
    }

    public static class MdWrap {

        public enum MDTYPE { EAD }

        private final Element mdWrap;

        MdWrap(Element mdWrap) {
            this.mdWrap = mdWrap;
        }

        public void setMDTYPE(MDTYPE mdType) {
            mdWrap.addAttribute("OTHERMDTYPE", null).addAttribute("MDTYPE", mdType.toString());
        }

        public XmlData getXmlData() {
            return new XmlData(mdWrap.element("xmlData"));
        }

        public static class XmlData {

            private final Element xmlData;

            XmlData(Element xmlData) {
                this.xmlData = xmlData;
            }

            /** Replaces the content with the XML. */
            public void set(XmlObject xml) throws DocumentException {
                xmlData.clearContent();
                xmlData.add(DocumentHelper.parseText(xml.xmlText()).getRootElement().detach());
            }
        }
    }
}
