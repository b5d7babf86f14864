package ch.bridalin.darc.mets;

import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.darc.mets.structmap.NodeFolder;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.Zipper;
import ch.bridalin.tools.id.UniqueID;
import ch.bridalin.tools.string.DateFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * A SIP: a folder, or a .zip file, holding a mets.xml and the files it describes.
 * <p>
 * A .zip SIP is unpacked into a working copy in a fresh temp folder, and saving packs it back into the zip; a
 * folder SIP is worked on in place. A SIP opened read-write is locked by the file "&lt;SIP path&gt;.lock", which
 * holds the name of its owner.
 */
public class Document {

    public enum Mode { ReadOnly, ReadWrite }

    private static final String LockExtension = ".lock";
    private static final String BackupExtension = ".bak";
    private static final DocumentFactory Factory = new DocumentFactory();
    static {
        Factory.setXPathNamespaceURIs(Map.of("METS", "http://www.loc.gov/METS/", "EAD", "urn:isbn:1-931666-22-9",
                "PREMIS", "info:lc/xmlns/premis-v2", "xlink", "http://www.w3.org/1999/xlink"));
    }

    public boolean isWorkingCopy;
    private final String who;
    private String filePath;
    private String originalSIPFolder;
    private Mode mode;
    private boolean modified;
    private boolean holdsLock;
    private org.dom4j.Document mets;
    private final Map<String, Element> sections = new HashMap<>();
    private StructureMap structureMap;

    private Document(String path, String who) throws IOException, DocumentException {
        this.who = who;
        File file = new File(FileUtil.asCanonicalFileName(path));
        if (file.getName().equalsIgnoreCase("mets.xml")) {
            originalSIPFolder = file.getParent();
            filePath = file.getPath();
        } else if (file.getName().toLowerCase().endsWith(".zip")) {
            originalSIPFolder = file.getPath();
            File workingFolder = new File(FileUtil.getTempFolder() + UniqueID.getString());
            unzip(file, workingFolder);
            filePath = workingFolder + File.separator + "mets.xml";
            isWorkingCopy = true;
        } else {
            originalSIPFolder = file.getPath();
            filePath = file + File.separator + "mets.xml";
        }
        mode = Mode.ReadOnly;
        read();
    }

    public static Document openReadOnly(String path, String who) throws IOException, DocumentException {
        return new Document(path, who);
    }

    /**
     * Opens the SIP read-write and locks it for who; a SIP that is locked already opens read-only.
     */
    public static Document openReadWriteFilesLocked(String path, String who) throws IOException, DocumentException {
        Document document = new Document(path, who);
        if (!isLocked(document.originalSIPFolder)) {
            document.writeLock(who);
            document.holdsLock = true;
            document.mode = Mode.ReadWrite;
        }
        return document;
    }

    private void read() throws DocumentException {
        mets = new SAXReader(Factory).read(new File(filePath));
        sections.clear();
        for (org.dom4j.Node section : mets.selectNodes("//METS:dmdSec|//METS:amdSec|//METS:file")) {
            Element element = (Element) section;
            sections.put(element.getName() + "#" + element.attributeValue("ID"), element);
        }
        structureMap = new StructureMap(new NodeFolder(this, (Element) mets.selectSingleNode("/METS:mets/METS:structMap/METS:div")));
        modified = false;
    }

    public Element getDMDSection(String id) {
        return sections.get("dmdSec#" + id);
    }

    public Element getAMDSection(String id) {
        return sections.get("amdSec#" + id);
    }

    public Element getFile(String id) {
        return sections.get("file#" + id);
    }

    // ---- locks

    private static File lockFile(String sipPath) {
        return new File(FileUtil.asCanonicalFileName(sipPath) + LockExtension);
    }

    public static boolean isLocked(String sipPath) {
        return lockFile(sipPath).exists();
    }

