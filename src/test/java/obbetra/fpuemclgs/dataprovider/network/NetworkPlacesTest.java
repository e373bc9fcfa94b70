package obbetra.fpuemclgs.dataprovider.network;

import static obbetra.fpuemclgs.dataprovider.network.PlacesUi.*;
import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.ServerController;

/**
 * Network places on the app's own FTP share, an SFTP server and Samba (127.0.0.1): the jobs, and
 * the rules of the server records and of names on a server.
 */
@RunWith(FeTestRunner.class)
public class NetworkPlacesTest {

	private File mRoot;
	private File mLocal;
	private int mPort;

	@After
	public void stopShare() {
		ServerController.shutdownFtpServer(false);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** storage/ftproot for the server, storage/local a local folder, a free port. */
	private void folders() throws Exception {
		File storage = TestApp.storage();
		mRoot = new File(storage, "ftproot");
		mLocal = new File(storage, "local");
		mRoot.mkdirs();
		mLocal.mkdirs();
		mPort = freePort();
	}

	/** The app's own FTP share serving ftproot to user on 127.0.0.1. */
	private void ftpShare(String user, String password) {
		FileExpertSettings settings = FeApp.getSettings();
		settings.setFtpPort(mPort);
		settings.setFtpUserName(user);
		settings.setFtpPassword(password);
		assertTrue(ServerController.startFtpServer(RuntimeEnvironment.getApplication(), mRoot.getPath()));
		wifiOn();
	}

	/** Saves the FTP share as a place named by its host, as the add dialog would. */
	private void saveServer(String user, String password) {
		NetworkServerMgr.networkServer s = new NetworkServerMgr.networkServer();
		s.mIp = "127.0.0.1";
		s.mPort = mPort;
		s.mUser = user;
		s.mPassword = password;
		NetworkServerMgr.getInstance(RuntimeEnvironment.getApplication()).add(s);
	}

	/**
	 * Debian's smbd serving ftproot as "share" on the free port to this machine's user with
	 * password pw; its folder and smb.conf in a temp folder.
	 */
	private Process smbd() throws Exception {
		File dir = Files.createTempDirectory("smbd").toFile();
		File conf = TestApp.write(new File(dir, "smb.conf"), ("[global]\nserver min protocol = NT1\n"
				+ "ntlm auth = yes\ndisable netbios = yes\nload printers = no\nsmb ports = " + mPort
				+ "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nprivate dir = @\n"
				+ "lock directory = @\nstate directory = @\ncache directory = @\npid directory = @\n"
				+ "ncalrpc dir = @/rpc\nlog file = @/log\npassdb backend = tdbsam:@/passdb.tdb\n"
				+ "[share]\npath = " + mRoot + "\nread only = no\n").replace("@", dir.getPath()));
		Process pw = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf.getPath(), "-a", "-s",
				System.getProperty("user.name")).redirectErrorStream(true).start();
		pw.getOutputStream().write("pw\npw\n".getBytes());
		pw.getOutputStream().close();
		assertEquals(0, pw.waitFor());
		Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s",
				conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", mPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return smbd;
	}

