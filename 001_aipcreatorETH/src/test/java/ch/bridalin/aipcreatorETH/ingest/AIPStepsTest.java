package ch.bridalin.aipcreatorETH.ingest;

import static org.junit.jupiter.api.Assertions.*;

import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.file.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AIP steps _1_CreateAIP, _2_IngestIntoRosetta and _3_CreateFeedback, run as programs with a home folder
 * of their own, against the database eth_ingest.
 */
class AIPStepsTest {

    static final String TestSIP = "000_bridalin/src/test/sip/sip1";

    @TempDir
    Path home;
    String aips;
    String workspace;

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/eth_ingest", "unittest", "<db-password>");
    }

    static void sql(String statement) throws Exception {
        try (Connection db = db()) {
            db.createStatement().executeUpdate(statement);
        }
    }

    static Map<String, String> statusByAmdId() throws Exception {
        Map<String, String> rows = new TreeMap<>();
        try (Connection db = db(); ResultSet r = db.createStatement().executeQuery(
                "select amd_id, sip_status from INGEST_TRACKING_RECORD_FEEDER where workspace_id = 'WS1' and sip_name = 'sip1'")) {
            while (r.next()) rows.put(r.getString(1), r.getString(2));
        }
        return rows;
    }

    /** Runs the program with the test home folder; its exit code, a newline, then its output. */
    String run(String program, String... args) throws Exception {
        String[] command = {"java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), program};
        Process process = new ProcessBuilder(concat(command, args)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return process.waitFor() + "\n" + output;
    }

    static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @BeforeEach
    void dropSIPIntoDropboxes() throws Exception {
        aips = home + "/Desktop/Workspace/Standard_DOI/AIPs/WS1/sip1";
        workspace = home + "/Desktop/392/workspaces/Hochschularchiv";
        FileUtil.copyToOverwriting(TestSIP, home + "/Desktop/Workspace/Standard_DOI/dropbox/sip1");
        FileUtil.copyToOverwriting(TestSIP, workspace + "/dropbox/sip1");
        sql("delete from INGEST_TRACKING_RECORD_FEEDER where workspace_id = 'WS1'");
        sql("replace into CODE_MAPPING values ('WS1', 'retentionPolicy', 'open', 'AR_EVERYONE')");
    }

    @AfterEach
    void resetFlags() {
        AIPCreatorETH.IsWithoutDB = false;
        AIPCreatorETH.IsTestRun = false;
    }

    @Test
    void createAIPWritesCollectionsAndIEsAndRejectsASecondRun() throws Exception {
        String output = run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "true");
        assertTrue(output.startsWith("0\n") && output.contains("\n[]\n"), output);
        for (String file : new String[] {"Roota0.xml", "Seriesa1.xml", "Dossiera2/content/dc.xml", "Dossiera2/content/streams/a.txt",
                "Dossiera2/content/streams/b.txt", "Letter.txta5/content/streams/Letter.txt", "Migrateda6/content/streams/text.pdf"}) {
            assertTrue(new File(aips + "/" + file).isFile(), file);
        }
        String dossier = Files.readString(Path.of(aips, "Dossiera2/content/ie.xml"));
        assertTrue(dossier.contains("<key id=\"policyId\">AR_EVERYONE</key>"), "the mapped code in place of 'open'");
        assertTrue(dossier.contains("<dc:subject>physics</dc:subject>"));
        assertTrue(dossier.contains("<EAD:name role=\"submitStatus\">Submitted</EAD:name>"));
        String migrated = Files.readString(Path.of(aips, "Migrateda6/content/ie.xml"));
        assertTrue(migrated.contains("ID=\"rep2\"") && migrated.indexOf("text.txt") < migrated.indexOf("text.pdf"), "source and migration result in two file groups");
        assertTrue(Files.readString(Path.of(aips, "Seriesa1.xml")).contains("<value>WS1/Root</value>"));
        assertEquals(Map.of("a0", "FEEDER_SUBMITTED", "a1", "FEEDER_SUBMITTED", "a2", "FEEDER_SUBMITTED", "a5", "FEEDER_SUBMITTED", "a6", "FEEDER_SUBMITTED"), statusByAmdId());

        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "false").contains("[MessageSubmitAIPExistsAlreadyInSubmitFolder '" + aips + "']"));
        FileUtil.delete(aips);
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "false").contains("MessageSubmitAIPWasAlreadyIngested '" + aips + "/Root/Series/Letter.txt'"));
    }

    @Test
    void ingestSetsEveryRowThenFeedbackWaitsForTheEndAndWritesTheDeeplinks() throws Exception {
        run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "true");
        String sip = workspace + "/dropbox/sip1";
        String mets = Files.readString(Path.of(sip, "mets.xml"));

        run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta", "sip1", "IN_PROGRESS");
        assertTrue(statusByAmdId().values().stream().allMatch("IN_PROGRESS"::equals));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback", "sip1").startsWith("0\n"));
        assertEquals(mets, Files.readString(Path.of(sip, "mets.xml")));
        assertFalse(Document.isLocked(sip));
        assertFalse(new File(workspace + "/feedback").exists());

        sql("update INGEST_TRACKING_RECORD_FEEDER set entity_id = concat('E', amd_id) where workspace_id = 'WS1'");
        run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta", "sip1", "FINISHED");
        assertTrue(statusByAmdId().values().stream().allMatch("FINISHED"::equals));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback", "sip1").startsWith("0\n"));
        assertFalse(new File(sip).exists());
        Document feedback = Document.openReadOnly(workspace + "/feedback/sip1", "test");
        assertEquals("http://delivery-host.example:1801/delivery/DeliveryManagerServlet?dps_pid=Ea5",
                feedback.getStructureMap().searchId("a5").getDynamicMetadataValueForName("locationOfOriginals"));
        assertTrue(feedback.getStructureMap().getRoot().getWithDescendants().stream().allMatch(n -> n.getSubmitStatus().toString().equals("Submitted")));
    }

    @Test
    void programsStopOnMissingArgumentsAndVersionPrintsItsNumber() throws Exception {
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1").contains("NullPointerException: No isTestMode-flag specified"));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta").contains("NullPointerException: No SIP Name and IngestStatus specified"));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback").startsWith("1\n"));
        assertEquals("0\n1.3.8\n", run("ch.bridalin.aipcreatorETH.admin.Version"));
    }

    @Test
    void missingPropertiesStopGenerateAIPAndSubmit() throws Exception {
        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        AIPCreatorProxy.initialize(new Properties());
        Document doc = Document.openReadOnly(TestSIP, "test");
        assertEquals("Missing property: 'AIPCreator.aipFolderPath'", assertThrows(NullPointerException.class, () -> AIPCreatorProxy.generateAIP(doc)).getMessage());
        assertEquals("Missing property: 'AIPCreator.ingestSubmitDir.Linux'", assertThrows(NullPointerException.class, () -> AIPCreatorProxy.getAIPCreator().submit(doc)).getMessage());
    }

    @Test
    void folderIEWithAMigratedSubfolderListsSourcesAndResultsInTwoGroups() throws Exception {
        String sip = home + "/sip1";
        FileUtil.copyToOverwriting(TestSIP, sip);
        Path mets = Path.of(sip, "mets.xml");
        // Series becomes an IE: none of its children has a level any more
        Files.writeString(mets, Files.readString(mets).replace("<EAD:c level=\"dossier\">", "<EAD:c>").replace("<EAD:c level=\"document\">", "<EAD:c>"));
        AIPCreatorETH.IsWithoutDB = true;
        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        Properties props = new Properties();
        props.setProperty("AIPCreator.aipFolderPath", home + "/AIPs");
        props.setProperty("AIPCreator.executionId", "1");
        props.setProperty("AIPCreator.deeplinkPatternCollection", "%s");
        props.setProperty("AIPCreator.deeplinkPatternIE", "%s");
        AIPCreatorProxy.initialize(props);
        assertEquals("[]", AIPCreatorProxy.generateAIP(Document.openReadOnly(sip, "test")).toString());
        String ie = Files.readString(Path.of(home + "/AIPs/WS1/sip1/Seriesa1/content/ie.xml"));
        int derivedGroup = ie.indexOf("<mets:fileGrp ID=\"rep2\"");
        assertTrue(ie.indexOf("xlink:href=\"Migrated_text.txt\"") < derivedGroup && ie.indexOf("xlink:href=\"Migrated_text.pdf\"") > derivedGroup);
        assertFalse(ie.contains("Letter.txt"), "files without a migration are left out of both groups");
    }
}
