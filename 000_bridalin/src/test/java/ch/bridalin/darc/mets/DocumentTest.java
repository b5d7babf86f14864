/*
 * Tests the SIP document model on temporary copies of a test SIP, opened both as a folder and as a
 * zip of its mets.xml and Root folder. The tests read node values from the structure map and check
 * read-only behaviour. They also cover saving with a backup and reverting, and the lock held under
 * the opener's name or the pending-submit mark. The last tests cover the submit-status rules and
 * which dynamic metadata a node may hold or must have set.
 */
package ch.bridalin.darc.mets;

import static org.junit.jupiter.api.Assertions.*;

import ch.bridalin.darc.exceptions.CantSetSubmitStatusNotAllowedException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotAllowedException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotDefinedException;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.darc.mets.structmap.NodeAbstract.SubmitStatus;
import ch.bridalin.darc.mets.structmap.NodeFile;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.Zipper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SIP document model, on copies of the test SIP as a folder and as a zip.
 */
class DocumentTest {

    /**
     * A relative path, so it resolves against the working directory, which must contain the
     * 000_bridalin folder.
     */
    static final String TestSIP = "000_bridalin/src/test/sip/sip1";

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so copies
     * made in one test never reach another.
     */
    @TempDir
    Path tmp;

    String folderSIP() throws IOException {
        FileUtil.copyToOverwriting(TestSIP, tmp + "/sip1");
        return tmp + "/sip1";
    }

    /**
     * The zip gets only mets.xml and the Root folder of a fresh folder copy, so it carries the
     * same SIP content as the folder form.
     */
    String zipSIP() throws IOException {
        String folder = folderSIP();
        Zipper.zip(new String[] {folder + "/mets.xml", folder + "/Root"}, tmp + "/sip1.zip");
        return tmp + "/sip1.zip";
    }

    @Test
    void folderAndZipSIPReadAsWrittenInMets() throws Exception {
        for (String sip : List.of(folderSIP(), zipSIP())) {
            Document doc = Document.openReadOnly(sip, "test");
            NodeAbstract root = doc.getStructureMap().getRoot();
            // Nine nodes in all: the root plus every descendant in the test SIP's structure map.
            assertEquals(9, root.getWithDescendants().size());
            assertEquals("WS1", root.getDynamicMetadataValueForName("refCodeAdmin"));
            assertEquals("Archive of the institute", root.getUnitTitle());
            NodeAbstract letter = doc.getStructureMap().searchId("a5");
            // a5 is a file node; its path is relative to the SIP, and the file must exist in both
            // the folder and the zip form.
            assertEquals("Root/Series/Letter.txt", letter.getPathString());
            assertTrue(letter.fileExists());
            assertEquals("document", letter.getLevel().getName());
            assertEquals(List.of("10.3929/ethz-a-1"), letter.getPID());
            assertEquals("text/plain", letter.getMimeType());
            assertEquals(SubmitStatus.SubmitRequestPending, letter.getSubmitStatus());
            // a3 carries no level, so its level reports undefined, and its missing title reads as
            // an empty string rather than null.
            assertTrue(doc.getStructureMap().searchId("a3").getLevel().isUndefined());
            assertEquals("", doc.getStructureMap().searchId("a3").getUnitTitle());
            // a7 was migrated, and its derived node is the very object the search returns for a8;
            // the newest provenance object of a8 is o8.
            assertEquals(doc.getStructureMap().searchId("a8"), ((NodeFile) doc.getStructureMap().searchId("a7")).getMigrationDerivedNode());
            assertEquals("o8", doc.getStructureMap().searchId("a8").getMyDigiprov().getLastObject().getId());
            // Only the zip form is opened as a working copy, and the SIP name is the last path
            // part, "sip1" or "sip1.zip".
            assertEquals(sip.endsWith(".zip"), doc.isWorkingCopy);
            assertEquals(new File(sip).getName(), doc.getSIPName());
            assertTrue(doc.isReadOnly());
            // A read-only document refuses to save, even without a backup, by throwing
            // IOException.
            assertThrows(IOException.class, doc::saveWithoutBackup);
        }
    }