	private static byte[] bytes(int seed) {
		byte[] b = new byte[100000];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** The network places page, its add dialog filled in and confirmed. */
	private static void addServer(FileLister lister, int type, int port, String user,
			String password, String alias) {
		tool(lister, R.string.network_places);
		TestApp.click(lister, lister.getString(R.string.network_add_server));
		AlertDialog d = dialog();
		d.findViewById(type).performClick();
		type(d, R.id.network_server_host, "127.0.0.1");
		type(d, R.id.network_server_port, String.valueOf(port));
		type(d, R.id.network_server_user, user);
		type(d, R.id.network_server_password, password);
		type(d, R.id.network_server_alias, alias);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static String info(FileLister lister, int pos) {
		return TestApp.text(TestApp.row(lister, pos), R.id.tv_file_info);
	}

	private static List<String> places(FileLister lister, String... names) {
		List<String> rows = new ArrayList<String>(Arrays.asList(names));
		rows.add(0, lister.getString(R.string.network_add_server));
		return rows;
	}

	@Test
	public void addsAnFtpServerOpensItAndCopiesBothWays() throws Exception {
		folders();
		TestApp.write(new File(mRoot, "remote.txt"), "remote");
		new File(mRoot, "sub").mkdirs();
		TestApp.write(new File(mLocal, "up.txt"), "upload me");
		FileLister lister = TestApp.start(mLocal.getPath());
		ftpShare("joe", "secret");

		addServer(lister, R.id.network_server_type_ftp, mPort, "joe", "secret", "home");
		assertEquals(places(lister, "home"), TestApp.rows(lister));
		assertEquals("FTP  joe@127.0.0.1:" + mPort, info(lister, 1));
		TestApp.click(lister, "home");
		assertEquals(Arrays.asList("sub", "remote.txt"), TestApp.rows(lister));
		assertEquals("ftp://joe:***@127.0.0.1:" + mPort + "/", TestApp.path(lister));

		paste(lister, "remote.txt", false, FOLDERS);
		assertEquals("remote", read(new File(mLocal, "remote.txt")));
		paste(lister, "up.txt", false, TOOLS);
		assertEquals("upload me", read(new File(mRoot, "up.txt")));
		assertEquals(Arrays.asList("sub", "remote.txt", "up.txt"), TestApp.rows(lister));
	}

	@Test
	public void renamesAndDeletesOnTheServerThenRemovesIt() throws Exception {
		folders();
		TestApp.write(new File(mRoot, "remote.txt"), "remote");
		TestApp.write(new File(mRoot, "sub/inner.txt"), "inner");
		saveServer("joe", "secret");
		final FileLister lister = TestApp.start(null);
		ftpShare("joe", "secret");
		tool(lister, R.string.network_places);
		TestApp.click(lister, "127.0.0.1");

		rename(lister, "remote.txt", "renamed.txt");
		assertEquals("remote", read(new File(mRoot, "renamed.txt")));
		assertFalse(new File(mRoot, "remote.txt").exists());

		select(lister, "sub");
		select(lister, "renamed.txt");
		toolbar(lister, R.id.toolbar_file_delete);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(lister).isEmpty());
		assertEquals(0, mRoot.list().length);

		lister.onBackPressed();
		longPress(lister, "127.0.0.1");
		choose(1);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(places(lister), TestApp.rows(lister));
		assertTrue(NetworkServerMgr.getInstance(lister).getAllServers().isEmpty());
	}

	@Test
	public void opensAnSftpServerAndCopiesToIt() throws Exception {
		folders();
		TestApp.write(new File(mRoot, "s.txt"), "s");
		TestApp.write(new File(mLocal, "up.txt"), "upload me");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> password.equals("pw"));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(mRoot.toPath()));
		sshd.start();
		try {
			FileLister lister = TestApp.start(mLocal.getPath());
			wifiOn();
			tool(lister, R.string.network_places);
			TestApp.click(lister, lister.getString(R.string.network_add_server));
			AlertDialog d = dialog();
			d.findViewById(R.id.network_server_type_sftp).performClick();
			type(d, R.id.network_server_host, "127.0.0.1");
			type(d, R.id.network_server_port, String.valueOf(sshd.getPort()));
			type(d, R.id.network_server_user, "joe");
			type(d, R.id.network_server_password, "pw");
			press(d, DialogInterface.BUTTON_POSITIVE);
			TestApp.click(lister, "127.0.0.1");
			assertEquals(Arrays.asList("s.txt"), TestApp.rows(lister));
			assertEquals("sftp://joe:***@127.0.0.1:" + sshd.getPort() + "/", TestApp.path(lister));
			tab(lister, FOLDERS);
			paste(lister, "up.txt", false, TOOLS);
			assertEquals("upload me", read(new File(mRoot, "up.txt")));
			assertEquals(Arrays.asList("s.txt", "up.txt"), TestApp.rows(lister));
		} finally {
			sshd.stop(true);
		}
	}

	@Test
	public void opensASambaShareCopiesBothWaysAndRefusesAWrongPassword() throws Exception {
		folders();
		Files.write(new File(mRoot, "remote.bin").toPath(), bytes(1));
		Files.write(new File(mLocal, "up.bin").toPath(), bytes(2));
		Process smbd = smbd();
		try {
			String user = System.getProperty("user.name");
			FileLister lister = TestApp.start(mLocal.getPath());
			FeApp.getSettings().setSmbStreamBufSize("4096");
			wifiOn();
			addServer(lister, R.id.network_server_type_smb, mPort, user, "wrong", "nas");
			assertEquals("SMB  " + user + "@127.0.0.1:" + mPort, info(lister, 1));
			TestApp.click(lister, "nas");
			assertEquals(lister.getString(R.string.network_open_failed),
					ShadowToast.getTextOfLatestToast());
			longPress(lister, "nas");
			choose(0);
			type(dialog(), R.id.network_server_password, "pw");
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			TestApp.click(lister, "nas");
			assertEquals(Arrays.asList("share"), TestApp.rows(lister));
			TestApp.click(lister, "share");
			assertEquals("smb://" + user + ":***@127.0.0.1:" + mPort + "/share", TestApp.path(lister));
			assertEquals(Arrays.asList("remote.bin"), TestApp.rows(lister));

			paste(lister, "remote.bin", false, FOLDERS);
			assertArrayEquals(bytes(1), Files.readAllBytes(new File(mLocal, "remote.bin").toPath()));
			paste(lister, "up.bin", false, TOOLS);
			assertArrayEquals(bytes(2), Files.readAllBytes(new File(mRoot, "up.bin").toPath()));

			Shadows.shadowOf(lister).clickMenuItem(R.id.menu_new_folder);
			type(dialog(), R.id.new_dir_et, "made");
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> shown(lister).contains("made"));
			assertTrue(new File(mRoot, "made").isDirectory());
			rename(lister, "made", "kept");
			assertTrue(new File(mRoot, "kept").isDirectory());
			rename(lister, "up.bin", "moved.bin");
			assertArrayEquals(bytes(2), Files.readAllBytes(new File(mRoot, "moved.bin").toPath()));

			select(lister, "kept");
			select(lister, "moved.bin");
			toolbar(lister, R.id.toolbar_file_delete);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> shown(lister).equals(Arrays.asList("remote.bin")));
			assertEquals(Arrays.asList("remote.bin"), Arrays.asList(mRoot.list()));
		} finally {
			smbd.destroy();
			smbd.waitFor();
		}
	}

	@Test
	public void savedPlacesSurviveARestart() throws Exception {
		ActivityController<FileLister> first = TestApp.controller(null);
		addServer(first.get(), R.id.network_server_type_ftp, 2121, "joe", "secret", "home");
		first.get().finish();
		first.pause().stop().destroy();

		FileLister lister = TestApp.start(null);
		tool(lister, R.string.network_places);
		assertEquals(places(lister, "home"), TestApp.rows(lister));
		assertEquals("FTP  joe@127.0.0.1:2121", info(lister, 1));
	}

	@Test
	public void serverRecordsKeepTheirTypePortAndPlace() throws Exception {
		FileLister lister = TestApp.start(null);
		tool(lister, R.string.network_places);

		// an SMB server with no port gets its type's port
		TestApp.click(lister, lister.getString(R.string.network_add_server));
		AlertDialog d = dialog();
		d.findViewById(R.id.network_server_type_smb).performClick();
		type(d, R.id.network_server_host, "127.0.0.1");
		type(d, R.id.network_server_alias, "nas");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("SMB  127.0.0.1:445", info(lister, 1));
		String uuid = NetworkServerMgr.getInstance(lister).getAllServers().get(0).uuid;
		// off Wi-Fi the app warns first; cancelled, the page stays
		TestApp.click(lister, "nas");
		assertTrue(texts().contains(lister.getString(R.string.wifi_disconnect)));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(places(lister, "nas"), TestApp.rows(lister));

		// edited in place into an anonymous FTP server on a port where nothing answers
		int closed = freePort();
		longPress(lister, "nas");
		choose(0);
		d = dialog();
		d.findViewById(R.id.network_server_type_ftp).performClick();
		d.findViewById(R.id.network_server_anonymous).performClick();
		type(d, R.id.network_server_port, String.valueOf(closed));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(places(lister, "nas"), TestApp.rows(lister));
		assertEquals("FTP  127.0.0.1:" + closed, info(lister, 1));
		assertEquals(uuid, NetworkServerMgr.getInstance(lister).getAllServers().get(0).uuid);
		wifiOn();
		TestApp.click(lister, "nas");
		assertEquals(lister.getString(R.string.network_open_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(places(lister, "nas"), TestApp.rows(lister));
	}

	@Test
	public void namesAndPasswordsWithUrlCharactersStayAsTyped() throws Exception {
		folders();
		TestApp.write(new File(mRoot, "a b/50% #1.txt"), "remote");
		TestApp.write(new File(mLocal, "x %2 #y.txt"), "local");
		saveServer("jo@e", "p@ss:w/rd% x");
		final FileLister lister = TestApp.start(mLocal.getPath());
		ftpShare("jo@e", "p@ss:w/rd% x");
		tool(lister, R.string.network_places);
		TestApp.click(lister, "127.0.0.1");
		TestApp.click(lister, "a b");
		assertEquals(Arrays.asList("50% #1.txt"), TestApp.rows(lister));

		tab(lister, FOLDERS);
		paste(lister, "x %2 #y.txt", false, TOOLS);
		assertEquals("local", read(new File(mRoot, "a b/x %2 #y.txt")));

		// moved off the server: back on its tab, the row is gone
		paste(lister, "50% #1.txt", true, FOLDERS);
		assertEquals("remote", read(new File(mLocal, "50% #1.txt")));
		assertFalse(new File(mRoot, "a b/50% #1.txt").exists());
		tab(lister, TOOLS);
		assertEquals(Arrays.asList("x %2 #y.txt"), TestApp.rows(lister));

		rename(lister, "x %2 #y.txt", "n %3.txt");
		assertEquals("local", read(new File(mRoot, "a b/n %3.txt")));
		assertEquals(1, new File(mRoot, "a b").list().length);

		lister.onBackPressed();
		assertEquals(Arrays.asList("a b"), TestApp.rows(lister));
	}
}
