/*
 * Runs the keyword post action on the test SIP's structure map in memory, with nothing saved, and
 * checks how values spread into the parents and are cleared there. It also checks that the DOI
 * generator counts on from its number file, and that Version.main prints the version.
 */
package ch.bridalin.packerETH.postactions;

import static org.junit.jupiter.api.Assertions.*;

import ch.bridalin.darc.mets.Document;
import ch.bridalin.darc.mets.StructureMap;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.packerETH.util.DOIGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword's setter post action, which sets its values in the parents, and the ETH DOIs and version.
 */
class MetadataElementSetterPostActionAddValueInParentsTest {

    @TempDir
    Path tmp;

    static List<String> keywords(StructureMap map, String admId) throws Exception {
        return map.searchId(admId).getAllDynamicMetadataValuesForName("keyword");
    }

    /**
     * Adds an instance only when the node has none, so each call replaces the first value instead
     * of appending one.
     */
    static void setKeyword(StructureMap map, String admId, String value) throws Exception {
        NodeAbstract node = map.searchId(admId);
        if (node.getAllDynamicMetadataValuesForName("keyword").isEmpty()) node.addDynamicMetadataElementInstanceWithName("keyword");
        node.setDynamicMetadataValueForName("keyword", 0, value);
    }

    @Test
    void valuesGoUpIntoTheParentsAndAreClearedThereUnlessADescendantHoldsThem() throws Exception {
        StructureMap map = Document.openReadOnly("000_bridalin/src/test/sip/sip1", "test").getStructureMap();
        // Gives the root an empty instance first, which the propagation then fills instead of
        // appending a second value.
        map.getRoot().addDynamicMetadataElementInstanceWithName("keyword");

        setKeyword(map, "a5", "letters");
        assertEquals(List.of("letters"), keywords(map, "a1"), "added in the parent");
        assertEquals(List.of("letters"), keywords(map, "a0"), "the empty instance of the root filled");

        setKeyword(map, "a6", "letters");
        // a6 under a1 sets a value that a1 already holds, so nothing is appended.
        assertEquals(List.of("letters"), keywords(map, "a1"), "no duplicate");

        // Replacing a5's value appends physics. letters stays because a6 still holds it.
        setKeyword(map, "a5", "physics");
        assertEquals(List.of("letters", "physics"), keywords(map, "a1"));
        setKeyword(map, "a5", "");
        assertEquals(List.of("letters", "physics"), keywords(map, "a1"), "physics kept: Dossier still holds it");

        setKeyword(map, "a6", "");
        // A cleared value is blanked in place, not removed, so physics keeps its position and the
        // list becomes "", physics.
        assertEquals(List.of("", "physics"), keywords(map, "a1"), "letters cleared: no descendant holds it");
        assertEquals(List.of("", "physics"), keywords(map, "a0"), "and on up");
    }

    @Test
    void doiGeneratorCountsOnAndGivesNAWithoutItsNumberFile() throws Exception {
        Path next = tmp.resolve("nextDOI.txt");
        Files.writeString(next, "41");
        // The number file sets the next number: 41 is returned first, and each get counts on by
        // one.
        DOIGenerator.initialize(next.toString());
        assertEquals("10.3929/ethz-a-41", DOIGenerator.get());
        assertEquals("10.3929/ethz-a-42", DOIGenerator.get());
        DOIGenerator.initialize(tmp.resolve("missing.txt").toString());
        // Without the number file, "(N/A)" takes the place of the number.
        assertEquals("10.3929/ethz-a-(N/A)", DOIGenerator.get());
    }

    @Test
    void versionPrintsItsNumber() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        // The finally block restores System.out even if main throws; trim drops the line ending
        // that is printed.
        try {
            ch.bridalin.packerETH.admin.Version.main(new String[] {});
        } finally {
            System.setOut(out);
        }
        assertEquals("ETH2.4.11a", printed.toString().trim());
    }
}
