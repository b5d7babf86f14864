/*
 * Runs the submit-and-ingest chain end to end, starting each step's main program in a separate JVM
 * with user.home pointed at a temporary folder. The programs' home-relative workspace, dropbox and
 * AIP folders therefore all land inside that folder. Tests read each run's exit code and printed
 * output, then check the files written, the SIP's lock and submit status, and the rows of the
 * tracking table in a local MySQL database. Before each test the workspace's tracking rows are
 * deleted and a code mapping row is put in place, and static test flags are reset after it. Some
 * tests call the AIP creator in this JVM instead, and the SFTP cases need an SSH server on
 * localhost.
 */
package ch.bridalin.aipcreatorETH.ingest;

import static org.junit.jupiter.api.Assertions.*;

import ch.bridalin.darc.ingest.AIPCreatorProxy;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.darc.mets.structmap.NodeAbstract.SubmitStatus;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.Zipper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The steps of the chain, run as programs with a home folder of their own, against the database eth_ingest:
 * _0_Submit, the AIP steps _1_CreateAIP, _2_IngestIntoRosetta and _3_CreateFeedback, and _4_CheckIngestFeedback.
 */
class AIPCreatorETHTest {

    /**
     * Relative to the working directory, which the child JVMs inherit, so the same path works in
     * them too.
     */
    static final String TestSIP = "000_bridalin/src/test/sip/sip1";

    /**
     * System properties for a child JVM: _0_Submit adds every AIPCreator.* property to its
     * settings, and submitter() parses the same strings for an in-process creator.
     */
    static final String[] SFTP = {"-DAIPCreator.sshHost=localhost", "-DAIPCreator.sshPathToPK=.ci/ssh/id_rsa", "-DAIPCreator.sshPathToKnownHosts=.ci/ssh/known_hosts"};

    /**
     * New for each test and passed as user.home to every child JVM.
     */
    @TempDir
    Path home;
    String aips;
    String workspace;
    /**
     * Extra JVM options for the next run(); tests set them to the SFTP options around the runs
     * that should use SFTP and clear them afterwards.
     */
    String[] settings = {};

