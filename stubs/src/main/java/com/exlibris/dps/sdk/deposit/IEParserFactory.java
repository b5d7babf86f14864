// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.dps.sdk.deposit;

public class IEParserFactory {

    public static IEParser create() {
        return new IEParser();
    }
}