    @Test
    void savedValueSurvivesReopeningAndRevertRestoresTheBackup() throws Exception {
        // Both paths are built before the first pass edits the folder, so the zip pass also starts
        // from the original mets values.
        for (String sip : List.of(folderSIP(), zipSIP())) {
            Document doc = Document.openReadWriteFilesLocked(sip, "test");
            NodeAbstract root = doc.getStructureMap().getRoot();
            // Index 0 sets the first instance of the element, and the change marks the document
            // modified.
            root.setDynamicMetadataValueForName("origination", 0, "ETH Zurich");
            assertTrue(doc.isModified());
            doc.saveWithBackup();
            // The lock and the zip's working copy are released before reopening; otherwise the
            // reopen would hit its own lock and come back read-only.
            doc.unlockIfNecessary();
            doc.cleanupWorkingCopy();

            doc = Document.openReadWriteFilesLocked(sip, "test");
            root = doc.getStructureMap().getRoot();
            assertEquals("ETH Zurich", root.getDynamicMetadataValueForName("origination"));
            // Saving stamps a new last-modification date in the header, so it no longer equals the
            // value stored in the test SIP.
            assertNotEquals("2017-01-31T10:00:00", doc.getHeader().getLastModificationDate());
            root.setDynamicMetadataValueForName("origination", 0, "changed");
            doc.saveWithBackup();
            // The second save backs up the file as it was before, holding the first saved value;
            // reverting restores that value and clears the modified flag.
            doc.revertToLastBackup();
            assertEquals("ETH Zurich", doc.getStructureMap().getRoot().getDynamicMetadataValueForName("origination"));
            assertFalse(doc.isModified());
            doc.unlockIfNecessary();
        }
    }

    @Test
    void locks() throws Exception {
        String sip = zipSIP();
        // The first locking open records its owner's name, and the owner's own document does not
        // report itself as locked.
        Document first = Document.openReadWriteFilesLocked(sip, "first");
        assertEquals("first", Document.lockedByWhom(sip));
        assertFalse(first.isLocked());

        // A second opener finds the lock, so it gets a read-only document that reports locked, and
        // its unlock leaves the first owner's lock in place.
        Document second = Document.openReadWriteFilesLocked(sip, "second");
        assertTrue(second.isReadOnly());
        assertTrue(second.isLocked());
        second.unlockIfNecessary();
        assertTrue(Document.isLocked(sip));

        // The submit-pending lock survives an ordinary unlock and shows SubmitRequestPending in
        // the locker text; only unlock_dontCheck removes it, after which no locker is reported.
        first.lockAsSubmitRequestPending();
        first.unlockIfNecessary();
        assertTrue(first.isLocked());
        assertTrue(Document.lockedByWhom(sip).contains("SubmitRequestPending"));
        first.unlock_dontCheck();
        assertNull(Document.lockedByWhom(sip));
    }

    @Test
    void submitStatusRule() throws Exception {
        NodeAbstract root = Document.openReadOnly(folderSIP(), "test").getStructureMap().getRoot();
        // Once a node is Submitted, a plain change to SubmitRequested throws; the _force setter
        // skips that rule.
        root.setSubmitStatus(SubmitStatus.Submitted);
        assertThrows(CantSetSubmitStatusNotAllowedException.class, () -> root.setSubmitStatus(SubmitStatus.SubmitRequested));
        root.setSubmitStatus_force(SubmitStatus.SubmitRequested);
        // The loop checks the outcome: the root keeps the SubmitRequested status it was forced to,
        // while every descendant ends up SubmitFailed.
        root.setSubmitStatusAllOrNone(SubmitStatus.SubmitRequestPending, SubmitStatus.SubmitFailed);
        for (NodeAbstract node : root.getWithDescendants()) {
            assertEquals(node == root ? SubmitStatus.SubmitRequested : SubmitStatus.SubmitFailed, node.getSubmitStatus());
        }
    }

    @Test
    void metadataNotDefinedNotAllowedAndMandatoryNotSet() throws Exception {
        Document doc = Document.openReadOnly(folderSIP(), "test");
        // In the test SIP, a3 is a file node and a2 a dossier.
        NodeAbstract file = doc.getStructureMap().searchId("a3");
        NodeAbstract dossier = doc.getStructureMap().searchId("a2");
        // An unknown name is not defined at all, while keyword is defined but not allowed on a
        // file node; reading all of its values still returns an empty list instead of throwing.
        assertThrows(MetadataElementIsNotDefinedException.class, () -> dossier.getDynamicMetadataValueForName("nonsense"));
        assertThrows(MetadataElementIsNotAllowedException.class, () -> file.getDynamicMetadataValueForName("keyword"));
        assertEquals(List.of(), file.getAllDynamicMetadataValuesForName("keyword"));
        assertThrows(MetadataElementIsNotAllowedException.class, () -> file.addDynamicMetadataElementInstanceWithName("keyword"));

        // Blanking the dossier's mandatory origination makes both the node and the whole document
        // report a mandatory value not set.
        assertFalse(doc.hasNodesWithDynamicMetadataElementInstancesWhichAreMandatoryButNotSet());
        dossier.setDynamicMetadataValueForName("origination", 0, "");
        assertTrue(dossier.hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet());
        assertTrue(doc.hasNodesWithDynamicMetadataElementInstancesWhichAreMandatoryButNotSet());

        // origination is not among the elements the dossier can still add, while adding language
        // appends an empty second instance after the existing "de".
        assertFalse(dossier.getDynamicMetadataElementsWhichCanBeAdded().stream().anyMatch(e -> e.getId().equals("origination")));
        dossier.addDynamicMetadataElementInstanceWithName("language");
        assertEquals(List.of("de", ""), dossier.getAllDynamicMetadataValuesForName("language"));
    }
}
