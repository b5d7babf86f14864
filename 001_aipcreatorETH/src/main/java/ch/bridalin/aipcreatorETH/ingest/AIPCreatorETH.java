/*
 * Turns an archival SIP, a METS Document whose structure map is a tree of folder and file nodes,
 * into deposit packages and follows them through ingest. The flow has three stages.
 * checkSubmission and submit validate the nodes the user marked for submission, zip them, and
 * place the zip in a submit folder, either locally or over SFTP when sshHost is set.
 * checkIngestFeedback copies returned METS files back into the workspace and releases the locks.
 * generateAIP writes Collection XML files and IE folders while the nested DB class logs each node
 * in a tracking table, and confirmStorage later reads those rows to set final node states and
 * deeplinks. initialize must run first, and every DB-using method opens and closes the single
 * static connection around its own work.
 */
package ch.bridalin.aipcreatorETH.ingest;

import ch.bridalin.darc.exceptions.CantSetSubmitStatusNotAllowedException;
import ch.bridalin.darc.exceptions.LevelMetadataElementIsReadOnly;
import ch.bridalin.darc.exceptions.MetadataElementAllowedValuesException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotAllowedException;
import ch.bridalin.darc.exceptions.MetadataElementIsNotDefinedException;
import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;
import ch.bridalin.darc.exceptions.MetadataElementValidatorException;
import ch.bridalin.darc.ingest.AIPCreator;
import ch.bridalin.darc.mdconfig.LevelOfDescription;
import ch.bridalin.darc.mets.Document;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.darc.mets.structmap.NodeFile;
import ch.bridalin.darc.mets.structmap.NodeFolder;
import ch.bridalin.tools.file.FileFilter;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.Zipper;
import ch.bridalin.tools.file.exception.FileUtilExceptionListException;
import ch.bridalin.tools.file.ssh.SFTPChannel;
import ch.bridalin.tools.id.UniqueID;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.out.Logger;

import com.exlibris.core.sdk.consts.Enum.PreservationType;
import com.exlibris.core.sdk.consts.Enum.UsageType;
import com.exlibris.core.sdk.formatting.DublinCore;
import com.exlibris.core.sdk.formatting.DublinCoreFactory;
import com.exlibris.digitool.common.dnx.DnxDocument;
import com.exlibris.digitool.common.dnx.DnxDocumentFactory;
import com.exlibris.digitool.common.dnx.DnxDocumentHelper;
import com.exlibris.dps.sdk.deposit.IEParser;
import com.exlibris.dps.sdk.deposit.IEParserFactory;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import de.schlichtherle.truezip.file.TFile;

import gov.loc.mets.FileType;
import gov.loc.mets.MdSecType.MdWrap.MDTYPE;
import gov.loc.mets.MetsType.FileSec.FileGrp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.TreePath;

