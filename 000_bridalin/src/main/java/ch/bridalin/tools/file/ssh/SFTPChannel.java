package ch.bridalin.tools.file.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

/**
 * An SFTP connection, opened on first use: login with a private key, the host key checked against a
 * known_hosts file.
 */
public class SFTPChannel {

    private final String user;
    private final String host;
    private final int port;
    private final String pathToPK;
    private final String pathToKnownHosts;
    private Session session;
    private ChannelSftp channel;

    public SFTPChannel(String user, String host, int port, String pathToPK, String pathToKnownHosts) {
        this.user = user;
        this.host = host;
        this.port = port;
        this.pathToPK = pathToPK;
        this.pathToKnownHosts = pathToKnownHosts;
    }

    public ChannelSftp getChannelSftp() throws FileNotFoundException, SftpException, JSchException {
        if (channel == null) {
            if (!new File(pathToPK).isFile()) throw new FileNotFoundException("Private key not found: '" + pathToPK + "'");
            if (!new File(pathToKnownHosts).isFile()) throw new FileNotFoundException("Known hosts not found: '" + pathToKnownHosts + "'");
            JSch jsch = new JSch();
            jsch.addIdentity(pathToPK);
            jsch.setKnownHosts(pathToKnownHosts);
            session = jsch.getSession(user, host, port);
            session.setDaemonThread(true);
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        }
        return channel;
    }

    /**
     * The content of the remote file name in folder.
     */
    public String readFile(String name, String folder) throws FileNotFoundException, SftpException, JSchException {
        ChannelSftp sftp = getChannelSftp();
        sftp.cd(folder);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        sftp.get(name, content);
        return content.toString(StandardCharsets.UTF_8);
    }

    /**
     * Changes into remoteFolder, relative to the folder the last transfer left off in, and puts the local file
     * there as remoteName. The connection stays open for the next transfer.
     */
    public void transferFileLeaveSessionOpen(String localPath, String remoteName, String remoteFolder) throws FileNotFoundException, SftpException, JSchException {
        ChannelSftp sftp = getChannelSftp();
        sftp.cd(remoteFolder);
        sftp.put(localPath, remoteName);
    }

    public void closeConnection() {
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        channel = null;
        session = null;
    }
}
