// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.digitool.common.dnx;

import java.util.List;

import org.dom4j.Element;

/**
 * Writes the DNX sections of a representation or a file.
 */
public class DnxDocumentHelper {

    private final DnxDocument document;

    public DnxDocumentHelper(DnxDocument document) {
        this.document = document;
    }

    public DnxDocument getDocument() {
        return document;
    }

    public GeneralRepCharacteristics getGeneralRepCharacteristics() {
        return new GeneralRepCharacteristics(document.getRecord("generalRepCharacteristics"));
    }

    public GeneralFileCharacteristics getGeneralFileCharacteristics() {
        return new GeneralFileCharacteristics(document.getRecord("generalFileCharacteristics"));
    }

    /** One record of the section fileFixity for each fixity. */
    public void setFileFixitys(List<FileFixity> fileFixitys) {
        for (FileFixity fixity : fileFixitys) {
            Element record = document.addRecord("fileFixity");
            if (fixity.agent != null) DnxDocument.setKey(record, "agent", fixity.agent);
            if (fixity.fixityDate != null) DnxDocument.setKey(record, "fixityDate", fixity.fixityDate);
            DnxDocument.setKey(record, "fixityType", fixity.fixityType);
            DnxDocument.setKey(record, "fixityValue", fixity.fixityValue);
        }
    }

    public class GeneralRepCharacteristics {

        private final Element record;

        GeneralRepCharacteristics(Element record) {
            this.record = record;
        }

        public void setPreservationType(String value) {
            DnxDocument.setKey(record, "preservationType", value);
        }

        public void setUsageType(String value) {
            DnxDocument.setKey(record, "usageType", value);
        }

        public void setLabel(String value) {
            DnxDocument.setKey(record, "label", value);
        }
    }

    public class GeneralFileCharacteristics {

        private final Element record;

        GeneralFileCharacteristics(Element record) {
            this.record = record;
        }

        public void setLabel(String value) {
            DnxDocument.setKey(record, "label", value);
        }

        public void setFileOriginalPath(String value) {
            DnxDocument.setKey(record, "fileOriginalPath", value);
        }

        public void setFileOriginalName(String value) {
            DnxDocument.setKey(record, "fileOriginalName", value);
        }
    }

    public class FileFixity {

        private final String agent;
        private final String fixityDate;
        private final String fixityType;
        private final String fixityValue;

        public FileFixity(String agent, String fixityDate, String fixityType, String fixityValue) {
            this.agent = agent;
            this.fixityDate = fixityDate;
            this.fixityType = fixityType;
            this.fixityValue = fixityValue;
        }
    }
}