import org.apache.xmlbeans.XmlObject;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public class AIPCreatorETH implements AIPCreator {
	
	/**
	 * Starts with the platform separator so it can be appended straight to a parent folder path.
	 * For example, an ingestSubmitDir of "/data/ingest/submit" has the parent "/data/ingest",
	 * which gives "/data/ingest/feedback" on a Unix-like system.
	 */
	private static final String FeedbackRelativeFolderName = File.separator + "feedback";
	
	/**
	 * Picks which ingestSubmitDir property is read and named in error messages. On Linux the key
	 * becomes "AIPCreator.ingestSubmitDir.Linux". On a system that none of the three checks
	 * recognise, the suffix is empty and the key ends in a bare dot.
	 */
	private static final String OSSuffix = 
			OperatingSystem.isWindows() ? "Win" : 
			OperatingSystem.isMacOSX() ? "OSX" : OperatingSystem.isLinux() ? "Linux" : "";
	
	/**
	 * Maps a node's dynamic metadata name to the Dublin Core element that receives its values. It
	 * is filled once in the static block. Keys are unique, but many keys share a target such as
	 * dc:description. Because this is a HashMap, the order in which the elements are emitted is
	 * not fixed.
	 */
	private static final Map<String, String> MetadataNamesMapToDC = new HashMap<String, String>();

	/**
	 * When set, generateAIP deletes an existing AIP folder and the matching tracking rows before
	 * checking, so the same SIP can be generated repeatedly.
	 */
	public static boolean IsTestRun = false;
	/**
	 * When set, initialize skips the DB properties, checkPropertiesForStorage skips their checks,
	 * and every DB method returns at once. In that mode getRosettaCodeIfExists returns its input
	 * unchanged, and the two map getters return null.
	 */
	public static boolean IsWithoutDB = false;

    /**
     * Configuration fields, all filled by initialize from the Properties. Any missing property
     * leaves its field null unless a default is applied there. The checkPropertiesFor* methods
     * turn a null into a NullPointerException before use.
     */
    private String aipFolderPath;
    private String executionId;
    private String deeplinkPatternCollection;
    private String deeplinkPatternIE;
	private String ingestSubmitDir;
	/**
	 * Null means local mode: the submit and feedback folders are read and written directly on the
	 * filesystem. A non-null value switches every transfer to SFTP.
	 */
	private String sshHost;
	private String sshUser;
	private int sshPort;
	private String sshPathToPK;
	private String sshPathToKnownHosts;
	private String dbHost;
	private String dbPort;
	private String dbService;
	private String dbName;
	private String dbUserName;
	private String dbUserPassword;

	/**
	 * Copies the properties into fields and fills defaults. sshPort defaults to 22, sshUser to the
	 * OS user name, and the key and known-hosts paths to files under the user's ".ssh" folder.
	 * Nothing is validated here; validation is deferred to the checkPropertiesFor* methods so that
	 * a submit-only setup does not need storage or DB properties.
	 */
	@Override
	public void initialize(Properties properties) throws Exception {

		this.ingestSubmitDir = properties.getProperty("AIPCreator.ingestSubmitDir." + OSSuffix);	
		this.sshHost = properties.getProperty("AIPCreator.sshHost");
		String sshPortString = properties.getProperty("AIPCreator.sshPort");
		// A present but non-numeric port string makes Integer.parseInt throw
		// NumberFormatException, which aborts initialize.
		if (sshPortString == null) sshPort = 22;
		else this.sshPort = Integer.parseInt(sshPortString);
		this.sshUser = properties.getProperty("AIPCreator.sshUser");
		if (this.sshUser == null) this.sshUser = OperatingSystem.userName();
		this.sshPathToPK = properties.getProperty("AIPCreator.sshPathToPK");
		if (this.sshPathToPK == null) this.sshPathToPK = OperatingSystem.userHome() + "/.ssh/id_rsa";
		this.sshPathToKnownHosts = properties.getProperty("AIPCreator.sshPathToKnownHosts");
		if (this.sshPathToKnownHosts == null) this.sshPathToKnownHosts = OperatingSystem.userHome() + "/.ssh/known_hosts";	
		this.aipFolderPath = properties.getProperty("AIPCreator.aipFolderPath");
		this.executionId = properties.getProperty("AIPCreator.executionId");
		this.deeplinkPatternCollection = properties.getProperty("AIPCreator.deeplinkPatternCollection");
		this.deeplinkPatternIE = properties.getProperty("AIPCreator.deeplinkPatternIE");
		// Returning here leaves every DB field null. That is only harmless because each DB method
		// also returns early when IsWithoutDB is set.
		if (IsWithoutDB) return;
		this.dbHost = properties.getProperty("AIPCreator.dbHost");
		this.dbPort = properties.getProperty("AIPCreator.dbPort");
		this.dbService = properties.getProperty("AIPCreator.dbService");
		// Without an explicit dbName the user name is used. It becomes the schema prefix of both
		// table names, for example "ARCH" gives "ARCH.INGEST_TRACKING_RECORD_FEEDER ". So once
		// checkPropertiesForStorage has verified dbUserName, dbName cannot be null either.
		this.dbName = properties.getProperty("AIPCreator.dbName", properties.getProperty("AIPCreator.dbUserName"));
		this.dbUserName = properties.getProperty("AIPCreator.dbUserName");
		this.dbUserPassword = properties.getProperty("AIPCreator.dbUserPassword");
	}

	/**
	 * Collects every reason the SIP cannot be submitted rather than stopping at the first. Each
	 * entry is a message key, followed by a quoted SIP name or node path, for the caller to
	 * translate. An empty list means the SIP may be submitted; submit relies on exactly that.
	 */
	@Override
	public List<String> checkSubmission(Document document) {
		
		checkPropertiesForSubmit();

		List<String> rejectMessages = new Vector<>();
		String sipName = document.getSIPName(); 
		
		Logger.info("Performing submit-check in SIP: '" + sipName + "'");
		
		if (document.isReadOnly()) {
			Logger.debug("Can't submit because SIP is read-only: '" + sipName + "'");
			rejectMessages.add("MessageSubmitSIPIsReadOnly" + " '" + sipName + "'");
		}
		if (document.isLocked()) {
			Logger.debug("Can't submit because SIP is locked: '" + sipName + "'");
			rejectMessages.add("MessageSubmitSIPIsLocked" + " '" + sipName + "'");
		}
		// At least one node, the root included, must be in SubmitRequested. Otherwise there is
		// nothing to zip and the SIP is rejected.
		boolean hasNodesThatCanBeSubmitted = false;
		for(NodeAbstract n : document.getStructureMap().getRoot().getWithDescendants()) {
			if (n.getSubmitStatus() == NodeAbstract.SubmitStatus.SubmitRequested) {hasNodesThatCanBeSubmitted = true; break;}
		}
		if (!hasNodesThatCanBeSubmitted) {
			Logger.debug("Can't submit because SIP has no submit requests: '" + sipName + "'");
			rejectMessages.add("MessageSubmitSIPHasNoSubmitRequests" + " '" + sipName + "'");
		}

		Logger.debug("Checking all nodes in SIP: '" + sipName + "'");
		
		// Adds the per-node checks for every SubmitRequested node in the tree.
		for(String message : submitCheckRecursive(document.getStructureMap().getRoot())) {rejectMessages.add(message);};
		
		// In local mode a zip with the submit name must not exist yet. For example, SIP "box.zip"
		// would be written as "box_zip.zip" and SIP folder "box" as "box.zip". In SSH mode no such
		// existence check is made.
		if (this.sshHost == null) {
			// check if any files already exist in the submit folder
			
			String submitSIPName = getSIPNameForSubmit(document);
			
			if (new File(this.ingestSubmitDir + File.separator + submitSIPName).exists()) {
				rejectMessages.add("MessageSubmitSIPExistsAlreadyInSubmitFolder" + " '" + submitSIPName + "'"); 
			}
		}
		else {
			// Probes the SSH setup by reading a file that should not exist. An SftpException with
			// the message "No such file" proves the login and channel worked, so only other
			// failures, such as a key, host or network error, add the connection message. The
			// finally block closes the channel in every case.
			SFTPChannel channel = new SFTPChannel(this.sshUser, this.sshHost, this.sshPort, this.sshPathToPK, this.sshPathToKnownHosts);
			try {
				channel.readFile("doesnotexist", ".");
			} catch (FileNotFoundException | SftpException | JSchException e) {
				if (! (e instanceof SftpException && e.getMessage().equals("No such file") ) ) {
					rejectMessages.add("MessageSubmitSSHConnectionError" + " " + this.sshUser + "@" + this.sshHost + ":" + this.sshPort + " with " + this.sshPathToPK + " and " + sshPathToKnownHosts);
				}
			} finally {
				channel.closeConnection();
			}
		}

		if (rejectMessages.isEmpty()) {
			Logger.debug("SIP is OK");
		}
		else {
			Logger.debug("Can't submit SIP because: " + rejectMessages);
		}
		
		return rejectMessages;
	}

	/**
	 * Runs the checks, then marks the requested nodes as pending, saves and locks the SIP, and
	 * zips mets.xml plus the pending files into the submit folder. On any transfer failure it
	 * restores the remembered document state and the last backup, then rethrows. It returns the
	 * reject list unchanged when checks fail, and an empty list on success.
	 */
	@Override
	public List<String> submit(Document sip) throws Exception {

		checkPropertiesForSubmit();

		List<String> rejectMessages = checkSubmission(sip);

		if (! rejectMessages.isEmpty()) return rejectMessages;

		String sipName = sip.getSIPName();

		// Set all parents with status 'Submitted' back to 'SubmitRequested'
		for(NodeAbstract node : sip.getStructureMap().getRoot().getDescendants()) {
			// Re-includes ancestors that were already Submitted. The walk climbs from each
			// requested node while the parent is Submitted, resetting it to SubmitRequested. For
			// example, with root Submitted, then A Submitted, then file B SubmitRequested, both A
			// and root are reset. The walk stops at the first ancestor in any other state, or
			// after handling the root.
			if (node.getSubmitStatus().equals(NodeAbstract.SubmitStatus.SubmitRequested)) {
				NodeFolder nodeParent = (NodeFolder) node.getParent();
				while (nodeParent.getSubmitStatus().equals(NodeAbstract.SubmitStatus.Submitted)) {
					nodeParent.setSubmitStatus_force(NodeAbstract.SubmitStatus.SubmitRequested);
					if (nodeParent.isRoot()) break;
					nodeParent = (NodeFolder) nodeParent.getParent();
				}
			}
		}

		// -- all SubmitRequested -> SubmitRequestPending
 		Logger.getLogger().debug("Setting all 'SubmitRequested' status entries to 'SubmitRequestPending' in SIP: '" + sipName + "'");
		// Moves the requested nodes across the whole tree from SubmitRequested to
		// SubmitRequestPending. That pending state is what later selects files for the zip and
		// nodes for generateAIP.
		sip.getStructureMap().getRoot().setSubmitStatusAllOrNone(NodeAbstract.SubmitStatus.SubmitRequested, NodeAbstract.SubmitStatus.SubmitRequestPending);
 		// The backup is saved before locking and before the working copy is removed, so that
 		// revertToLastBackup in the failure path has a state to go back to.
 		sip.saveWithBackup();

		// These four values are the only document state the failure path puts back by hand.
		// Anything else changed after this point is recovered through the backup.
		Document.Mode rememberedMode = sip.getMode();
		String rememberedFilePath = sip.getFilePath();
		String rememberedOriginalSIPFolder = sip.getOriginalSIPFolder();
		boolean rememberedIsWorkingCopy = sip.isWorkingCopy;
		
 		Logger.getLogger().debug("Creating 'SubmitRequestPending' lock for SIP: '" + sipName + "'");
		// The lock written here carries the SubmitRequestPending marker. checkIngestFeedback
		// requires that marker before it accepts feedback for this SIP.
		sip.lockAsSubmitRequestPending();

        // For folder SIPs the working copy is discarded and the document is pointed at the
        // mets.xml in the original folder. This makes getSIPFolder and the node paths used below
        // refer to the original files. ZIP SIPs keep their current paths.
        if (!sip.isZIPFile()) {
            sip.cleanupWorkingCopy(); // clean up any existing working copy
            sip.setFilePath(FileUtil.asCanonicalFileName(sip.getOriginalSIPFolder() + File.separator + "mets.xml"));
            sip.isWorkingCopy = false;
        }
        
        // mets.xml always comes first. Only file nodes in SubmitRequestPending follow; folders add
        // nothing themselves, because their content is reached through their file descendants.
        List<String> sourcePaths = new ArrayList<String>();
		sourcePaths.add(sip.getSIPFolder() + "/mets.xml");
		for(NodeAbstract node : sip.getStructureMap().getRoot().getWithDescendants()) {
			if (node.getSubmitStatus().equals(NodeAbstract.SubmitStatus.SubmitRequestPending) && node.isFile()) {
				sourcePaths.add(node.getAbsolutePathString());
			}
		}
        
		try {
            Logger.getLogger().debug("Zipping to ingest-folder: '" + ingestSubmitDir + "' SIP: '" + sipName + "'");
            if (this.sshHost == null) {
        		// Local mode zips straight into the submit folder. It then copies the levels
        		// configuration to a "config" folder beside the submit folder, overwriting any
        		// earlier copy.
        		Zipper.zip(sourcePaths.toArray(new String[] {}), ingestSubmitDir + File.separator + getSIPNameForSubmit(sip));
                FileUtil.copyToOverwriting(
                		LevelOfDescription.getInitializationFilePath(), 
                		new File(this.ingestSubmitDir).getParent() + "/config/levels.xml");
            } else {
        		// SSH mode first zips into a fresh uniquely named temp folder, which is scheduled
        		// for deletion on exit. It then uploads the zip under its submit name, and uploads
        		// levels.xml to "../config" relative to the submit folder, over one session.
        		File tempZIPFile = new File(FileUtil.getTempFolder() + File.separator + UniqueID.getString() + File.separator + getSIPNameForSubmit(sip));
        		tempZIPFile.getParentFile().mkdirs();
        		FileUtil.deleteOnExit(tempZIPFile.getParentFile());
        		Zipper.zip(sourcePaths.toArray(new String[] {}), tempZIPFile.getAbsolutePath());

        		Logger.getLogger().debug("Using SFTP: " + this.sshUser + "@" + this.sshHost + ":" + this.sshPort + " with " + this.sshPathToPK + " and " + this.sshPathToKnownHosts);
        		SFTPChannel channel = new SFTPChannel(sshUser, sshHost, sshPort, sshPathToPK, sshPathToKnownHosts);
        		try {
        			channel.transferFileLeaveSessionOpen(tempZIPFile.getAbsolutePath(), getSIPNameForSubmit(sip), this.ingestSubmitDir);
        			channel.transferFileLeaveSessionOpen(new File(LevelOfDescription.getInitializationFilePath()).getAbsolutePath(), "levels.xml", "../config");
        		} finally {
        			channel.closeConnection();
        		}
            }
		} catch (Exception e) {
            // Any exception from zipping or transferring lands here. The lock is removed without
            // checks, the path fields and mode are restored, and the saved backup replaces the
            // pending statuses.
            Logger.getLogger().error("Copying to submit folder failed, reverting to original SIP: '" + sipName + "'", e);
            sip.unlock_dontCheck();
            sip.setMode(rememberedMode);
            sip.setFilePath(rememberedFilePath);
            sip.setOriginalSIPFolder(rememberedOriginalSIPFolder);
            sip.isWorkingCopy = rememberedIsWorkingCopy;
            sip.revertToLastBackup();
			throw new Exception("Copying to submit folder failed, reverting to original SIP: '" + sipName + "'", e); 
		}
		
		return rejectMessages;
	}
	
	/**
	 * Scans the feedback folder, local or remote, for per-SIP subfolders that carry a mets.xml. It
	 * processes a SIP only when the workspace has a matching SIP locked with the
	 * SubmitRequestPending marker. It then copies the returned METS over the workspace one,
	 * removes the lock, the feedback folder and the submitted zip, and reports the feedback name.
	 * Any missing folder or listing failure returns the names gathered so far, which at that point
	 * is an empty list.
	 */
	@Override
	public List<String> checkIngestFeedback(String workspaceFolderPath) throws IOException, FileUtilExceptionListException {

		checkPropertiesForSubmit();

		String ingestFeedbackDir = null;
		List<String> ingestFeedbackFoundForSIPs = new Vector<>();
		
		// For each SIP in the feedback folder:
		// - skip it if there is no such SIP in the workspace folder
		// - skip it if the SIP is not locked with a "SubmitRequestPending" lock
		// - replace the 'mets.xml' file of the SIP in the workspace folder with the one from the feedback folder
		// - remove the lock, the feedback folder and the already submitted zip file
		
		SFTPChannel channelSftp = null;
		// The raw JSch channel is taken from the wrapper once and reused for every listing,
		// download and removal. The wrapper is closed on every exit path after it was opened.
		ChannelSftp basicChannelSftp = null;
		
		Logger.getLogger().debug("Checking ingest feedback for workspace folder: '" + workspaceFolderPath + "'");
		
		// A null, missing, non-directory or empty workspace ends the scan before any connection is
		// made.
		if (workspaceFolderPath == null) return ingestFeedbackFoundForSIPs;

		File workspaceFolder = new File(workspaceFolderPath);
		if (! workspaceFolder.exists()) return ingestFeedbackFoundForSIPs; 
		if (! workspaceFolder.isDirectory()) return ingestFeedbackFoundForSIPs; 
		if (workspaceFolder.list().length == 0) return ingestFeedbackFoundForSIPs; 

		List<String> feedbackFilenames = new ArrayList<String>();

		if (this.sshHost == null) {
			ingestFeedbackDir = new File(ingestSubmitDir).getParent() + FeedbackRelativeFolderName;

			File ingestFeedbackFolder = new File(ingestFeedbackDir);
			if (! ingestFeedbackFolder.exists()) return ingestFeedbackFoundForSIPs; 
			if (! ingestFeedbackFolder.isDirectory()) return ingestFeedbackFoundForSIPs;

			// Only names accepted by FileFilter.SIPs are considered in local mode. Unlike the
			// remote branch, the presence of mets.xml is not checked at this point.
			feedbackFilenames = Arrays.asList(ingestFeedbackFolder.list(FileFilter.SIPs));
		}
		else {
			// The remote path is built with "/.." because the parent cannot be resolved locally on
			// the server path. For example, "/ingest/submit" gives "/ingest/submit/../feedback".
			ingestFeedbackDir = this.ingestSubmitDir + "/.." + FeedbackRelativeFolderName;
			
			Logger.getLogger().debug("Using SSH: " + this.sshUser + "@" + this.sshHost + ":" + this.sshPort + " with " + this.sshPathToPK + " and " + this.sshPathToKnownHosts);
			channelSftp = new SFTPChannel(this.sshUser, this.sshHost, this.sshPort, this.sshPathToPK, this.sshPathToKnownHosts);
			try {
				basicChannelSftp = channelSftp.getChannelSftp();
			} catch (FileNotFoundException | SftpException | JSchException e) {
				Logger.getLogger().error("Error opening SFTP channel", e);
				channelSftp.closeConnection();
				return ingestFeedbackFoundForSIPs; 
			}
			
			Vector<ChannelSftp.LsEntry> feedbackEntries;
			try {
				feedbackEntries = basicChannelSftp.ls(ingestFeedbackDir);
			} catch (SftpException e) {
				Logger.getLogger().error("Error listing the feedback folder content on the SFTP host", e);
				channelSftp.closeConnection();
				return ingestFeedbackFoundForSIPs; 
			}
			try {
				// Each remote entry is listed as a folder. It counts as SIP feedback only if it
				// directly contains a file named mets.xml, compared ignoring case.
				for (ChannelSftp.LsEntry entry : feedbackEntries) {
					Vector<ChannelSftp.LsEntry> subentries = basicChannelSftp.ls(ingestFeedbackDir + "/" + entry.getFilename());
					for(ChannelSftp.LsEntry subentry : subentries) {
						if (subentry.getFilename().equalsIgnoreCase("mets.xml")) {
							feedbackFilenames.add(entry.getFilename());
						}
					}
				}
			} catch (SftpException e) {
				Logger.getLogger().error("Error listing individual feedback folders", e);
				channelSftp.closeConnection();
				return ingestFeedbackFoundForSIPs; 
			}
		}
		
		if (feedbackFilenames.size() == 0) {
			if (channelSftp != null) channelSftp.closeConnection();
			return ingestFeedbackFoundForSIPs;
		}

		for (String feedbackSIPName : feedbackFilenames) {
			
			Logger.getLogger().debug("Found ingest feedback for SIP: '" + feedbackSIPName + "'");
	
			String sipName = null;
			String sipPath = null;
			String feedbackSIPPath = null;
			// Feedback for a ZIP SIP is named after the submit name without ".zip". So "box_zip"
			// maps back to workspace file "box.zip": four characters are cut and ".zip" is
			// appended.
			if (feedbackSIPName.endsWith("_zip")) {
				sipName = feedbackSIPName.substring(0, feedbackSIPName.length() - 4) + ".zip";
				sipPath = workspaceFolder + "/" + sipName;
				if (!new File(sipPath).exists()) {Logger.getLogger().debug("No SIP in Workspace: '" + sipName + "'"); continue;}
				if (!new File(sipPath).isFile()) {Logger.getLogger().debug("SIP is not a file: '" + sipName + "'"); continue;}
				String lockedBy = Document.lockedByWhom(sipPath);
				// Only a SIP locked by submit, whose lock owner string contains
				// "SubmitRequestPending", may receive feedback. Other locked or unlocked SIPs are
				// skipped, and their feedback is left in place.
				if (!Document.isLocked(sipPath) || !Document.lockedByWhom(sipPath).contains(NodeAbstract.SubmitStatus.SubmitRequestPending.toString())) {
					Logger.getLogger().debug("No SubmitRequestPending lock: '" + lockedBy + "' for SIP: '" + sipName + "'"); 
					continue;
				}
		
				Logger.getLogger().debug("Replacing METS-file from ingest feedback for SIP: '" + sipName + "'");
				feedbackSIPPath = ingestFeedbackDir + "/" + feedbackSIPName;
				File feedbackMETSFile;
				if (this.sshHost == null) {					
					feedbackMETSFile = new File(feedbackSIPPath + "/mets.xml");
				} else {
					// Over SFTP the METS is first downloaded to a temp file removed at exit. A
					// failed download skips this SIP and leaves its lock and remote files
					// untouched.
					feedbackMETSFile = new File(FileUtil.getTempFolder() + "mets" + UniqueID.getXML() + ".xml");
					feedbackMETSFile.deleteOnExit();
					try {
						basicChannelSftp.get(feedbackSIPPath + "/" + "mets.xml", feedbackMETSFile.getAbsolutePath());
					} catch (SftpException e) {
						Logger.getLogger().debug("Could not fetch updated mets.xml for: '" + feedbackSIPName + "'", e);
						continue;
					}
				}
	
				// TrueZIP treats the zip as a folder, so this replaces the mets.xml entry inside
				// the archive. umount writes the pending change into the zip file itself.
				TFile.cp(feedbackMETSFile, new TFile(sipPath, "mets.xml"));
				TFile.umount();
				
			} else {
				// Folder SIPs keep the feedback name unchanged, for example "box" maps to
				// workspace folder "box".
				sipPath = workspaceFolder + "/" + feedbackSIPName;
				if (!new File(sipPath).exists()) {Logger.getLogger().debug("No SIP in Workspace: '" + feedbackSIPName + "'"); continue;}
				if (!new File(sipPath).isDirectory()) {Logger.getLogger().debug("SIP is not a directory: '" + feedbackSIPName + "'"); continue;}
				String lockedBy = Document.lockedByWhom(sipPath);
				if (!Document.isLocked(sipPath) || !lockedBy.contains(NodeAbstract.SubmitStatus.SubmitRequestPending.toString())) {
					Logger.getLogger().debug("No SubmitRequestPending lock: '" + lockedBy + "' for SIP: '" + feedbackSIPName + "'"); 
					continue;
				}
		
				Logger.getLogger().debug("Replacing METS-file from ingest feedback for SIP: '" + feedbackSIPName + "'");
				feedbackSIPPath = ingestFeedbackDir + "/" + feedbackSIPName;
				File feedbackMETSFile;
				if (this.sshHost == null) {					
					feedbackMETSFile = new File(feedbackSIPPath + "/mets.xml");
				} else {
					feedbackMETSFile = new File(FileUtil.getTempFolder() + "/mets" + UniqueID.getXML() + ".xml");
					feedbackMETSFile.deleteOnExit();
					try {
						basicChannelSftp.get(feedbackSIPPath + "/" + "mets.xml", feedbackMETSFile.getAbsolutePath());
					} catch (SftpException e) {
						Logger.getLogger().debug("Could not fetch updated mets.xml for: '" + feedbackSIPName + "'", e);
						continue;
					}
				}
				FileUtil.copyToOverwriting(feedbackMETSFile.getAbsolutePath(), sipPath + "/" + "mets.xml");
			}

			// The lock is removed before the cleanup of the feedback and submit folders. A later
			// cleanup failure therefore leaves the SIP unlocked but not reported in the returned
			// list.
			FileUtil.delete(sipPath + ".lock");
	
			// This matches getSIPNameForSubmit: "box_zip" gives "box_zip.zip", and "box" gives
			// "box.zip".
			String ingestSIPPath = this.ingestSubmitDir + "/" + feedbackSIPName + ".zip";
			if (this.sshHost == null) {				
				FileUtil.delete(feedbackSIPPath);
				FileUtil.delete(ingestSIPPath);
			}
			else {
				try {
					// Only mets.xml is removed before rmdir, so rmdir fails if the feedback folder
					// holds anything else. That failure is logged, and this SIP is left out of the
					// result.
					basicChannelSftp.rm(feedbackSIPPath + "/" + "mets.xml");
					basicChannelSftp.rmdir(feedbackSIPPath);					
				} catch (SftpException e) {
					Logger.getLogger().error("Error cleaning feedback directory: '" + feedbackSIPPath + "'", e);
					continue;
				}
				try {
					basicChannelSftp.rm(ingestSIPPath);					
				} catch (SftpException e) {
					Logger.getLogger().error("Error cleaning ingest directory: '" + ingestSIPPath + "'", e);
					continue;
				}
			}
			
			// Reached only after replacement, unlock and cleanup all succeeded for this SIP.
			ingestFeedbackFoundForSIPs.add(feedbackSIPName);
		}
		
		if (channelSftp != null) channelSftp.closeConnection();
		return ingestFeedbackFoundForSIPs;
	}

	/**
	 * A ZIP SIP keeps its base name with "_zip" added, so it cannot clash with a folder SIP of the
	 * same base name. For example, "box.zip" gives "box_zip.zip", while folder "box" gives
	 * "box.zip".
	 */
	@Override
	public String getSIPNameForSubmit(Document sip) {
		return (sip.isZIPFile() ? FileUtil.asFileNameWithoutExtension(sip.getSIPName()) + "_zip" : sip.getSIPName()) + ".zip";
	}

	/**
	 * The name used for the AIP folder and in tracking rows. For example, "box.zip" gives "box",
	 * and folder "box" stays "box".
	 */
	@Override
	public String getSIPNameWithoutExtension(Document sip) {
		return sip.isZIPFile() ? FileUtil.asFileNameWithoutExtension(sip.getSIPName()) : sip.getSIPName();
	}

	/**
	 * Builds the AIP folder, aipFolderPath/workspace/sipName, from the pending nodes, and records
	 * each node in the tracking table. It rejects when the folder exists or when any pending IE
	 * node already has a tracking row. A clean run moves the SIP's rows to FEEDER_SUBMITTED. The
	 * DB connection is opened here and closed in the finally block on every path.
	 */
	@Override
	public List<String> generateAIP(Document document) throws Exception {
		
		checkPropertiesForStorage();
		
		String sipName = getSIPNameWithoutExtension(document);
		List<String> rejectMessages = new Vector<>();
		
		if (this.aipFolderPath == null) {
			Logger.debug("Can't submit because AIPFolderPath is undefined: '" + sipName + "'");
			rejectMessages.add("MessageSubmitAIPUndefinedSubmitFolderPath" + " '" + sipName + "'");
			return rejectMessages;
		}
		
		// The workspace is the root node's refCodeAdmin value. It names the AIP subfolder and is
		// the workspace_id in every tracking row.
		String workspace = document.getStructureMap().getRoot().getDynamicMetadataValueForName("refCodeAdmin");
		
		// For example, aipFolderPath "/aip", workspace "WS1" and SIP "box.zip" give
		// "/aip/WS1/box", using the platform separator.
		String aipPath = aipFolderPath + File.separator + workspace + File.separator + sipName;
		
		if (IsTestRun) _prepareTestRun(aipPath);
		
		if (new File(aipPath).exists()) {
			Logger.debug("Can't submit because AIP: '" + aipPath + "' exists already.");
			rejectMessages.add("MessageSubmitAIPExistsAlreadyInSubmitFolder" + " '" + aipPath + "'");
			return rejectMessages;
		}
		
		try {
			
			DB.initialize(dbHost, dbPort, dbService, dbName, dbUserName, dbUserPassword, executionId);
			
			// In a test run the tracking rows of every node are deleted first. Only pending nodes
			// that getAIPType classifies as IE are checked for earlier ingestion; Collections may
			// repeat, because logCollectionCreationStart skips existing rows.
			for(NodeAbstract node : document.getStructureMap().getRoot().getWithDescendants()) {
				if (IsTestRun) {
					DB._prepareTestRun(workspace, node.getPathString(), sipName);
				}
				if (node.getSubmitStatus().equals(NodeAbstract.SubmitStatus.SubmitRequestPending) && getAIPType(node).equals(AIPType.IE)) {
					if (DB.wasAlreadyIngested(workspace, sipName, node)) {
						Logger.debug("Can't submit because AIP: '" + aipPath + "/" + node.getPathString() + "' was already ingested.");
						rejectMessages.add("MessageSubmitAIPWasAlreadyIngested" + " '" + aipPath + "/" + node.getPathString() + "'");
					}
				}
			}
			
			// Returning here still runs the finally block, so the connection is closed even when
			// nothing is generated.
			if (! rejectMessages.isEmpty()) return rejectMessages;
		
			// the submit timestamp is taken from the last modification date in the METS header
			FileUtil.createFolderOverwriting(aipPath);
			// The METS header date is in ISO form with a "T" between date and time. Replacing it
			// with a space gives the "yyyy-mm-dd hh:mm:ss" form that Timestamp.valueOf accepts
			// when the tracking row is inserted.
			String submitTimestamp = document.getHeader().getLastModificationDate().replace("T", " ");	
			// The recursion starts at the root and decides per node whether to write a Collection,
			// an IE, or nothing.
			rejectMessages.addAll(generateAIP(document.getStructureMap().getRoot(), workspace, sipName, submitTimestamp));
			
			// Only an error-free run moves the rows to FEEDER_SUBMITTED. After a failure the rows
			// keep FEEDER_FINISHED or FEEDER_ERROR.
			if (rejectMessages.isEmpty()) {
				DB.logAIPCreationFinalizeOK(workspace, sipName);
			}

		} finally {
			DB.close();
		}
		
		return rejectMessages;
	}

	/**
	 * Reads the tracking rows of this SIP. Once every row has reached FINISHED, REJECTED or
	 * DECLINED, it writes each node's deeplink into locationOfOriginals and sets the node, and for
	 * IE folders all descendants, to Submitted or SubmitFailed. It then saves, unlocks, copies the
	 * METS to the feedback folder, and deletes the original SIP folder. With no rows, or with rows
	 * still in progress, the document is left untouched.
	 */
	@Override
	public void confirmStorage(Document document) throws SQLException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException {

		checkPropertiesForStorage();
		
		String sipName = getSIPNameWithoutExtension(document);
		String workspace = document.getStructureMap().getRoot().getDynamicMetadataValueForName("refCodeAdmin");
		
		Logger.debug("Checking storage status of SIP: '" + sipName + "'");

		Map<String, IngestStatus> mapIngestStatus = new HashMap<String, IngestStatus>();
		Map<String, String> mapEntityIDs = new HashMap<String, String>();
		try {
			// Both maps are read in one connection, which is closed before any document change, so
			// no DB resource stays open during the long part.
			DB.initialize(dbHost, dbPort, dbService, dbName, dbUserName, dbUserPassword, executionId);
			mapIngestStatus = DB.getAllStatus(workspace, sipName);
			mapEntityIDs = DB.getAllEntityIDs(workspace, sipName);
		} finally {
			DB.close();
		}
		
		// IsWithoutDB is tested first because both getters return null in that mode. The isEmpty
		// calls would otherwise fail on null.
		if (IsWithoutDB || mapIngestStatus.isEmpty() || mapEntityIDs.isEmpty()) {
			Logger.info("Nothing found in DB for SIP: '" + sipName + "'");
			return;
		}
		
		// A single row in any other state ends the method without changes. Examples are
		// FEEDER_SUBMITTED, IN_PROGRESS or UNKNOWN. For instance, statuses {FINISHED, REJECTED,
		// IN_TA} stop at IN_TA.
		boolean isFinished = true;
		for (String amdId : mapIngestStatus.keySet()) {
			IngestStatus ingestStatus = mapIngestStatus.get(amdId);
			Logger.debug("For SIP: '" + sipName + "' id: '" + amdId + "' found status: '" + ingestStatus + "'");
			if (ingestStatus != IngestStatus.FINISHED) {				
				if (ingestStatus != IngestStatus.REJECTED) {
					if (ingestStatus != IngestStatus.DECLINED) {					
						isFinished = false;
						break;
					}
				}
			}
		}
		if (!isFinished) {
			Logger.info("Not yet finished: '" + sipName + "'");
			return;
		}

		boolean exceptionOccurred = false;
		for (String amdId : mapIngestStatus.keySet()) {
			// Tracking rows are keyed by amd_id. A row whose id no longer matches a node in this
			// document is skipped.
			NodeAbstract node = document.getStructureMap().searchId(amdId);
			if (node == null) continue;
			try {
				switch (getAIPType(node)) {
				case IE:
					// The pattern is filled with the row's entity_id through String.format. For
					// example, a pattern "X%sY" with entity id "42" gives "X42Y". Nodes of type
					// None get no deeplink.
					node.setDynamicMetadataValueForName_force("locationOfOriginals", String.format(this.deeplinkPatternIE, mapEntityIDs.get(amdId)));
					break;
				case Collection:
					node.setDynamicMetadataValueForName_force("locationOfOriginals", String.format(this.deeplinkPatternCollection, mapEntityIDs.get(amdId)));
					break;
				default:
					break;
				}
				IngestStatus ingestStatus = mapIngestStatus.get(amdId);
				switch (ingestStatus) {
				case FINISHED:
					node.setSubmitStatus(NodeAbstract.SubmitStatus.Submitted);
					// An IE folder has a single tracking row, so its descendants receive the same
					// final status here.
					if (node.isFolder() && getAIPType(node) == AIPType.IE) {
						for(NodeAbstract child : ((NodeFolder)node).getDescendants()) {
							child.setSubmitStatus(NodeAbstract.SubmitStatus.Submitted);
						}
					}
					break;
				case REJECTED: case DECLINED:
					node.setSubmitStatus(NodeAbstract.SubmitStatus.SubmitFailed);
					if (node.isFolder() && getAIPType(node) == AIPType.IE) {
						for(NodeAbstract child : ((NodeFolder)node).getDescendants()) {
							child.setSubmitStatus(NodeAbstract.SubmitStatus.SubmitFailed);
						}
					}
					break;
				default:
					break;
				}
				
			} catch (CantSetSubmitStatusNotAllowedException e) {
				// Any of these metadata or status exceptions is printed, and the loop continues
				// with the remaining rows. The flag then blocks the final save, so the document on
				// disk keeps its earlier state.
				e.printStackTrace();
				exceptionOccurred = true;
			} catch (MetadataElementValidatorException e) {
				e.printStackTrace();
				exceptionOccurred = true;
			} catch (LevelMetadataElementIsReadOnly e) {
				e.printStackTrace();
				exceptionOccurred = true;
			} catch (MetadataElementSetterPostActionException e) {
				e.printStackTrace();
				exceptionOccurred = true;
			} catch (MetadataElementAllowedValuesException e) {
				e.printStackTrace();
				exceptionOccurred = true;
			}
		}
		
		if (! exceptionOccurred) {
			try {
				// final save of sip, if exception occurs, the save-actions should be prevented 
				String feedbackPath = new File(document.getOriginalSIPFolder()).getParentFile().getParent() + FeedbackRelativeFolderName + File.separator + sipName;
				Logger.debug("Sending feedback for SIP: '" + sipName + "' to folder: '" + feedbackPath + "'");
				// The order matters: the save writes the new statuses, the lock is released, and
				// the working copy is removed. Then the now current METS file is copied to
				// feedback, and finally the original SIP folder is deleted.
				document.saveWithoutBackup();
				document.unlockIfNecessary();
				document.cleanupWorkingCopy(); // remove working copy
				FileUtil.copyToFolderOverwriting(document.getFilePath(), feedbackPath);
				FileUtil.delete(document.getOriginalSIPFolder());
			}
			catch (Exception ex) {
				// A failure in any of the steps above is only printed, so a partial sequence can
				// remain, such as saved and unlocked but not copied.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the tracking status per amd_id for this SIP, using its own open-and-close cycle of
	 * the DB connection. It returns null when IsWithoutDB is set.
	 */
	public Map<String, IngestStatus> _getAllStatus(Document document) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementIsNotAllowedException, MetadataElementIsNotDefinedException, SQLException {
		
		String sipName = getSIPNameWithoutExtension(document);
		String workspace = document.getStructureMap().getRoot().getDynamicMetadataValueForName("refCodeAdmin");
		
		Logger.debug("Getting all status entries for SIP: '" + sipName + "'");

		try {
			DB.initialize(dbHost, dbPort, dbService, dbName, dbUserName, dbUserPassword, executionId);
			return DB.getAllStatus(workspace, sipName);
		} finally {
			DB.close();
		}
	}
	
	/**
	 * Overwrites sip_status on all tracking rows of this SIP with one value, for example to push a
	 * test SIP to FINISHED before confirmStorage.
	 */
	public void _setAllStatus(Document document, IngestStatus status) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementIsNotDefinedException, MetadataElementIsNotAllowedException, SQLException {

		String sipName = getSIPNameWithoutExtension(document);
		String workspace = document.getStructureMap().getRoot().getDynamicMetadataValueForName("refCodeAdmin");
		
		Logger.debug("Setting all status entries for SIP: '" + sipName + "' to: '" + status + "'");

		try {
			DB.initialize(dbHost, dbPort, dbService, dbName, dbUserName, dbUserPassword, executionId);
			DB._setAllStatus(status, workspace, sipName);
		} finally {
			DB.close();
		}
	}

	/**
	 * Guards every submit-side path. It fails with a NullPointerException that names the
	 * OS-specific property key.
	 */
	private void checkPropertiesForSubmit() {
		if (this.ingestSubmitDir == null) throw new NullPointerException("Missing property: 'AIPCreator.ingestSubmitDir." + OSSuffix + "'");
	}

	/**
	 * Guards generateAIP and confirmStorage. The DB properties are checked only when a DB is used.
	 * dbName is not checked because initialize defaults it to the user name, which is checked
	 * here.
	 */
	private void checkPropertiesForStorage() {
		if (this.aipFolderPath == null) throw new NullPointerException("Missing property: 'AIPCreator.aipFolderPath'");
		if (this.executionId == null) throw new NullPointerException("Missing property: 'AIPCreator.executionId'");
		if (this.deeplinkPatternCollection == null) throw new NullPointerException("Missing property: 'AIPCreator.deeplinkPatternCollection'");
		if (this.deeplinkPatternIE == null) throw new NullPointerException("Missing property: 'AIPCreator.deeplinkPatternIE'");
		if (IsWithoutDB) return;
		if (this.dbHost == null) throw new NullPointerException("Missing property: 'AIPCreator.dbHost'");
		if (this.dbPort == null) throw new NullPointerException("Missing property: 'AIPCreator.dbPort'");
		if (this.dbService == null) throw new NullPointerException("Missing property: 'AIPCreator.dbService'");
		if (this.dbUserName == null) throw new NullPointerException("Missing property: 'AIPCreator.dbUserName'");
		if (this.dbUserPassword == null) throw new NullPointerException("Missing property: 'AIPCreator.dbUserPassword'");
	}

    /**
     * Checks the given node and all its descendants, but only those in SubmitRequested. Messages
     * are concatenated in the order getWithDescendants yields the nodes.
     */
    private List<String> submitCheckRecursive(NodeAbstract node) {
		List<String> rejectMessages = new Vector<>();
		for (NodeAbstract n : node.getWithDescendants()) {
			if (n.getSubmitStatus().equals(NodeAbstract.SubmitStatus.SubmitRequested)) {
				for (String message : submitCheck(n)) { rejectMessages.add(message); } // only include nodes whose SubmitStatus is "SubmitRequested"
			}
		}
		return rejectMessages;
	}

	/**
	 * Checks one node and returns all problems found. These are file existence and access, pending
	 * status, unset mandatory metadata, and children that mix undefined and defined levels.
	 */
	private List<String> submitCheck(NodeAbstract node) {
		
	    List<String> rejectMessages = new Vector<>();
		String pathString = node.getPathString();
		
		Logger.info("Performing submit-check for node: '" + pathString + "' (" + node.getAdmId() + ")");

		if (! node.fileExists()) rejectMessages.add("MessageSubmitNodeFileDoesNotExist" + " '" + pathString + "'");
		if (! node.canRead()) rejectMessages.add("MessageSubmitNodeFileIsNotReadable" + " '" + pathString + "'");
		if (! node.canWrite()) rejectMessages.add("MessageSubmitNodeFileIsNotWritable" + " '" + pathString + "'");
		
		NodeAbstract.SubmitStatus submitStatus = node.getSubmitStatus();
		if (submitStatus == NodeAbstract.SubmitStatus.SubmitRequestPending) rejectMessages.add("MessageSubmitNodeIsAlreadySubmitPending" + " '" + pathString + "'");
		if (node.hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet()) rejectMessages.add("MessageSubmitNodeMandatoryMetadataNotSet" + " '" + pathString + "'");

		// A three-state flag: null before the first child, then the first child's "level
		// undefined" value. For example, children [defined, undefined] set false, then meet true
		// and add the message once before breaking. A node without children adds nothing.
		Boolean allChildrenLevelsAreUndef = null;
		for(int i=0; i<node.getChildCount(); i++) {
			boolean childLevelIsUndef = ((NodeAbstract)node.getChildAt(i)).getLevel().isUndefined();
			if (allChildrenLevelsAreUndef == null) {
				allChildrenLevelsAreUndef = childLevelIsUndef;
			}
			else if (allChildrenLevelsAreUndef != childLevelIsUndef) {
				rejectMessages.add("MessageSubmitNodeHasHeterogenousChildren" + " '" + pathString + "'");
				break;
			}
		}
		
		if (rejectMessages.isEmpty()) {
			Logger.info("Node is OK");
		}
		else {
			Logger.info("Can't submit node because: " + rejectMessages);
		}

		return rejectMessages;
	}

	/**
	 * IE nodes are generated as a whole, with their subtree inside the IE. Collection nodes write
	 * their own file, then recurse into every child, even when the collection itself is skipped as
	 * not pending. None nodes skip their whole subtree.
	 */
	private List<String> generateAIP(NodeAbstract node, String workspace, String sipName, String submitTimestamp) throws SQLException {

		List<String> errorMessages = new Vector<>();
		
		switch (getAIPType(node)) {
		case IE:
			errorMessages = generateIE(node, workspace, sipName, submitTimestamp);
			break;
		case Collection:
			errorMessages = generateCollection((NodeFolder)node, workspace, sipName, submitTimestamp);
			for(int i=0; i<node.getChildCount(); i++) {
				errorMessages.addAll(generateAIP((NodeAbstract)node.getChildAt(i), workspace, sipName, submitTimestamp));
			}
			break;
		case None:
			Logger.info("Skipping in '" + sipName + "' node: '" + node.getPathString() + "': Neither IE nor Collection");
			break;
		default:
			Logger.error("This should't ever happen!");
			break;
		}

		return errorMessages;
	}

	/**
	 * Classification rules: a file with a defined level is an IE; a file with an undefined level
	 * is None; a folder without children is None. A folder with an undefined level is a
	 * Collection, as is one with any child of defined level. A folder with a defined level whose
	 * children all have undefined levels is an IE.
	 */
	private AIPType getAIPType(NodeAbstract node) {
		if (node.isFile()) return (node.getLevel().isUndefined() ? AIPType.None : AIPType.IE);
		if (node.getChildCount() == 0) return AIPType.None;
		if (node.getLevel().isUndefined()) return AIPType.Collection;
		for(int i=0; i<node.getChildCount(); i++) {
			if (!((NodeAbstract)node.getChildAt(i)).getLevel().isUndefined()) return AIPType.Collection;
		}
		return AIPType.IE;
	}

	// If current node is a Collection:
	//	    create a <label><admId>.xml file in the AIP folder, in UTF-8 encoding
	private List<String> generateCollection(NodeFolder node, String workspace, String sipName, String submitTimestamp) throws SQLException {
		// Writes one Collection XML file for a pending folder node, bracketed by start and end
		// tracking entries. A write failure is returned as a message, and it sets FEEDER_ERROR
		// instead of aborting the run.
		List<String> errorMessages = new Vector<>();
		
		if (node.getSubmitStatus() != NodeAbstract.SubmitStatus.SubmitRequestPending) {
			Logger.info("Skipping in '" + sipName + "' node: '" + node.getPathString() + "': Submit status is not '" + NodeAbstract.SubmitStatus.SubmitRequestPending + "'");
			return errorMessages;
		}

		String aipPath = aipFolderPath + File.separator + workspace + File.separator + sipName;
		// The file name is the label made file-safe, followed by the admId, so two nodes with the
		// same label still get separate files.
		String aipFilePath = aipPath + "/" + FileUtil.asSafeFileName(node.getLabel()) + node.getAdmId() + ".xml";
		
		Logger.info("Creating Collection in '" + aipPath + "' node: '" + node.getPathString() + "'");
		
		DB.logCollectionCreationStart(node, aipFilePath, workspace, sipName, submitTimestamp);
		
		try {
			org.dom4j.Document document = DocumentHelper.createDocument();
		    Element collectionElement = document.addElement("Collection");
		    collectionElement.addElement("url").addText(workspace + "/" + node.getPathString());
		    collectionElement.addElement("externalSystem").addText(workspace);
		    collectionElement.addElement("name").addText(node.getLabel());
		    // Only the first PID is written as externalId.
		    if (node.getPID() != null) collectionElement.addElement("externalId").addText(node.getPID().get(0));
		    // The title is cut to at most 127 characters. A 200-character title keeps its first
		    // 127, and shorter titles are unchanged.
		    addCollectionMetadataElementToCollectionElement(collectionElement, "dc:title", node.getUnitTitle().substring(0, Math.min(node.getUnitTitle().length(), 127)));
		    // The root points to the workspace itself, and any other node points to its parent's
		    // path under the workspace, for example "WS1/folderA".
		    if (node.isRoot()) {
			    addCollectionMetadataElementToCollectionElement(collectionElement, "dcterms:isPartOf", workspace);
		    }
		    else {
			    addCollectionMetadataElementToCollectionElement(collectionElement, "dcterms:isPartOf", workspace + "/" + ((NodeAbstract)node.getParent()).getPathString());
		    }
		    // Each mapped name with values adds one CollectionMetaData entry per value. Several
		    // names can add entries with the same key.
		    for(String key : MetadataNamesMapToDC.keySet()) {
		    	addDynamicMetadataValuesToCollectionElement(node, workspace, key, collectionElement, MetadataNamesMapToDC.get(key)); 
		    }	// TODO remove duplicates? 
		    // try-with-resources closes the stream even if the write fails. The OutputFormat
		    // arguments are a tab indent, no added newlines, and UTF-8 encoding.
		    try (Writer oswriter = new OutputStreamWriter(new FileOutputStream(aipFilePath), "UTF-8")) {
			    OutputFormat.createPrettyPrint();
			    OutputFormat outformat=new OutputFormat("\t",false,"UTF-8");
			    XMLWriter writer = new XMLWriter(oswriter, outformat); 
		        writer.write(document);
		        writer.close();
		    }
		}
	    catch (Exception ex) {
    		ex.printStackTrace();
    		errorMessages.add("MessageSubmitNodeExceptionCreatingCollection" + " '" + aipPath + "': " + ex.getMessage());
    	}
		
		// The end status follows the message list, so DB errors propagate as SQLException, but XML
		// and IO errors only turn into FEEDER_ERROR.
		DB.logCollectionCreationEnd(node, errorMessages.isEmpty() ? IngestStatus.FEEDER_FINISHED : IngestStatus.FEEDER_ERROR, workspace, sipName);
		
		return errorMessages;
	}

	/**
	 * Adds every non-empty value of one metadata name, each translated through the code table. Any
	 * exception, including a DB error or an undefined name, is swallowed, so values after the
	 * failing one are silently omitted.
	 */
	private void addDynamicMetadataValuesToCollectionElement(NodeAbstract node, String workspace, String mdName, Element collectionElement, String elementName) {
		
		Logger.debug("Mapping metadata: '" + mdName + "'");
		
		try {
			for(String s : node.getAllDynamicMetadataValuesForName(mdName)) {
				if (s != null && !s.isEmpty()) {
					// is there a translation into a rosetta code?
					String value = DB.getRosettaCodeIfExists(workspace, mdName, s);
					addCollectionMetadataElementToCollectionElement(collectionElement, elementName, value);
					Logger.debug("Mapping: '" + mdName + "' to: '" + elementName + "' value: '" + value + "'");
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Every metadata entry uses the same shape: a CollectionMetaData element holding a key element
	 * and a value element.
	 */
	private void addCollectionMetadataElementToCollectionElement(Element collectionElement, String key, String value) {
		Element collectionMetaDataElement = collectionElement.addElement("CollectionMetaData");
		collectionMetaDataElement.addElement("key").addText(key);
		collectionMetaDataElement.addElement("value").addText(value);
	}

	// If current node is a IE:
	//      create a folder <label><admId> in the AIP folder, containing
	//      content/dc.xml, content/ie.xml and the node's files in content/streams
	private List<String> generateIE(NodeAbstract node, String workspace, String sipName, String submitTimestamp) throws SQLException {
		// Creates the IE folder for a pending node, records the start and end in the tracking
		// table, and turns any exception while building into a message and FEEDER_ERROR. Files
		// already copied stay in place after such a failure.
		List<String> errorMessages = new Vector<>();
	
		if (node.getSubmitStatus() != NodeAbstract.SubmitStatus.SubmitRequestPending) {
			Logger.info("Skipping in '" + sipName + "' node: '" + node.getPathString() + "': Submit status is not 'SubmitStatusPending'");
			return errorMessages;
		}

		String aipPath = aipFolderPath + File.separator + workspace + File.separator + sipName;
		// All IE output lives under one folder named from the label and admId: content/dc.xml,
		// content/ie.xml and content/streams.
		String aipRootPath = aipPath + "/" + FileUtil.asSafeFileName(node.getLabel()) + node.getAdmId();
		String ieFilePath = aipRootPath + "/content/ie.xml";
		String dcFilePath = aipRootPath + "/content/dc.xml";
		String streamsFilePath = aipRootPath + "/content/streams";
		
		Logger.info("Creating DC in '" + aipPath + "' node: '" + node.getLabel() + "'");
		
		// Unlike Collections, an IE start always inserts a row. generateAIP has already rejected
		// IE nodes that have a row.
		DB.logIECreationStart(node, aipRootPath, workspace, sipName, submitTimestamp);
		
		try {
			// Create DC
			DublinCore dc = DublinCoreFactory.getInstance().createDocument();
			// This standalone dc.xml holds only the truncated title. The full metadata mapping
			// goes into the IE's own Dublin Core.
			dc.addElement("dc:title", node.getUnitTitle().substring(0, Math.min(node.getUnitTitle().length(), 127)));
			// Creates the content folder, which dc.save and the later copies into streams depend
			// on.
			new File(dcFilePath).getParentFile().mkdirs();
			dc.save(dcFilePath);
			
			Logger.info("Creating IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
			
			IEParser ie = IEParserFactory.create();
			
			// Add DC
			Logger.debug("Adding DC to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
			dc = ie.getDublinCoreParser();
			dc.addElement("dc:title", node.getUnitTitle().substring(0, Math.min(node.getUnitTitle().length(), 127)));
			// isPartOf uses the parent's path, so the IE is linked to its enclosing node under the
			// workspace.
			dc.addElement("dcterms:isPartOf", workspace + "/" + ((NodeAbstract)node.getParent()).getPathString());
		    for(String key : MetadataNamesMapToDC.keySet()) {
		    	addDynamicMetadataValuesToDCElement(node, workspace, key, dc, MetadataNamesMapToDC.get(key)); 
		    }
			ie.setIEDublinCore(dc);
	
			// Add DNX
			Logger.debug("Adding DNX to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
			// An empty DNX document is set first. This gives the AMD section the rights and tech
			// metadata wrappers that the following steps fill.
			ie.setIeDnx(new DnxDocumentHelper(DnxDocumentFactory.getInstance().createDnxDocument()).getDocument()); 

			// access rights policy, translated into a rosetta code if there is one
			try {
				// The retentionPolicy value, translated through the code table when a mapping
				// exists, becomes the policyId of an accessRightsPolicy section. An undefined or
				// disallowed metadata name just skips this step.
				String retentionPolicy = DB.getRosettaCodeIfExists(workspace, "retentionPolicy", node.getDynamicMetadataValueForName("retentionPolicy"));
				ie.getAmdSecArray()[0].getRightsMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse("<dnx xmlns='http://www.exlibrisgroup.com/dps/dnx'><section id='accessRightsPolicy'><record><key id='policyId'>" + escapeXmlText(retentionPolicy) + "</key></record></section></dnx>"));
				Logger.debug("Adding retentionPolicy value: '" + retentionPolicy + "'");
			} catch (MetadataElementIsNotDefinedException e) {
			} catch (MetadataElementIsNotAllowedException e) {
			}
			try {
				String accessRestrictionPeriod = DB.getRosettaCodeIfExists(workspace, "accessRestrictionPeriod", node.getDynamicMetadataValueForName("accessRestrictionPeriod"));
				if (accessRestrictionPeriod != null) {
					// Both policy values are written with set() into the same rights XmlData. When
					// accessRestrictionPeriod is present, its section is what remains.
					ie.getAmdSecArray()[0].getRightsMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse("<dnx xmlns='http://www.exlibrisgroup.com/dps/dnx'><section id='accessRightsPolicy'><record><key id='policyId'>" + escapeXmlText(accessRestrictionPeriod) + "</key></record></section></dnx>"));
					Logger.debug("Adding accessRestrictionPeriod value: '" + accessRestrictionPeriod + "'");
				}
			} catch (MetadataElementIsNotDefinedException e) {
			} catch (MetadataElementIsNotAllowedException e) {
			}

			// retention policy, translated into a rosetta code if there is one
			try {
				String retentionPeriod = DB.getRosettaCodeIfExists(workspace, "retentionPeriod", node.getDynamicMetadataValueForName("retentionPeriod"));
				// The retentionPeriod value becomes the policyId of a retentionPolicy section in
				// the first tech metadata wrapper.
				ie.getAmdSecArray()[0].getTechMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse("<dnx xmlns='http://www.exlibrisgroup.com/dps/dnx'><section id='retentionPolicy'><record><key id='policyId'>" + escapeXmlText(retentionPeriod) + "</key></record></section></dnx>"));
				Logger.debug("Adding retentionPeriod value: '" + retentionPeriod + "'");
			} catch (MetadataElementIsNotDefinedException e) {
			} catch (MetadataElementIsNotAllowedException e) {
			}

			try {
				String characteristics = node.getDynamicMetadataValueForName("characteristics");
				String characteristicsNote = node.getDynamicMetadataValueForName("characteristicsNote");
				// Both values must be non-empty. This set() targets the same tech XmlData as
				// retentionPeriod, so when it runs, that wrapper holds the characteristics and
				// webHarvesting sections.
				if (characteristics != null && !characteristics.isEmpty() && characteristicsNote != null && !characteristicsNote.isEmpty()) {
					Logger.debug("Adding characteristics value: '" + characteristics + "', characteristicsNote value: '" + characteristicsNote + "'");
					ie.getAmdSecArray()[0].getTechMDArray(0).getMdWrap().getXmlData().set(XmlObject.Factory.parse("<dnx xmlns='http://www.exlibrisgroup.com/dps/dnx'><section id='generalIECharacteristics'><record><key id='status'>ACTIVE</key><key id='IEEntityType'>" + escapeXmlText(characteristics) + "</key></record></section><section id='webHarvesting'><record><key id='primarySeedURL'>" + escapeXmlText(characteristicsNote) + "</key></record></section></dnx>"));
				}
			} catch (MetadataElementIsNotDefinedException e) {
			} catch (MetadataElementIsNotAllowedException e) {
			}
			
			// Add Source Md: EAD from root to node
			ie.setIeSourceMd(MDTYPE.EAD, XmlObject.Factory.parse(getEADElementPath(node).asXML()));
			
			// A file node is its own IE, with one preservation-master file group that holds the
			// single file copied into streams.
			if (node.isFile()) {
				
				Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
				FileGrp fGrp = ie.addNewFileGrp(UsageType.VIEW, PreservationType.PRESERVATION_MASTER);
				fGrp.setUSE(UsageType.VIEW.toString());
		
				// Add DNX
				Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
				DnxDocument fileGrpDnx = ie.getFileGrpDnx(fGrp.getID());
				fillFileGrpDnx(fileGrpDnx, node);
				ie.setFileDnx(fileGrpDnx, fGrp.getID());
		
				Logger.debug("Adding file to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
				FileType fileType = ie.addNewFile(fGrp, node.getMimeType(), node.getLabel(), null);
		
				// Add DNX
				Logger.debug("Adding DNX to file in '" + aipPath + "' node: '" + node.getLabel() + "'");
				DnxDocument fileDnx = ie.getFileDnx(fileType.getID());
				fillFileDnx(fileDnx, node, workspace);
				ie.setFileDnx(fileDnx, fileType.getID());
		
				FileUtil.copyToFolderOverwriting(node.getAbsolutePathString(), streamsFilePath);
			}

			// if folder consists of a source and a migration result, link both in separate file-groups, one for sources, one for migration results
			// files from sub-folders may not have unique names, so the path relative to the IE node is used as name
			
			// is this a folder containing migrated files? (i.e. consisting of exactly two children, first being the source, second being the migration result?)
			else if (isFolderContainingMigratedFiles(node)) {
				
				// A two-file folder that is a source and migration pair gets two groups. Child 0
				// is the preservation master, and child 1 is the MODIFIED_MASTER derived group.
				// Both files are copied into streams under their labels.
				Logger.debug("Is migrated IE, will create specific fileGrp for Representations");
				
				Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
				FileGrp fGrpMaster = ie.addNewFileGrp(UsageType.VIEW, PreservationType.PRESERVATION_MASTER);
				fGrpMaster.setUSE(UsageType.VIEW.toString());
		
				// Add DNX
				Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
				DnxDocument fileGrpMasterDnx = ie.getFileGrpDnx(fGrpMaster.getID());
				fillFileGrpDnx(fileGrpMasterDnx, (NodeFile)node.getChildAt(0));
				ie.setFileDnx(fileGrpMasterDnx, fGrpMaster.getID());
		
				Logger.debug("Adding file to IE in '" + aipPath + "' node: '" + ((NodeFile)node.getChildAt(0)).getLabel() + "'");
				FileType fileTypeMaster = ie.addNewFile(fGrpMaster, ((NodeFile)node.getChildAt(0)).getMimeType(), ((NodeFile)node.getChildAt(0)).getLabel(), null);
		
				// Add DNX
				Logger.debug("Adding DNX to file in '" + aipPath + "' node: '" + ((NodeFile)node.getChildAt(0)).getLabel() + "'");
				DnxDocument fileDnxMaster = ie.getFileDnx(fileTypeMaster.getID());
				fillFileDnx(fileDnxMaster, (NodeFile)node.getChildAt(0), workspace);
				ie.setFileDnx(fileDnxMaster, fileTypeMaster.getID());
		
				FileUtil.copyToFolderOverwriting(((NodeFile)node.getChildAt(0)).getAbsolutePathString(), streamsFilePath);

				Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
				FileGrp fGrpDerived = ie.addNewFileGrp(UsageType.VIEW, PreservationType.MODIFIED_MASTER);
				fGrpDerived.setUSE(UsageType.VIEW.toString());
		
				// Add DNX
				Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
				DnxDocument fileGrpDerivedDnx = ie.getFileGrpDnx(fGrpDerived.getID());
				fillFileGrpDnx(fileGrpDerivedDnx, (NodeAbstract)node.getChildAt(1));
				ie.setFileDnx(fileGrpDerivedDnx, fGrpDerived.getID());
		
				Logger.debug("Adding file to IE in '" + aipPath + "' node: '" + ((NodeFile)node.getChildAt(1)).getLabel() + "'");
				FileType fileTypeDerived = ie.addNewFile(fGrpDerived, ((NodeFile)node.getChildAt(1)).getMimeType(), ((NodeFile)node.getChildAt(1)).getLabel(), null);
		
				// Add DNX
				Logger.debug("Adding DNX to file in '" + aipPath + "' node: '" + ((NodeFile)node.getChildAt(1)).getLabel() + "'");
				DnxDocument fileDnxDerived = ie.getFileDnx(fileTypeDerived.getID());
				fillFileDnx(fileDnxDerived, (NodeFile)node.getChildAt(1), workspace);
				ie.setFileDnx(fileDnxDerived, fileTypeDerived.getID());
		
				FileUtil.copyToFolderOverwriting(((NodeFile)node.getChildAt(1)).getAbsolutePathString(), streamsFilePath);
			} else {
			
				// Any other IE folder: all descendant files, at any depth, go into one or two
				// groups.
				Logger.debug("Creating a complex IE");
				
				// Only direct children are tested for being a source and migration pair. The count
				// decides whether the two-group layout is used.
				int migrationCount = 0;
				for(MutableTreeTableNode child : ((NodeFolder)node).getChildren()) {
					if (isFolderContainingMigratedFiles((NodeAbstract)child)) migrationCount++;
				}
				
				if (migrationCount > 0) {

					Logger.debug("Is migrated IE, will create specific fileGrp for Representations");
					
					Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
					FileGrp fGrpMaster = ie.addNewFileGrp(UsageType.VIEW, PreservationType.PRESERVATION_MASTER);
					fGrpMaster.setUSE(UsageType.VIEW.toString());
			
					// Add DNX
					Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
					DnxDocument fileGrpMasterDnx = ie.getFileGrpDnx(fGrpMaster.getID());
					fillFileGrpDnx(fileGrpMasterDnx, node);
					ie.setFileDnx(fileGrpMasterDnx, fGrpMaster.getID());
			
					// Master group: descendant files that have a derived node, meaning they are
					// migration sources. Files without one are skipped here.
					for(NodeFile subNode : ((NodeFolder)node).getDescendantFiles()) {
						
						if (subNode.getMigrationDerivedNode() == null) continue;

						// The stream name is the path below the IE node joined with "_". For
						// example, IE "box" containing "sub/a.tif" builds "_sub_a.tif", and
						// substring(1) gives "sub_a.tif", so files from different subfolders with
						// the same label do not collide.
						StringBuilder filePathRelativeToIENodeStringBuilder = new StringBuilder(200);
						NodeAbstract parent = subNode; 
						do {
							filePathRelativeToIENodeStringBuilder.insert(0, "_" + parent.getLabel());
							parent = (NodeAbstract)parent.getParent(); 
						} while (parent != node);
						String filePathRelativeToIENode = filePathRelativeToIENodeStringBuilder.toString().substring(1);

						Logger.debug("Adding file to complex IE in '" + aipPath + "' node: '" + filePathRelativeToIENode + "'");
						FileType fileType = ie.addNewFile(fGrpMaster, subNode.getMimeType(), filePathRelativeToIENode, null);
				
						DnxDocument fileDnx = ie.getFileDnx(fileType.getID());
						fillFileDnx(fileDnx, subNode, workspace);
						ie.setFileDnx(fileDnx, fileType.getID());
				
						FileUtil.copyToOverwriting(subNode.getAbsolutePathString(), streamsFilePath + "/" + filePathRelativeToIENode);
					}
			
					Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
					FileGrp fGrpDerived = ie.addNewFileGrp(UsageType.VIEW, PreservationType.MODIFIED_MASTER);
					fGrpDerived.setUSE(UsageType.VIEW.toString());
			
					// Add DNX
					Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
					DnxDocument fileGrpDerivedDnx = ie.getFileGrpDnx(fGrpDerived.getID());
					fillFileGrpDnx(fileGrpDerivedDnx, node);
					ie.setFileDnx(fileGrpDerivedDnx, fGrpDerived.getID());

					// Derived group: descendant files that have a migration source. A file with
					// neither link appears in no group and is not copied in this branch.
					for(NodeFile subNode : ((NodeFolder)node).getDescendantFiles()) {
				
						if (subNode.getMigrationSourceNode() == null) continue;

						StringBuilder filePathRelativeToIENodeStringBuilder = new StringBuilder(200);
						NodeAbstract parent = subNode; 
						do {
							filePathRelativeToIENodeStringBuilder.insert(0, "_" + parent.getLabel());
							parent = (NodeAbstract)parent.getParent(); 
						} while (parent != node);
						String filePathRelativeToIENode = filePathRelativeToIENodeStringBuilder.toString().substring(1);

						Logger.debug("Adding file to complex IE in '" + aipPath + "' node: '" + filePathRelativeToIENode + "'");
						FileType fileType = ie.addNewFile(fGrpDerived, subNode.getMimeType(), filePathRelativeToIENode, null);
				
						DnxDocument fileDnx = ie.getFileDnx(fileType.getID());
						fillFileDnx(fileDnx, subNode, workspace);
						ie.setFileDnx(fileDnx, fileType.getID());
				
						FileUtil.copyToOverwriting(subNode.getAbsolutePathString(), streamsFilePath + "/" + filePathRelativeToIENode);
					}
					
				} else {

					// Without migrations every descendant file goes into one preservation-master
					// group, named by its path below the IE node.
					Logger.debug("Adding fileGrp to IE in '" + aipPath + "' node: '" + node.getLabel() + "'");
					FileGrp fGrp = ie.addNewFileGrp(UsageType.VIEW, PreservationType.PRESERVATION_MASTER);
					fGrp.setUSE(UsageType.VIEW.toString());
			
					// Add DNX
					Logger.debug("Adding DNX to fileGrp in '" + aipPath + "' node: '" + node.getLabel() + "'");
					DnxDocument fileGrpDnx = ie.getFileGrpDnx(fGrp.getID());
					fillFileGrpDnx(fileGrpDnx, node);
					ie.setFileDnx(fileGrpDnx, fGrp.getID());
			
					for(NodeFile subNode : ((NodeFolder)node).getDescendantFiles()) {
				
						StringBuilder filePathRelativeToIENodeStringBuilder = new StringBuilder(200);
						NodeAbstract parent = subNode; 
						do {
							filePathRelativeToIENodeStringBuilder.insert(0, "_" + parent.getLabel());
							parent = (NodeAbstract)parent.getParent(); 
						} while (parent != node);
						String filePathRelativeToIENode = filePathRelativeToIENodeStringBuilder.toString().substring(1);

						Logger.debug("Adding file to complex IE in '" + aipPath + "' node: '" + filePathRelativeToIENode + "'");
						FileType fileType = ie.addNewFile(fGrp, subNode.getMimeType(), filePathRelativeToIENode, null);
				
						DnxDocument fileDnx = ie.getFileDnx(fileType.getID());
						fillFileDnx(fileDnx, subNode, workspace);
						ie.setFileDnx(fileDnx, fileType.getID());
				
						FileUtil.copyToOverwriting(subNode.getAbsolutePathString(), streamsFilePath + "/" + filePathRelativeToIENode);
					}					
				}
			}
			
			Logger.debug("Generating structMap in '" + aipPath + "' node: '" + node.getLabel() + "'");
			// The structure map is generated after all groups and files are added, so it covers
			// all of them.
			ie.generateStructMap(null, null, "Table of Contents");
			
			Logger.debug("Saving '" + aipPath + "' node: '" + node.getLabel() + "'");
			// ie.xml is written last, so its presence marks a run that got through every earlier
			// step.
			com.exlibris.core.sdk.utils.FileUtil.writeFile(new File(ieFilePath), ie.toXML());
	
		} 
	    catch (Exception ex) {
    		errorMessages.add("MessageSubmitNodeExceptionCreatingIE" + " '" + aipPath + "': " + ex.getMessage());
    	}
		
		// The end status mirrors whether the build caught an exception. SQLExceptions from the DB
		// calls above are not caught and leave the row in FEEDER_STARTED.
		DB.logIECreationEnd(node, errorMessages.isEmpty() ? IngestStatus.FEEDER_FINISHED : IngestStatus.FEEDER_ERROR, workspace, sipName);
		
		return errorMessages;
	}

	// Escapes a value to be placed as text content into an XML string; null stays null
	private static String escapeXmlText(String value) {
		if (value == null) return null;
		// "&" is replaced first so the entities added afterwards are not escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c". Quotes stay as they are, because the values go
		// into element text, not attributes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

    private void addDynamicMetadataValuesToDCElement(NodeAbstract node, String workspace, String mdName, DublinCore dc, String elementName) {
    	
		Logger.debug("Mapping metadata: '" + mdName + "'");

    	try {
        	// Same behaviour as the Collection variant, but it adds the values to the IE's Dublin
        	// Core. Exceptions are swallowed, and empty or null values are skipped.
        	for(String s : node.getAllDynamicMetadataValuesForName(mdName)) {
        		if (s != null && !s.isEmpty()) {
        			// is there a translation into a rosetta code?
        			String value = DB.getRosettaCodeIfExists(workspace, mdName, s);
        			dc.addElement(elementName, value);
					Logger.debug("Mapping: '" + mdName + "' to: '" + elementName + "' value: '" + value + "'");
        		}
        	}
    	}
    	catch (Exception e) {
    	}
	}
    
	private void fillFileGrpDnx(DnxDocument dnx, NodeAbstract node) {
		DnxDocumentHelper fileGrpDocumentHelper = new DnxDocumentHelper(dnx);
		// TODO remove following?
		fileGrpDocumentHelper.getGeneralRepCharacteristics().setPreservationType(PreservationType.PRESERVATION_MASTER.toString());
		// The group's label is taken from the node passed in: the IE node, or in the migration
		// pair the source or derived child.
		fileGrpDocumentHelper.getGeneralRepCharacteristics().setUsageType(UsageType.VIEW.toString());
		fileGrpDocumentHelper.getGeneralRepCharacteristics().setLabel(node.getLabel());
	}

	private void fillFileDnx(DnxDocument dnx, NodeAbstract node, String workspace) {
		DnxDocumentHelper fileDocumentHelper = new DnxDocumentHelper(dnx);
		// TODO remove following?
		fileDocumentHelper.getGeneralFileCharacteristics().setLabel(node.getUnitTitle());
		// The original path is the workspace joined with the node path, for example
		// "WS1/box/a.tif". The original name is the node label.
		fileDocumentHelper.getGeneralFileCharacteristics().setFileOriginalPath(workspace + "/" + node.getPathString());
		fileDocumentHelper.getGeneralFileCharacteristics().setFileOriginalName(node.getLabel());
		// Records exactly one fixity entry, holding the node's checksum type and value.
		fileDocumentHelper.setFileFixitys(Arrays.asList(fileDocumentHelper.new FileFixity(null, null, node.getChecksumType(), node.getChecksum())));
	}

	// TODO eventuell in NodeAbstract.DMDSectionEAD schieben?	
    private Element getEADElementPath(NodeAbstract node) {
 		// Combines the EAD elements along the tree path from root to node into one EAD:
 		// a clone of the root's EAD element, into which the archdesc/dsc/c element
 		// of each following node on the path is nested below the previous one.
 		
 		TreePath treePath = node.getTreePath();
 		// The root EAD element is cloned, so nesting the path's c elements and rewriting statuses
 		// never changes the live document.
 		Element rootElement = (Element) ((NodeAbstract)(treePath.getPathComponent(0))).getMyDMDSectionWithEAD().getEADElement().clone();
 		Element lastCElement = (Element) rootElement.selectSingleNode("EAD:archdesc/EAD:dsc/EAD:c");
 		for(int i = 1; i<treePath.getPathCount(); i++) {
 			NodeAbstract child = (NodeAbstract)(treePath.getPathComponent(i));
 			// Each c element is cloned before it is nested, so it can be attached under the
 			// previous one without being detached from its own node's EAD.
 			Element childCElement = (Element) child.getMyDMDSectionWithEAD().getEADElement().selectSingleNode("EAD:archdesc/EAD:dsc/EAD:c").clone();
 			lastCElement.add(childCElement);
 			lastCElement = childCElement;
 		}
 		
 		// final step: any member of type submitStatus will be set to Submitted
 		for(Node submitStatusXMLNode : rootElement.selectNodes(".//EAD:name[@role='submitStatus']")) {
 			// The EAD embedded in the IE thus shows Submitted for every node on the path, whatever
 			// their current status in the SIP.
 			submitStatusXMLNode.setText(NodeAbstract.SubmitStatus.Submitted.toString());
 		}
 		
 		return rootElement;
	}

	private boolean isFolderContainingMigratedFiles(NodeAbstract node) {
		// A migration pair requires exactly two children, both files. The first file's last PREMIS
		// object must name the second's object id as related, with relationship types "source" and
		// "derivation" respectively.
		if (node.getChildCount() == 2 && ((NodeAbstract)node.getChildAt(0)).isFile() && ((NodeAbstract)node.getChildAt(1)).isFile()) {
			ch.bridalin.darc.premis.Object sourceObject = ((NodeAbstract)node.getChildAt(0)).getMyDigiprov().getLastObject();
			ch.bridalin.darc.premis.Object derivedObject = ((NodeAbstract)node.getChildAt(1)).getMyDigiprov().getLastObject();
			if (sourceObject.getRelatedObjectIdValue().equals(derivedObject.getId()) &&
				sourceObject.getRelationshipType().equals("source") &&
				derivedObject.getRelationshipType().equals("derivation")) return true;
		}
		return false;
	}

	/**
	 * The result of getAIPType: it decides whether a node becomes an IE folder, a Collection file,
	 * or is skipped together with its subtree.
	 */
	private enum AIPType {IE, Collection, None};
	
	/**
	 * Removes the AIP folder of a test run so the existence check in generateAIP passes again.
	 */
	private void _prepareTestRun(String submitPath) throws FileUtilExceptionListException {
		FileUtil.delete(submitPath);
	}
	
	/**
	 * Covers the states stored in the sip_status column. The FEEDER_ states are written by this
	 * class; the others come from the tracking table and are read back by confirmStorage.
	 */
	public enum IngestStatus {
		IN_PROGRESS, IN_HUMAN_STAGE, IN_TA, ACTIVE, DECLINED, REJECTED, FINISHED,
		FEEDER_STARTED, FEEDER_FINISHED, FEEDER_ERROR, FEEDER_SUBMITTED, 
		UNKNOWN;
		/**
		 * Maps a status string to a constant, and anything unknown to UNKNOWN. The match is
		 * case-sensitive: "FINISHED" maps to FINISHED, but "finished" and null map to UNKNOWN,
		 * because valueOf throws and the catch returns UNKNOWN.
		 */
		public static IngestStatus named(String status) {
			try {
				return IngestStatus.valueOf(status);
			}
			catch (Exception ex) {
				return IngestStatus.UNKNOWN;
			}
		}
	}
	
	static {
		// Later puts would overwrite an earlier key, but all keys here are distinct; only the
		// targets repeat, for example six names map to dc:description.
		MetadataNamesMapToDC.put("PID", "dc:identifier");
		MetadataNamesMapToDC.put("origination", "dc:creator");
		MetadataNamesMapToDC.put("author", "dc:creator");
		MetadataNamesMapToDC.put("creationPeriod", "dcterms:temporal");
		MetadataNamesMapToDC.put("creationPeriodNotes", "dc:description");
		MetadataNamesMapToDC.put("scopeContent", "dc:subject");
		MetadataNamesMapToDC.put("language", "dc:language");
		MetadataNamesMapToDC.put("languageNotes", "dc:description");
		MetadataNamesMapToDC.put("accessRestriction", "dc:rights");
		MetadataNamesMapToDC.put("accessRestrictionPeriodBaseYear", "dc:date");
		MetadataNamesMapToDC.put("accessRestrictionExplanation", "dc:description");
		MetadataNamesMapToDC.put("retentionPeriodBaseYear", "dc:available");
		MetadataNamesMapToDC.put("archivalHistory", "dc:description");
		MetadataNamesMapToDC.put("objectType", "dc:type");
		MetadataNamesMapToDC.put("extent", "dc:extent");
		MetadataNamesMapToDC.put("refCodeOld", "dc:identifier");
		MetadataNamesMapToDC.put("refCode", "dc:identifier");
		MetadataNamesMapToDC.put("reproductions", "dcterms:hasVersion");
		MetadataNamesMapToDC.put("comment", "dc:description");
		MetadataNamesMapToDC.put("institution", "dc:publisher");
		MetadataNamesMapToDC.put("arrangement", "dc:format");		
		MetadataNamesMapToDC.put("accessNr", "dc:source");		
		MetadataNamesMapToDC.put("appraisalAndDestruction", "dc:description");		
		MetadataNamesMapToDC.put("bibliography", "dcterms:isReferencedBy"); 
		MetadataNamesMapToDC.put("unitTitleAdditional", "dcterms:alternative"); 
		MetadataNamesMapToDC.put("material", "dc:medium"); 					// TODO check
		MetadataNamesMapToDC.put("conditionsOfReproductions", "dc:description"); 
		MetadataNamesMapToDC.put("relatedMaterial", "dcterms:references"); 
		MetadataNamesMapToDC.put("descriptionLevel", "dc:description");
		MetadataNamesMapToDC.put("descriptionLevelNotes", "dc:description");
		MetadataNamesMapToDC.put("descriptionRules", "dc:description");
		MetadataNamesMapToDC.put("revisions", "dcterms:hasVersion"); 		// TODO check
		MetadataNamesMapToDC.put("responsible", "dc:rightsHolder"); 
		MetadataNamesMapToDC.put("involved", "dc:contributor"); 
		MetadataNamesMapToDC.put("staff", "dc:contributor"); 
		MetadataNamesMapToDC.put("projectName", "dcterms:alternative"); 	// TODO check
		MetadataNamesMapToDC.put("projectTitle", "dcterms:alternative"); 	// TODO check
		MetadataNamesMapToDC.put("project", "dc:type"); 					// TODO check
		MetadataNamesMapToDC.put("projectAbbreviation", "dc:type"); 		// TODO check
		MetadataNamesMapToDC.put("location", "dcterms:spatial"); 			// TODO check: dc:coverage?
		MetadataNamesMapToDC.put("journal", "dcterms:bibliographicCitation");
		MetadataNamesMapToDC.put("university", "dc:contributor"); 
		MetadataNamesMapToDC.put("institute", "dc:contributor");
		MetadataNamesMapToDC.put("compartment", "dc:subject"); 
		MetadataNamesMapToDC.put("method", "dc:coverage"); 
		MetadataNamesMapToDC.put("keyword", "dc:subject"); 
		MetadataNamesMapToDC.put("fundingSource", "dcterms:mediator"); 		// TODO check
		MetadataNamesMapToDC.put("status", "dcterms:conformsTo"); 			// TODO check
		MetadataNamesMapToDC.put("publisher", "dc:publisher"); 				// TODO check
		MetadataNamesMapToDC.put("doiJournal", "dcterms:isReferencedBy"); 	// TODO check
		MetadataNamesMapToDC.put("usage", "dcterms:requires"); 				// TODO check: dc:rights
		MetadataNamesMapToDC.put("year", "dc:date"); 
		MetadataNamesMapToDC.put("abstract", "dcterms:abstract"); 			// TODO check: dcterms:abstract or dc:description?
	}

	/**
	 * Static helpers over one shared JDBC connection held in static fields. Each public caller
	 * brackets its use with initialize and close. Every method returns immediately, or passes its
	 * input through, when IsWithoutDB is set.
	 */
	private static abstract class DB {
		
		/**
		 * The trailing space separates the table name from the keyword that follows in the
		 * concatenated SQL. For example, "ARCH.INGEST_TRACKING_RECORD_FEEDER where ...".
		 */
		private final static String _TrackingTableName = ".INGEST_TRACKING_RECORD_FEEDER ";
		private final static String _CodeTableName = ".CODE_MAPPING ";
		
		private static String TrackingTableName;
		private static String CodeTableName;
		private static Connection Connection;
		private static String ExecutionId;
		
		/**
		 * The URL is just host:port/service, so the host property must carry whatever prefix the
		 * JDBC driver expects. It also sets the schema-qualified table names and the execution id
		 * stored in new rows.
		 */
		protected static void initialize(String host, String port, String serviceName, String dbName, String userName, String userPassword, String executionId) throws SQLException {
			if (IsWithoutDB) return;
			String connectionString = host + ":" + port + "/" + serviceName;
			Logger.debug("(" + executionId + ") DB Initialization: " + connectionString);
			TrackingTableName = dbName + _TrackingTableName;
			CodeTableName = dbName + _CodeTableName;
			Connection = DriverManager.getConnection(connectionString, userName, userPassword);
			ExecutionId = executionId;
		}
		
		/**
		 * Closes the current connection but keeps the reference. The next initialize replaces it.
		 */
		protected static void close() throws SQLException {
			if (IsWithoutDB) return;
			Logger.debug("(" + ExecutionId + ") DB Close");
			if (Connection != null) Connection.close();
		}

		/**
		 * Counts the tracking rows for one node of one SIP in one workspace. Any count above zero
		 * means the node was already ingested.
		 */
		protected static boolean wasAlreadyIngested(String workspace, String sipName, NodeAbstract node) throws SQLException {
			
			if (IsWithoutDB) return false;

			PreparedStatement pstmt = null;
			ResultSet resultSet = null;
			
			try {
				pstmt = Connection.prepareStatement(
						"select count(*) from " + DB.TrackingTableName + "where workspace_id = ?" + " " + 
														  "\tand sip_name = ?" + " " +
														  "\tand amd_id = ?");
	            pstmt.setString(1, workspace);		// workspace_id
	            pstmt.setString(2, sipName);			// sip_name
	            pstmt.setString(3, node.getAdmId());	// amd_id
	            resultSet = pstmt.executeQuery();
	            if (resultSet.next() && resultSet.getInt(1) != 0) {return true;}
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (pstmt != null) pstmt.close();
			}
			
			return false;
		}

		/**
		 * Inserts one IE row in FEEDER_STARTED. workspace_path and source_path both get
		 * workspace/sip/node-path, and sip_path gets the absolute IE folder. Timestamp.valueOf
		 * throws IllegalArgumentException when submitTimestamp is not in the "yyyy-mm-dd hh:mm:ss"
		 * form.
		 */
		protected static void logIECreationStart(NodeAbstract node, String submitRootPath, String workspace, String sipName, String submitTimestamp) throws SQLException {

			if (IsWithoutDB) return;

	    	String relativeSubmitRootPath = workspace + File.separator + sipName + File.separator + node.getPathString();
			String doi = null;
	    	if (node.getPID() != null) doi = node.getPID().get(0);
	    	
	    	PreparedStatement pstmt = null;

	    	try {
		    	// TODO handle IllegalArgumentException
				pstmt = Connection.prepareStatement("insert into " + DB.TrackingTableName + 
								"(amd_id, workflow_execution_id, workspace_id," +
								"workspace_path,submit_timestamp,source_path," +
								"create_dt,update_dt,sip_name," +
								"sip_path,sip_type,sip_status," +
								"doi) values " +
								"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	            pstmt.setString(1, node.getAdmId());						// amd_id
	            pstmt.setString(2, ExecutionId);							// workflow_execution_id
	            pstmt.setString(3, workspace);								// workspace_id
	            pstmt.setString(4, relativeSubmitRootPath);					// workspace_path
	            pstmt.setTimestamp(5, Timestamp.valueOf(submitTimestamp));	// submit_timestamp
	            pstmt.setString(6, relativeSubmitRootPath);					// source_path
	            pstmt.setTimestamp(7, new Timestamp(new Date().getTime()));	// create_dt
	            pstmt.setTimestamp(8, new Timestamp(new Date().getTime()));	// update_dt
	            pstmt.setString(9, sipName);								// sip_name
	            pstmt.setString(10, submitRootPath);						// sip_path
	            pstmt.setString(11, "IE");									// sip_type
	            pstmt.setString(12, IngestStatus.FEEDER_STARTED.toString()); // sip_status
	            pstmt.setString(13, doi);									// doi
	            Logger.debug("(" + ExecutionId + ") Generating IE:  '" + workspace + "/" + sipName + "/" 
	            		+ node.getAdmId() + "/" + node.getLabel() + "': Start");
	            pstmt.executeUpdate();
	    	}
	    	finally {
    			if (pstmt != null) pstmt.close();
	    	}
		}
		
		/**
		 * Sets the end status and update time of the single row of this node, matched by
		 * workspace, SIP and amd_id.
		 */
		protected static void logIECreationEnd(NodeAbstract node, IngestStatus status, String workspace, String sipName) throws SQLException {

			if (IsWithoutDB) return;

			PreparedStatement pstmt = null;
			
			try {
				pstmt = Connection.prepareStatement("update " + DB.TrackingTableName + "set " + 
														  "sip_status = ?," + " " +
														  "update_dt = ?" + " " +
														  "where workspace_id = ?" + " " +
														  "and sip_name = ?" + " " +
														  "and amd_id = ?");		// this ensures there is only an update for the node, not for the entire sip
	            pstmt.setString(1, status.toString());				// sip_status
	            pstmt.setTimestamp(2, new Timestamp(new Date().getTime()));		// update_dt
	            pstmt.setString(3, workspace);						// workspace_id
	            pstmt.setString(4, sipName);						// sip_name
	            pstmt.setString(5, node.getAdmId());				// amd_id
	            Logger.debug("(" + ExecutionId + ") Generating IE:  '" + workspace + "/" + sipName + "/" 
	            		+ node.getAdmId() + "/" + node.getLabel() + "': " + status);
	            pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) pstmt.close();
			}
		}

		protected static void logCollectionCreationStart(NodeAbstract node, String submitRootPath, String workspace, String sipName, String submitTimestamp) throws SQLException {

			if (IsWithoutDB) return;

	    	// An existing Collection row is reused unchanged. The matching end call still updates
	    	// its status afterwards.
	    	if (wasAlreadyIngested(workspace, sipName, node)) {
				Logger.debug("(" + ExecutionId + ") DB entry for :  '" + workspace + "/" + sipName + "/" 
						+ node.getAdmId() + "/" + node.getLabel() + "' already exists and will not be re-created");
	    	} else {

		    	PreparedStatement pstmt = null;

				String relativeSubmitRootPath = workspace + File.separator + sipName + File.separator + node.getPathString();
				String doi = null;
		    	if (node.getPID() != null) doi = node.getPID().get(0);
		    	
		    	try {
			    	// TODO handle IllegalArgumentException
					pstmt = Connection.prepareStatement("insert into " + DB.TrackingTableName + 
									"(amd_id, workflow_execution_id, workspace_id," +
									"workspace_path,submit_timestamp,source_path," +
									"create_dt,update_dt,sip_name," +
									"sip_path,sip_type,sip_status," +
									"doi) values " +
									"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		            pstmt.setString(1, node.getAdmId());						// amd_id
		            pstmt.setString(2, ExecutionId);							// workflow_execution_id
		            pstmt.setString(3, workspace);								// workspace_id
		            pstmt.setString(4, relativeSubmitRootPath);					// workspace_path
		            pstmt.setTimestamp(5, Timestamp.valueOf(submitTimestamp));	// submit_timestamp
		            pstmt.setString(6, relativeSubmitRootPath);					// source_path
		            pstmt.setTimestamp(7, new Timestamp(new Date().getTime()));	// create_dt
		            pstmt.setTimestamp(8, new Timestamp(new Date().getTime()));	// update_dt
		            pstmt.setString(9, sipName);								// sip_name
		            pstmt.setString(10, submitRootPath);						// sip_path
		            pstmt.setString(11, "Collection");									// sip_type
		            pstmt.setString(12, IngestStatus.FEEDER_STARTED.toString()); // sip_status
		            pstmt.setString(13, doi);									// doi
		            Logger.debug("(" + ExecutionId + ") Generating Call:  '" + workspace + "/" + sipName + "/" 
		            		+ node.getAdmId() + "/" + node.getLabel() + "': Start");
		            pstmt.executeUpdate();
		    	}
		    	finally {
	    			if (pstmt != null) pstmt.close();
		    	}
	    	}
		}
		
		/**
		 * Same update as logIECreationEnd, used for Collection rows.
		 */
		protected static void logCollectionCreationEnd(NodeAbstract node, IngestStatus status, String workspace, String sipName) throws SQLException {
			
			if (IsWithoutDB) return;

			PreparedStatement pstmt = null;

			try {
				pstmt = Connection.prepareStatement("update " + DB.TrackingTableName + "set " + 
														  "sip_status = ?," + " " +
														  "update_dt = ?" + " " +
														  "where workspace_id = ?" + " " +
														  "and sip_name = ?" + " " +
														  "and amd_id = ?");		// this ensures there is only an update for the node, not for the entire sip
	            pstmt.setString(1, status.toString());				// sip_status
	            pstmt.setTimestamp(2, new Timestamp(new Date().getTime()));		// update_dt
	            pstmt.setString(3, workspace);						// workspace_id
	            pstmt.setString(4, sipName);						// sip_name
	            pstmt.setString(5, node.getAdmId());				// amd_id
	            Logger.debug("(" + ExecutionId + ") Generating Call:  '" + workspace + "/" + sipName + "/" 
	            		+ node.getAdmId() + "/" + node.getLabel() + "': " + status);
	            pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) pstmt.close();
			}
		}
		
		/**
		 * Moves every row of this SIP that is in FEEDER_FINISHED or FEEDER_ERROR to
		 * FEEDER_SUBMITTED. Rows in any other state keep it.
		 */
		protected static void logAIPCreationFinalizeOK(String workspace, String sipName) throws SQLException {

			if (IsWithoutDB) return;

			PreparedStatement pstmt = null;

			try {
				pstmt = Connection.prepareStatement("update " + DB.TrackingTableName + "set " + 
														  "sip_status = ?," + " " +
														  "update_dt = ?" + " " +
														  "where workspace_id = ?" + " " +
														  "and sip_name = ?" + " " +
														  "and sip_status in (?, ?)");
	            pstmt.setString(1, IngestStatus.FEEDER_SUBMITTED.toString());	// sip_status
	            pstmt.setTimestamp(2, new Timestamp(new Date().getTime()));		// update_dt
	            pstmt.setString(3, workspace);									// workspace_id
	            pstmt.setString(4, sipName);									// sip_name
	            pstmt.setString(5, IngestStatus.FEEDER_FINISHED.toString());
	            pstmt.setString(6, IngestStatus.FEEDER_ERROR.toString());
	            Logger.debug("(" + ExecutionId + ") Finalizing SIP: '" + workspace + "/" + sipName + "'");
	            pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) pstmt.close();
			}
		}
		
		/**
		 * Builds amd_id to status for all rows of the SIP. Unknown strings become UNKNOWN, and if
		 * an amd_id appears twice, the last row read wins.
		 */
		protected static Map<String, IngestStatus> getAllStatus(String workspace, String sipName) throws SQLException {

			if (IsWithoutDB) return null;

			PreparedStatement pstmt = null;
			ResultSet resultSet = null;
			Map<String, IngestStatus> mapIngestStatus = new HashMap<String, IngestStatus>();

			try {
				pstmt = Connection.prepareStatement(
						"select amd_id, sip_status from " + DB.TrackingTableName + "where workspace_id = ?" + " " + 
														  "\tand sip_name = ?");
	            pstmt.setString(1, workspace);							// workspace_id
	            pstmt.setString(2, sipName);							// sip_name
	            resultSet = pstmt.executeQuery();
	         	while (resultSet.next()) {
	         		mapIngestStatus.put(resultSet.getString(1), IngestStatus.named(resultSet.getString(2)));	
	         	}
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (pstmt != null) pstmt.close();
			}
	         	
			return mapIngestStatus;
		}
		
		/**
		 * Builds amd_id to entity_id for all rows of the SIP. confirmStorage feeds these into the
		 * deeplink patterns.
		 */
		protected static Map<String, String> getAllEntityIDs(String workspace, String sipName) throws SQLException {

			if (IsWithoutDB) return null;

			PreparedStatement pstmt = null;
			ResultSet resultSet = null;
			Map<String, String> mapEntityIDs = new HashMap<String, String>();

			try {
				pstmt = Connection.prepareStatement(
						"select amd_id, entity_id from " + DB.TrackingTableName + "where workspace_id = ?" + " " + 
														  "\tand sip_name = ?");
	            pstmt.setString(1, workspace);							// workspace_id
	            pstmt.setString(2, sipName);							// sip_name
	            resultSet = pstmt.executeQuery();
	         	while (resultSet.next()) {
	         		mapEntityIDs.put(resultSet.getString(1), resultSet.getString(2));	
	         	}
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (pstmt != null) pstmt.close();
			}
	         	
			return mapEntityIDs;
		}
		
		/**
		 * Looks up a mapped code for one value of one metadata type in the workspace. The first
		 * matching row wins. Without a match the input value is returned unchanged; for example,
		 * "A" stays "A" unless a code_mapping row maps it.
		 */
		protected static String getRosettaCodeIfExists(String workspace, String codeType, String codeFeeder) throws SQLException {

			if (IsWithoutDB) return codeFeeder;

			PreparedStatement pstmt = null;
			ResultSet resultSet = null;
			String codeRosetta = null;

			try {
				pstmt = Connection.prepareStatement(
						"select code_rosetta from " + DB.CodeTableName + "where ws_refcodeadmin = ?" + " " + 
														  "\tand code_type = ?" + " " +
														  "\tand code_feeder = ?");
	            pstmt.setString(1, workspace);							// ws_refcodeadmin
	            pstmt.setString(2, codeType);							// code_type
	            pstmt.setString(3, codeFeeder);							// code_feeder
	            resultSet = pstmt.executeQuery();
	         	if (resultSet.next()) {
	         		codeRosetta = resultSet.getString(1);
	         		Logger.debug("Translating: '" + codeType + "' from: '" + codeFeeder + "' to: '" + codeRosetta + "'");
	         	}
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (pstmt != null) pstmt.close();
			}
	         	
			return codeRosetta != null ? codeRosetta : codeFeeder;
		}
		
		/**
		 * Deletes the rows of one node in a test run, matched by the workspace path built as
		 * workspace/sip/node-path with "/".
		 */
		private static void _prepareTestRun(String workspace, String workspacePath, String sipName) throws SQLException {

			if (IsWithoutDB) return;

			PreparedStatement pstmt = null;
			
			try {
				pstmt = Connection.prepareStatement("delete from " + DB.TrackingTableName + "where workspace_id = ?" + " " +
														  "\tand workspace_path = ?"+ " " +
														  "\tand sip_name = ?");
	            pstmt.setString(1, workspace);										// workspace_id
	            pstmt.setString(2, workspace + "/" + sipName + "/" + workspacePath);// workspace_path
	            pstmt.setString(3, sipName);										// sip_name
	            Logger.debug("(" + ExecutionId + ") Preparing for testrun AIP:  '" + workspace + "/" + sipName + "/" 
	            		+ workspacePath + "'");
	            pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) pstmt.close();
			}
		}
		
		/**
		 * Sets sip_status on all rows of the SIP at once. update_dt is left unchanged.
		 */
		private static void _setAllStatus(IngestStatus status, String workspace, String sipName) throws SQLException, IllegalArgumentException {

			if (IsWithoutDB) return;
			
			PreparedStatement pstmt = null;

			try {
				pstmt = Connection.prepareStatement("update " + DB.TrackingTableName + "set " + 
														  "sip_status = ?" + " " +
														  "where workspace_id = ?" + " " +
														  "\tand sip_name = ?");
	            pstmt.setString(1, status.toString());								// sip_status
	            pstmt.setString(2, workspace);										// workspace_id
	            pstmt.setString(3, sipName);										// sip_name
	            Logger.debug("(" + ExecutionId + ") Setting status AIP:  '" + workspace + "/" + sipName + "': Status: '" 
	            		+ status + "'");
	            pstmt.executeUpdate();
			}
			finally {
				if (pstmt != null) pstmt.close();
			}
		}
		
	}
}