    /**
     * The owner of the SIP's lock; null where the SIP is not locked.
     */
    public static String lockedByWhom(String sipPath) {
        try {
            return Files.readString(lockFile(sipPath).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private void writeLock(String owner) throws IOException {
        Files.writeString(lockFile(originalSIPFolder).toPath(), owner, StandardCharsets.UTF_8);
    }

    /**
     * True where a lock exists that this document does not hold.
     */
    public boolean isLocked() {
        return !holdsLock && isLocked(originalSIPFolder);
    }

    public void unlockIfNecessary() {
        if (holdsLock) unlock_dontCheck();
    }

    /**
     * Hands the lock over to the pending submit: its owner then names SubmitRequestPending, and this document
     * no longer holds it and becomes read-only.
     */
    public void lockAsSubmitRequestPending() throws IOException {
        writeLock(NodeAbstract.SubmitStatus.SubmitRequestPending + " (" + who + ")");
        holdsLock = false;
        mode = Mode.ReadOnly;
    }

    /**
     * Removes the lock, whoever holds it.
     */
    public void unlock_dontCheck() {
        lockFile(originalSIPFolder).delete();
        holdsLock = false;
    }

    // ---- saving

    /**
     * Saves, keeping the previous mets.xml as the backup that revertToLastBackup restores.
     */
    public void saveWithBackup() throws IOException {
        checkWritable();
        Files.copy(Path.of(filePath), Path.of(filePath + BackupExtension), StandardCopyOption.REPLACE_EXISTING);
        save();
    }

    public void saveWithoutBackup() throws IOException {
        checkWritable();
        save();
    }

    private void checkWritable() throws IOException {
        if (isReadOnly()) throw new IOException("SIP is read-only: '" + getSIPName() + "'");
    }

    private void save() throws IOException {
        getHeaderElement().addAttribute("LASTMODDATE", DateFormatter.getCurrentDateTimeString("yyyy-MM-dd'T'HH:mm:ss"));
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            new XMLWriter(out).write(mets);
        }
        packWorkingCopy();
        modified = false;
    }

    /**
     * Restores the mets.xml kept by the last saveWithBackup and reads it again.
     */
    public void revertToLastBackup() throws IOException, DocumentException {
        Files.copy(Path.of(filePath + BackupExtension), Path.of(filePath), StandardCopyOption.REPLACE_EXISTING);
        packWorkingCopy();
        read();
    }

    /**
     * A zip SIP's working copy, without the backup, replaces the zip.
     */
    private void packWorkingCopy() throws IOException {
        if (!isWorkingCopy) return;
        List<String> paths = new ArrayList<>();
        for (File file : new File(getSIPFolder()).listFiles()) {
            if (!file.getName().endsWith(BackupExtension)) paths.add(file.getPath());
        }
        Zipper.zip(paths.toArray(new String[] {}), originalSIPFolder);
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                Path target = folder.toPath().resolve(entry.getName());
                Files.createDirectories(entry.isDirectory() ? target : target.getParent());
                if (entry.isDirectory()) continue;
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target);
                }
            }
        }
    }

    public void cleanupWorkingCopy() {
        if (!isWorkingCopy) return;
        try {
            FileUtil.delete(getSIPFolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        isWorkingCopy = false;
    }

    /**
     * Called by each change of the document's values.
     */
    public void setModified() {
        modified = true;
    }

    // ---- properties

    public boolean isModified() {
        return modified;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The folder of the mets.xml in use: the working copy of a zip SIP.
     */
    public String getSIPFolder() {
        return new File(filePath).getParent();
    }

    /**
     * The SIP as it was opened: its folder, or its .zip file.
     */
    public String getOriginalSIPFolder() {
        return originalSIPFolder;
    }

    public void setOriginalSIPFolder(String originalSIPFolder) {
        this.originalSIPFolder = originalSIPFolder;
    }

    public boolean isZIPFile() {
        return originalSIPFolder.toLowerCase().endsWith(".zip");
    }

    /**
     * The file name of the SIP: "abc" or "abc.zip".
     */
    public String getSIPName() {
        return new File(originalSIPFolder).getName();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isReadOnly() {
        return mode == Mode.ReadOnly;
    }

    public StructureMap getStructureMap() {
        return structureMap;
    }

    private Element getHeaderElement() {
        return (Element) mets.selectSingleNode("/METS:mets/METS:metsHdr");
    }

    public Header getHeader() {
        return new Header();
    }

    public boolean hasNodesWithDynamicMetadataElementInstancesWhichAreMandatoryButNotSet() {
        for (NodeAbstract node : structureMap.getRoot().getWithDescendants()) {
            if (node.hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet()) return true;
        }
        return false;
    }

    public class Header {

        /**
         * LASTMODDATE, as yyyy-MM-ddTHH:mm:ss.
         */
        public String getLastModificationDate() {
            return getHeaderElement().attributeValue("LASTMODDATE");
        }
    }
}
