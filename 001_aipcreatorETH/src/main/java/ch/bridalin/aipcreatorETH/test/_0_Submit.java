package ch.bridalin.aipcreatorETH.test;

import ch.bridalin.aipcreatorETH.ingest.AIPCreatorETH;
import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.out.Tracer;

import java.util.Properties;

/**
 * The packer's part before _1_CreateAIP: submits a SIP of the workspace folder into the submit folder, which sits
 * beside the feedback folder that _3_CreateFeedback writes. Any -DAIPCreator.* setting is added to the
 * properties: -DAIPCreator.sshHost=localhost and the other ssh properties submit over SFTP.
 */
public abstract class _0_Submit {

    public static void main(String[] args) throws Exception {

        if (args.length == 0) throw new NullPointerException("No SIP Name specified");

        String sipName = args[0];
        if (sipName.isEmpty()) throw new NullPointerException("No SIP Name specified");

        String workspaceFolder = OperatingSystem.userHome() + "Desktop/392/workspaces/Hochschularchiv";

        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        AIPCreatorProxy.initialize(getSubmitProperties(workspaceFolder));

        // A submitted SIP keeps its SubmitRequestPending lock; a rejected one is unlocked again.
        Document doc = Document.openReadWriteFilesLocked(workspaceFolder + "/workspace/" + sipName, "Submit");
        try {
            Tracer.trace(AIPCreatorProxy.getAIPCreator().submit(doc));
        }
        finally {
            doc.unlockIfNecessary();
            doc.cleanupWorkingCopy();
        }
        System.exit(0);
    }

    static Properties getSubmitProperties(String workspaceFolder) {
        Properties props = new Properties();
        props.setProperty("AIPCreator.ingestSubmitDir.Linux", workspaceFolder + "/submit");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("AIPCreator.")) props.setProperty(key, System.getProperty(key));
        }
        return props;
    }
}
