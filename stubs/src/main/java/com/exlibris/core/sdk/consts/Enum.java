// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.core.sdk.consts;

public class Enum {

    /** The USE of a file group. */
    public enum UsageType { VIEW }

    /** The preservation type of a file group (representation). */
    public enum PreservationType { PRESERVATION_MASTER, MODIFIED_MASTER }
}
