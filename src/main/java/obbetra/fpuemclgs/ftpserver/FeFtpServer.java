package obbetra.fpuemclgs.ftpserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP share: an Apache FtpServer on one port whose single user has the share root as home
 * folder, with read and write rights. An empty user name shares the root anonymously (user
 * "anonymous", any password). Commands, replies and listings are always UTF-8: Apache FtpServer
 * fixes that charset in its listener's codec and its data connection, with no setting for it, so
 * the FTP encoding setting is not applied.
 */
public class FeFtpServer {

	private static final String LISTENER = "default";

	private final int mPort;
	private final File mRoot;
	private final String mUser;
	private final String mPassword;
	private FtpServer mServer;
	private Listener mListener;

	public FeFtpServer(int port, File root, String user, String password) {
		mPort = port;
		mRoot = root;
		mUser = user == null ? "" : user;
		mPassword = password == null ? "" : password;
	}

	/** Binds the port and starts serving; throws when the server cannot start. */
	public synchronized void start() throws FtpException {
		if (mServer != null) {
			return;
		}
		FtpServerFactory serverFactory = new FtpServerFactory();

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(mPort);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener(LISTENER, listener);

		boolean anonymous = mUser.length() == 0;
		ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
		connectionConfig.setAnonymousLoginEnabled(anonymous);
		serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

		BaseUser user = new BaseUser();
		user.setName(anonymous ? "anonymous" : mUser);
		user.setPassword(anonymous ? null : mPassword);
		user.setHomeDirectory(mRoot.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);

		FtpServer server = serverFactory.createServer();
		server.start();
		mServer = server;
		mListener = listener;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop();
			mServer = null;
			mListener = null;
		}
	}

	public synchronized boolean isRunning() {
		return mServer != null;
	}

	/** The port listened on (the bound one when started with 0), or -1 when stopped. */
	public synchronized int getPort() {
		return mListener == null ? -1 : mListener.getPort();
	}

	public File getRoot() {
		return mRoot;
	}
}
