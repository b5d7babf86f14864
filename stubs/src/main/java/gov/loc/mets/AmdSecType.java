// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package gov.loc.mets;

import org.dom4j.Element;

/**
 * An administrative metadata section: a view on its METS amdSec element. A section is added on first use,
 * holding DNX (MDTYPE OTHER) until set otherwise.
 */
public class AmdSecType {

    private static final String Mets = "http://www.loc.gov/METS/";

    private final Element amdSec;

    public AmdSecType(Element amdSec) {
        this.amdSec = amdSec;
    }

    public String getID() {
        return amdSec.attributeValue("ID");
    }

    public MdSecType getTechMDArray(int index) {
        return getSection("techMD");
    }

    public MdSecType getRightsMDArray(int index) {
        return getSection("rightsMD");
    }

    public MdSecType getSourceMDArray(int index) {
        return getSection("sourceMD");
    }

    private MdSecType getSection(String name) {
        Element section = amdSec.element(name);
        if (section == null) {
            section = amdSec.addElement("mets:" + name, Mets).addAttribute("ID", getID() + "-" + name);
            section.addElement("mets:mdWrap", Mets).addAttribute("MDTYPE", "OTHER").addAttribute("OTHERMDTYPE", "dnx")
                    .addElement("mets:xmlData", Mets);
        }
        return new MdSecType(section);
    }
}
