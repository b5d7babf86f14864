/*
 * Creates an AIP from one SIP in a local workspace dropbox. It reads the SIP name and a test-mode
 * flag from the command line, registers AIPCreatorETH with AIPCreatorProxy, and initializes the
 * proxy with folder, database and deeplink properties. It then opens the SIP's METS document
 * read-only and traces what generateAIP returns.
 */
package ch.bridalin.aipcreatorETH.test;

import ch.bridalin.aipcreatorETH.ingest.AIPCreatorETH;
import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.out.Tracer;
import ch.bridalin.tools.string.DateFormatter;

import java.util.Properties;

public abstract class _1_CreateAIP {

    public static void main(String[] args) throws Exception {

        if (args.length == 0) throw new NullPointerException("No SIP Name and isTestMode-flag specified");
        if (args.length == 1) throw new NullPointerException("No isTestMode-flag specified");

        String sipName = args[0];
        if (sipName.isEmpty()) throw new NullPointerException("Empty SIP Name specified");

        // Boolean(String) yields true only for "true" in any letter case, so "yes" or "1" select a
        // normal run; the static flag is set before the creator is built.
        AIPCreatorETH.IsTestRun = new Boolean(args[1]);

        // userHome() is joined directly to "Desktop/...", so the path is right only if its result
        // ends with a separator.
        String feederFolder = OperatingSystem.userHome() + "Desktop/Workspace/Standard_DOI";
        String ingestDropFolder = feederFolder + "/dropbox";
        String aipFolder = feederFolder + "/AIPs";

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

        // The %s in each pattern is the slot for the collection id or the dps_pid.
        props.setProperty("AIPCreator.deeplinkPatternCollection", "http://delivery-host.example:1801/delivery/action/collectionViewer.do?operation=viewCollection&collectionId=%s");
        props.setProperty("AIPCreator.deeplinkPatternIE", "http://delivery-host.example:1801/delivery/DeliveryManagerServlet?dps_pid=%s");
        AIPCreatorProxy.initialize(props);

        Document doc = Document.openReadOnly(ingestDropFolder + "/" + sipName, "Document.main");
        Tracer.trace(AIPCreatorProxy.generateAIP(doc));
        // Reached only if generation did not throw.
        System.exit(0);
    }
}
