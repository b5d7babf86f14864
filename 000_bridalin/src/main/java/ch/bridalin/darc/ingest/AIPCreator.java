package ch.bridalin.darc.ingest;

import ch.bridalin.darc.exceptions.MetadataElementIsNotAllowedException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotDefinedException;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.tools.file.exception.FileUtilExceptionListException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * Turns SIPs into AIPs: the packer submits a SIP, the ingest side generates its AIPs and confirms their
 * storage, and the packer takes the feedback back into its workspace.
 */
public interface AIPCreator {

    void initialize(Properties properties) throws Exception;

    /**
     * The reasons why the SIP can't be submitted; empty when it can.
     */
    List<String> checkSubmission(Document document);

    List<String> submit(Document sip) throws Exception;

    /**
     * The SIPs of the workspace folder whose ingest feedback was taken in.
     */
    List<String> checkIngestFeedback(String workspaceFolderPath) throws IOException, FileUtilExceptionListException;

    String getSIPNameForSubmit(Document sip);

    String getSIPNameWithoutExtension(Document sip);

    List<String> generateAIP(Document document) throws Exception;

    void confirmStorage(Document document) throws SQLException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException;
}