    /**
     * Each call opens a new connection, which callers close with try-with-resources.
     */
    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/eth_ingest", "unittest", "<db-password>");
    }

    static void sql(String statement) throws Exception {
        try (Connection db = db()) {
            db.createStatement().executeUpdate(statement);
        }
    }

    /**
     * Maps amd_id to sip_status for the test SIP's rows; the TreeMap orders by amd_id, and a
     * repeated amd_id would keep only the last row read.
     */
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
        // For run(X, "sip1") with no settings the command is java -Duser.home=home -cp classpath X
        // sip1, using this test's own class path.
        String[] command = concat(concat(new String[] {"java", "-Duser.home=" + home}, settings), new String[] {"-cp", System.getProperty("java.class.path"), program});
        // Merging stderr into stdout lets the captured text include the message and stack trace of
        // an uncaught exception.
        Process process = new ProcessBuilder(concat(command, args)).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; the bytes
        // are decoded with the platform charset.
        String output = new String(process.getInputStream().readAllBytes());
        // A result such as "0\n[]\n" means exit code 0 and a printed empty list; an uncaught
        // exception in main gives exit code 1.
        return process.waitFor() + "\n" + output;
    }

    /**
     * Returns a new array with a's elements followed by b's, leaving both inputs unchanged.
     */
    static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Puts the SIP into the dropbox folders of _1_CreateAIP and of the other AIP steps. */
    void dropSIP(String sip, String name) throws Exception {
        FileUtil.copyToOverwriting(sip, home + "/Desktop/Workspace/Standard_DOI/dropbox/" + name);
        FileUtil.copyToOverwriting(sip, workspace + "/dropbox/" + name);
    }

    /** Only the nodes with these ADMIDs are SubmitRequested in the SIP. */
    static void requestSubmit(String sip, String... admIds) throws Exception {
        // The locking open makes the save allowed; every node is first forced to SubmitUndefined,
        // bypassing the status rule, so with no ids the SIP ends up with no requests at all.
        Document doc = Document.openReadWriteFilesLocked(sip, "test");
        for (NodeAbstract node : doc.getStructureMap().getRoot().getWithDescendants()) node.setSubmitStatus_force(SubmitStatus.SubmitUndefined);
        for (String admId : admIds) doc.getStructureMap().searchId(admId).setSubmitStatus(SubmitStatus.SubmitRequested);
        // Saved without a backup, then unlocked, and for a zip the working copy is dropped, so a
        // later open sees the edited SIP.
        doc.saveWithoutBackup();
        doc.unlockIfNecessary();
        doc.cleanupWorkingCopy();
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        // home differs for each test, so these paths are recomputed before every test.
        aips = home + "/Desktop/Workspace/Standard_DOI/AIPs/WS1/sip1";
        workspace = home + "/Desktop/392/workspaces/Hochschularchiv";
        // The database outlives the temporary folder, so earlier rows are removed; the mapping
        // turns the code 'open' into the policy the AIP tests look for.
        sql("delete from INGEST_TRACKING_RECORD_FEEDER where workspace_id = 'WS1'");
        sql("replace into CODE_MAPPING values ('WS1', 'retentionPolicy', 'open', 'AR_EVERYONE')");
    }

    @AfterEach
    void resetFlags() {
        // These static flags are set by in-process tests; resetting them keeps them from leaking
        // into later tests in this JVM.
        AIPCreatorETH.IsWithoutDB = false;
        AIPCreatorETH.IsTestRun = false;
    }

    @Test
    void createAIPWritesCollectionsAndIEsAndRejectsASecondRun() throws Exception {
        dropSIP(TestSIP, "sip1");
        // The second argument is the test-mode flag; success means exit code 0 followed by an
        // empty message list.
        String output = run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "true");
        assertTrue(output.startsWith("0\n") && output.contains("\n[]\n"), output);
        // Each entry is named by the node's name followed by its ADMID: Root with a0 gives
        // Roota0.xml, and Letter.txt with a5 gives Letter.txta5.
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
        // Exactly these five nodes get a tracking row, each marked FEEDER_SUBMITTED.
        assertEquals(Map.of("a0", "FEEDER_SUBMITTED", "a1", "FEEDER_SUBMITTED", "a2", "FEEDER_SUBMITTED", "a5", "FEEDER_SUBMITTED", "a6", "FEEDER_SUBMITTED"), statusByAmdId());

        // A second run with test mode off stops because the AIP folder exists; after that folder
        // is deleted, a third run is refused as already ingested and names the letter's path.
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "false").contains("[MessageSubmitAIPExistsAlreadyInSubmitFolder '" + aips + "']"));
        FileUtil.delete(aips);
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "false").contains("MessageSubmitAIPWasAlreadyIngested '" + aips + "/Root/Series/Letter.txt'"));
    }

    @Test
    void ingestSetsEveryRowThenFeedbackWaitsForTheEndAndWritesTheDeeplinks() throws Exception {
        dropSIP(TestSIP, "sip1");
        run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1", "true");
        String sip = workspace + "/dropbox/sip1";
        String mets = Files.readString(Path.of(sip, "mets.xml"));

        // The third argument is written as the status of every tracking row.
        run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta", "sip1", "IN_PROGRESS");
        assertTrue(statusByAmdId().values().stream().allMatch("IN_PROGRESS"::equals));
        // While the rows are IN_PROGRESS, feedback exits 0 but leaves mets.xml unchanged, leaves
        // the SIP unlocked and writes no feedback folder.
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback", "sip1").startsWith("0\n"));
        assertEquals(mets, Files.readString(Path.of(sip, "mets.xml")));
        assertFalse(Document.isLocked(sip));
        assertFalse(new File(workspace + "/feedback").exists());

        // Each row gets the entity id E plus its amd_id, so a5 gives Ea5, which then appears at
        // the end of the delivery deeplink.
        sql("update INGEST_TRACKING_RECORD_FEEDER set entity_id = concat('E', amd_id) where workspace_id = 'WS1'");
        run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta", "sip1", "FINISHED");
        assertTrue(statusByAmdId().values().stream().allMatch("FINISHED"::equals));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback", "sip1").startsWith("0\n"));
        // Once every row is FINISHED, the SIP leaves the dropbox and reappears under feedback with
        // every node Submitted.
        assertFalse(new File(sip).exists());
        Document feedback = Document.openReadOnly(workspace + "/feedback/sip1", "test");
        assertEquals("http://delivery-host.example:1801/delivery/DeliveryManagerServlet?dps_pid=Ea5",
                feedback.getStructureMap().searchId("a5").getDynamicMetadataValueForName("locationOfOriginals"));
        assertTrue(feedback.getStructureMap().getRoot().getWithDescendants().stream().allMatch(n -> n.getSubmitStatus().toString().equals("Submitted")));
    }

    @Test
    void programsStopOnMissingArgumentsAndVersionPrintsItsNumber() throws Exception {
        // The argument checks throw NullPointerException, whose text reaches the output through
        // the merged stderr; _3_CreateFeedback without arguments exits with 1.
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", "sip1").contains("NullPointerException: No isTestMode-flag specified"));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta").contains("NullPointerException: No SIP Name and IngestStatus specified"));
        assertTrue(run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback").startsWith("1\n"));
        assertEquals("0\n1.3.8\n", run("ch.bridalin.aipcreatorETH.admin.Version"));
    }

    @Test
    void missingPropertiesStopGenerateAIPAndSubmit() throws Exception {
        // Runs in this JVM: with empty properties, AIP generation and submit each throw a
        // NullPointerException naming the property they miss.
        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        AIPCreatorProxy.initialize(new Properties());
        Document doc = Document.openReadOnly(TestSIP, "test");
        assertEquals("Missing property: 'AIPCreator.aipFolderPath'", assertThrows(NullPointerException.class, () -> AIPCreatorProxy.generateAIP(doc)).getMessage());
        assertEquals("Missing property: 'AIPCreator.ingestSubmitDir.Linux'", assertThrows(NullPointerException.class, () -> AIPCreatorProxy.getAIPCreator().submit(doc)).getMessage());
    }

    @Test
    void folderIEWithAMigratedSubfolderListsSourcesAndResultsInTwoGroups() throws Exception {
        // The edits go to a copy under home, so the shared test SIP stays intact.
        String sip = home + "/sip1";
        FileUtil.copyToOverwriting(TestSIP, sip);
        // Series becomes an IE: none of its children has a level any more
        edit(sip, "<EAD:c level=\"dossier\">", "<EAD:c>");
        edit(sip, "<EAD:c level=\"document\">", "<EAD:c>");
        // resetFlags clears this flag after the test.
        AIPCreatorETH.IsWithoutDB = true;
        AIPCreatorProxy.initializeImpl(new AIPCreatorETH());
        Properties props = new Properties();
        props.setProperty("AIPCreator.aipFolderPath", home + "/AIPs");
        props.setProperty("AIPCreator.executionId", "1");
        props.setProperty("AIPCreator.deeplinkPatternCollection", "%s");
        props.setProperty("AIPCreator.deeplinkPatternIE", "%s");
        AIPCreatorProxy.initialize(props);
        // An empty message list means the AIP was written without complaints.
        assertEquals("[]", AIPCreatorProxy.generateAIP(Document.openReadOnly(sip, "test")).toString());
        String ie = Files.readString(Path.of(home + "/AIPs/WS1/sip1/Seriesa1/content/ie.xml"));
        // The rep2 group marks the boundary: migrated sources appear before it and migration
        // results after it.
        int derivedGroup = ie.indexOf("<mets:fileGrp ID=\"rep2\"");
        assertTrue(ie.indexOf("xlink:href=\"Migrated_text.txt\"") < derivedGroup && ie.indexOf("xlink:href=\"Migrated_text.pdf\"") > derivedGroup);
        assertFalse(ie.contains("Letter.txt"), "files without a migration are left out of both groups");
    }

    /** A copy of the test SIP in the workspace folder, as a folder or a zip, with Root, Series and Letter.txt requested. */
    String workspaceSIP(String name) throws Exception {
        String folder = home + "/sip1";
        FileUtil.copyToOverwriting(TestSIP, folder);
        // The requests are set on the folder copy before zipping, so both the folder and the zip
        // form carry them.
        requestSubmit(folder, "a0", "a1", "a5");
        new File(workspace + "/submit").mkdirs();
        new File(workspace + "/config").mkdirs();
        String sip = workspace + "/workspace/" + name;
        if (name.endsWith(".zip")) {
            new File(sip).getParentFile().mkdirs();
            Zipper.zip(new String[] {folder + "/mets.xml", folder + "/Root"}, sip);
        } else {
            FileUtil.copyToOverwriting(folder, sip);
        }
        return sip;
    }

    @Test
    void submitZipsTheRequestedFilesLocksTheSIPAndRejectsASecondSubmit() throws Exception {
        // The submitted zip holds only mets.xml and the requested Letter.txt, not a2's files;
        // config receives levels.xml, and the SIP keeps a SubmitRequestPending lock.
        String sip = workspaceSIP("sip1");
        assertTrue(run("ch.bridalin.aipcreatorETH.test._0_Submit", "sip1").contains("\n[]\n"));
        try (ZipFile zip = new ZipFile(workspace + "/submit/sip1.zip")) {
            assertEquals(List.of("Root/Series/Letter.txt", "mets.xml"), zip.stream().map(ZipEntry::getName).sorted().toList());
        }
        assertTrue(new File(workspace + "/config/levels.xml").isFile());
        assertTrue(Document.lockedByWhom(sip).contains("SubmitRequestPending"));
        Document doc = Document.openReadOnly(sip, "test");
        assertEquals(SubmitStatus.SubmitRequestPending, doc.getStructureMap().searchId("a5").getSubmitStatus());
        assertEquals(SubmitStatus.SubmitUndefined, doc.getStructureMap().searchId("a2").getSubmitStatus());

        // A second submit reports all four reasons at once: the SIP opens read-only under the
        // pending lock, no node is still SubmitRequested, and sip1.zip already sits in submit.
        assertTrue(run("ch.bridalin.aipcreatorETH.test._0_Submit", "sip1").contains("[MessageSubmitSIPIsReadOnly 'sip1', MessageSubmitSIPIsLocked 'sip1', "
                + "MessageSubmitSIPHasNoSubmitRequests 'sip1', MessageSubmitSIPExistsAlreadyInSubmitFolder 'sip1.zip']"));
    }

    /** The five steps as one chain: a folder SIP submitted locally, and a zip SIP over SFTP to this machine. */
    @ParameterizedTest
    @CsvSource({"sip1, sip1, false", "sip1.zip, sip1_zip, true"})
    void checkIngestFeedbackTakesTheFeedbackIntoTheWorkspaceSIP(String name, String submitName, boolean sftp) throws Exception {
        // Cases: the folder SIP sip1 is submitted as sip1 locally, and the zip SIP sip1.zip is
        // submitted as sip1_zip over SFTP.
        String sip = workspaceSIP(name);
        // SFTP applies only to the runs on the workspace side, submit and the final feedback
        // check; the ingest steps run with no extra settings.
        if (sftp) settings = SFTP;
        assertTrue(run("ch.bridalin.aipcreatorETH.test._0_Submit", name).contains("\n[]\n"));
        settings = new String[] {};
        // the ingest side unpacks the submitted zip into its dropbox
        dropSIP(Document.openReadOnly(workspace + "/submit/" + submitName + ".zip", "ingest").getSIPFolder(), submitName);
        assertTrue(run("ch.bridalin.aipcreatorETH.test._1_CreateAIP", submitName, "true").contains("\n[]\n"));
        run("ch.bridalin.aipcreatorETH.test._2_IngestIntoRosetta", submitName, "FINISHED");
        sql("update INGEST_TRACKING_RECORD_FEEDER set entity_id = concat('E', amd_id) where workspace_id = 'WS1'");
        run("ch.bridalin.aipcreatorETH.test._3_CreateFeedback", submitName);
        if (sftp) settings = SFTP;

        // The check prints the names of the SIPs it took feedback for; afterwards feedback and
        // submit are empty, the SIP is unlocked, and the letter is Submitted with its deeplink.
        assertTrue(run("ch.bridalin.aipcreatorETH.test._4_CheckIngestFeedback").contains("\n[" + submitName + "]\n"));
        assertFalse(Document.isLocked(sip));
        assertEquals(List.of(), List.of(new File(workspace + "/feedback").list()));
        assertEquals(List.of(), List.of(new File(workspace + "/submit").list()));
        NodeAbstract letter = Document.openReadOnly(sip, "test").getStructureMap().searchId("a5");
        assertEquals(SubmitStatus.Submitted, letter.getSubmitStatus());
        assertEquals("http://delivery-host.example:1801/delivery/DeliveryManagerServlet?dps_pid=Ea5", letter.getDynamicMetadataValueForName("locationOfOriginals"));
    }

    /** An AIPCreatorETH that submits into the workspace's submit folder; settings as "-DAIPCreator.key=value". */
    AIPCreatorETH submitter(String... settings) throws Exception {
        AIPCreatorETH aipCreator = new AIPCreatorETH();
        Properties props = new Properties();
        props.setProperty("AIPCreator.ingestSubmitDir.Linux", workspace + "/submit");
        // Strips the leading "-D" and splits at the first '=', so "-DAIPCreator.sshHost=localhost"
        // gives the key AIPCreator.sshHost with the value localhost.
        for (String setting : settings) props.setProperty(setting.substring(2, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        aipCreator.initialize(props);
        return aipCreator;
    }

    List<String> checkSubmission(String sip) throws Exception {
        // The locking open presents the SIP as writable to the check, and the lock is released
        // even when the check throws.
        Document doc = Document.openReadWriteFilesLocked(sip, "test");
        try {
            return submitter().checkSubmission(doc);
        } finally {
            doc.unlockIfNecessary();
        }
    }

    /**
     * A plain text replacement of every occurrence in mets.xml, without any XML parsing.
     */
    static void edit(String sip, String text, String replacement) throws Exception {
        Path mets = Path.of(sip, "mets.xml");
        Files.writeString(mets, Files.readString(mets).replace(text, replacement));
    }

    @Test
    void submitCheckRejectsNoRequestsAMissingMandatoryValueAndMixedLevels() throws Exception {
        String sip = workspaceSIP("sip1");
        // With no ids, every node becomes SubmitUndefined.
        requestSubmit(sip);
        assertEquals(List.of("MessageSubmitSIPHasNoSubmitRequests 'sip1'"), checkSubmission(sip));

        requestSubmit(sip, "a2");
        // With a2 requested, blanking the text of its mandatory value makes the check report that
        // dossier.
        edit(sip, "Prof. A", "");
        assertEquals(List.of("MessageSubmitNodeMandatoryMetadataNotSet 'Root/Series/Dossier'"), checkSubmission(sip));

        // With a1 requested, removing the document level from some children leaves Series with
        // children of mixed levels.
        requestSubmit(sip, "a1");
        edit(sip, "<EAD:c level=\"document\">", "<EAD:c>");
        assertEquals(List.of("MessageSubmitNodeHasHeterogenousChildren 'Root/Series'"), checkSubmission(sip));
    }

    @Test
    void failedTransferRevertsTheSIP() throws Exception {
        String sip = workspaceSIP("sip1");
        // Without the submit folder the transfer fails, and the SIP must come back unlocked,
        // writable and still SubmitRequested, both in memory and on disk.
        FileUtil.delete(workspace + "/submit");
        Document doc = Document.openReadWriteFilesLocked(sip, "test");
        assertThrows(Exception.class, () -> submitter().submit(doc));
        assertFalse(Document.isLocked(sip));
        assertFalse(doc.isReadOnly());
        assertEquals(SubmitStatus.SubmitRequested, doc.getStructureMap().searchId("a5").getSubmitStatus());
        assertEquals(SubmitStatus.SubmitRequested, Document.openReadOnly(sip, "test").getStructureMap().searchId("a5").getSubmitStatus());
    }

    /** The live SSH sessions of this JVM: JSch runs a "Connect thread" for each. */
    static long sshSessions() throws Exception {
        long sessions;
        // Polls up to 50 times, 100 ms apart, giving closing sessions about 5 seconds to end, and
        // returns the last count.
        for (int i = 0; (sessions = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Connect thread")).count()) > 0 && i < 50; i++) Thread.sleep(100);
        return sessions;
    }

    @Test
    void checkIngestFeedbackOverSFTPClosesItsConnection() throws Exception {
        workspaceSIP("sip1");
        // Runs in this JVM so its SSH session threads can be counted; a missing and an empty
        // feedback folder both give no SIPs, and no session may remain afterwards.
        AIPCreatorETH aipCreator = submitter(SFTP);
        assertEquals(List.of(), aipCreator.checkIngestFeedback(workspace + "/workspace"), "no feedback folder yet");
        new File(workspace + "/feedback").mkdirs();
        assertEquals(List.of(), aipCreator.checkIngestFeedback(workspace + "/workspace"), "an empty feedback folder");
        assertEquals(0, sshSessions());
    }
}
