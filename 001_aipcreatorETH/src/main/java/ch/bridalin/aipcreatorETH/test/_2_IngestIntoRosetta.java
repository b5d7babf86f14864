/*
 * Sets the ingest status of one SIP. It reads the SIP name and a status name from the command
 * line, registers AIPCreatorETH with AIPCreatorProxy, and initializes the proxy with AIP folder
 * and database properties. It then opens the SIP's METS document read-only and applies the status
 * through _setAllStatus.
 */
package ch.bridalin.aipcreatorETH.test;

import ch.bridalin.aipcreatorETH.ingest.AIPCreatorETH;
import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.string.DateFormatter;

import java.util.Properties;

public abstract class _2_IngestIntoRosetta {

    public static void main(String[] args) throws Exception {

        if (args.length == 0) throw new NullPointerException("No SIP Name and IngestStatus specified");
        if (args.length == 1) throw new NullPointerException("No IngestStatus specified");

        String sipName = args[0];
        if (sipName.isEmpty()) throw new NullPointerException("Empty SIP Name specified");

        // The status name is resolved through IngestStatus.named before any folder or proxy setup,
        // so this lookup runs before the proxy is touched.
        AIPCreatorETH.IngestStatus ingestStatus = AIPCreatorETH.IngestStatus.named(args[1]);

        String workspaceFolder = OperatingSystem.userHome() + "Desktop/392/workspaces/Hochschularchiv";
        String ingestDropFolder = workspaceFolder + "/dropbox";
        String aipFolder = workspaceFolder + "/AIPs";

        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        Properties props = new Properties();
        props.setProperty("AIPCreator.aipFolderPath", aipFolder);
        props.setProperty("AIPCreator.executionId", DateFormatter.getCurrentDateTimeString("HHmmssSSS"));

        props.setProperty("AIPCreator.dbHost", "jdbc:mysql://localhost");
        props.setProperty("AIPCreator.dbPort", "3306");
        props.setProperty("AIPCreator.dbService", "eth_ingest");
        props.setProperty("AIPCreator.dbName", "eth_ingest");
        props.setProperty("AIPCreator.dbUserName", "unittest");
        props.setProperty("AIPCreator.dbUserPassword", "<db-password>");
        AIPCreatorProxy.initialize(props);

        // After the document is opened, the creator registered above is taken back from the proxy
        // and cast to AIPCreatorETH so that _setAllStatus can be called with the parsed status.
        Document doc = Document.openReadOnly(ingestDropFolder + "/" + sipName, "Document.main");
        ((AIPCreatorETH)AIPCreatorProxy.getAIPCreator())._setAllStatus(doc, ingestStatus);
        // Reached only when neither opening nor setting the status threw.
        System.exit(0);

    }
}
