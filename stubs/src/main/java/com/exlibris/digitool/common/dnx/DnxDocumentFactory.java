// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.digitool.common.dnx;

public class DnxDocumentFactory {

    private static final DnxDocumentFactory Instance = new DnxDocumentFactory();

    public static DnxDocumentFactory getInstance() {
        return Instance;
    }

    public DnxDocument createDnxDocument() {
        return new DnxDocument();
    }
}
