package ch.bridalin.aipcreatorETH.test;

import ch.bridalin.aipcreatorETH.ingest.AIPCreatorETH;
import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.out.Tracer;

/**
 * The packer's part after _3_CreateFeedback: takes the ingest feedback into the SIPs of the workspace folder
 * and prints the SIPs it found, with the settings of _0_Submit.
 */
public abstract class _4_CheckIngestFeedback {

    public static void main(String[] args) throws Exception {

        String workspaceFolder = OperatingSystem.userHome() + "Desktop/392/workspaces/Hochschularchiv";

        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        AIPCreatorProxy.initialize(_0_Submit.getSubmitProperties(workspaceFolder));
        Tracer.trace(AIPCreatorProxy.getAIPCreator().checkIngestFeedback(workspaceFolder + "/workspace"));
        System.exit(0);
    }
}
