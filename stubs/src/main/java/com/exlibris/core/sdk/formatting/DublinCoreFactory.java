// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.core.sdk.formatting;

public class DublinCoreFactory {

    private static final DublinCoreFactory Instance = new DublinCoreFactory();

    public static DublinCoreFactory getInstance() {
        return Instance;
    }

    public DublinCore createDocument() {
        return new DublinCore();
    }
}
