package obbetra.fpuemclgs.ftpserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.command.impl.listing.DirectoryLister;
import org.apache.ftpserver.command.impl.listing.LISTFileFormater;
import org.apache.ftpserver.command.impl.listing.ListArgumentParser;
import org.apache.ftpserver.command.impl.listing.NLSTFileFormater;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.listener.nio.NioListener;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.textline.TextLineDecoder;
import org.apache.mina.transport.socket.SocketAcceptor;

/**
 * The FTP share: an Apache FtpServer on one port whose single user has the share root as home
 * folder, with read and write rights. An empty user name shares the root anonymously (user
 * "anonymous", any password). Commands, replies and listings are in the FTP encoding setting:
 * Apache FtpServer fixes UTF-8 in its listener's codec and its data connection, so for another
 * charset the codec is replaced once the listener runs, and LIST and NLST are answered here.
 */
public class FeFtpServer {

	private static final String LISTENER = "default";

	private final int mPort;
	private final File mRoot;
	private final String mUser;
	private final String mPassword;
	private final Charset mCharset;
	private FtpServer mServer;
	private Listener mListener;

	public FeFtpServer(int port, File root, String user, String password, String encoding) {
		mPort = port;
		mRoot = root;
		mUser = user == null ? "" : user;
		mPassword = password == null ? "" : password;
		mCharset = encoding == null || encoding.length() == 0 ? StandardCharsets.UTF_8 : Charset
				.forName(encoding);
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

		boolean utf8 = StandardCharsets.UTF_8.equals(mCharset);
		if (!utf8) {
			Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
			ftplets.put("listing", new ListingFtplet());
			serverFactory.setFtplets(ftplets);
		}

		FtpServer server = serverFactory.createServer();
		server.start();
		mServer = server;
		mListener = listener;
		if (!utf8)
			useCharsetForCommands(listener);
	}

	/**
	 * Commands are read and replies written in the setting's charset instead of the codec's UTF-8.
	 */
	private void useCharsetForCommands(Listener listener) throws FtpException {
		try {
			Field field = NioListener.class.getDeclaredField("acceptor");
			field.setAccessible(true);
			SocketAcceptor acceptor = (SocketAcceptor) field.get(listener);
			acceptor.getFilterChain().replace("codec", new ProtocolCodecFilter(
					new ProtocolEncoderAdapter() {
						@Override
						public void encode(IoSession session, Object message,
								ProtocolEncoderOutput out) {
							out.write(IoBuffer.wrap(message.toString().getBytes(mCharset)));
						}
					}, new TextLineDecoder(mCharset)));
		} catch (Exception e) {
			throw new FtpException("FTP encoding " + mCharset + " can't be set", e);
		}
	}

	/**
	 * Sends the LIST and NLST listings in the setting's charset (the data connection writes UTF-8).
	 */
	private class ListingFtplet extends DefaultFtplet {
		@Override
		public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
				throws FtpException, IOException {
			String command = request.getCommand();
			if (!"LIST".equals(command) && !"NLST".equals(command))
				return FtpletResult.DEFAULT;
			String listing = new DirectoryLister().listFiles(ListArgumentParser.parse(request
					.getArgument()), session.getFileSystemView(), "LIST".equals(command)
					? new LISTFileFormater() : new NLSTFileFormater());
			session.write(new DefaultFtpReply(FtpReply.REPLY_150_FILE_STATUS_OKAY, "Opening data connection for file list."));
			try {
				session.getDataConnection().openConnection().transferToClient(session,
						new ByteArrayInputStream(listing.getBytes(mCharset)));
				session.write(new DefaultFtpReply(FtpReply.REPLY_226_CLOSING_DATA_CONNECTION, "Closing data connection."));
			} catch (Exception e) {
				session.write(new DefaultFtpReply(FtpReply.REPLY_425_CANT_OPEN_DATA_CONNECTION, "Can't open data connection."));
			} finally {
				session.getDataConnection().closeDataConnection();
			}
			return FtpletResult.SKIP;
		}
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
