/*
 * Confirms storage of one SIP. It takes the SIP name from the command line, registers
 * AIPCreatorETH with AIPCreatorProxy, and initializes the proxy with folder, database and deeplink
 * properties. It then opens the SIP's METS document read-write with its files locked and passes it
 * to confirmStorage.
 */
package ch.bridalin.aipcreatorETH.test;

import ch.bridalin.aipcreatorETH.ingest.AIPCreatorETH;
import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.string.DateFormatter;

import java.util.Properties;

public abstract class _3_CreateFeedback {

    public static void main(String[] args) throws Exception {

        if (args.length == 0) throw new NullPointerException("No SIP Name specified");

        String sipName = args[0];
        // Without this check an empty name would make the document path the dropbox folder plus a
        // trailing slash.
        if (sipName.isEmpty()) throw new NullPointerException("No SIP Name specified");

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

        props.setProperty("AIPCreator.deeplinkPatternCollection", "http://delivery-host.example:1801/delivery/action/collectionViewer.do?operation=viewCollection&collectionId=%s");
        props.setProperty("AIPCreator.deeplinkPatternIE", "http://delivery-host.example:1801/delivery/DeliveryManagerServlet?dps_pid=%s");
        AIPCreatorProxy.initialize(props);

        // Declared outside the try so the finally block can reach it; it stays null if
        // openReadWriteFilesLocked throws, which the guard below covers.
        Document doc = null;
        try {
            doc = Document.openReadWriteFilesLocked(ingestDropFolder + "/" + sipName, "CreateFeedback");
            AIPCreatorProxy.confirmStorage(doc);
        }
        finally {
            // Runs unlockIfNecessary whether confirmStorage returns or throws.
            if (doc != null) doc.unlockIfNecessary();
        }
        // Runs only after the finally block, and only when no exception escaped it.
        System.exit(0);

    }
}
