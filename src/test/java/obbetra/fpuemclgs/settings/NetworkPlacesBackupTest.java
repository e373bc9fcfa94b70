package obbetra.fpuemclgs.settings;

import static obbetra.fpuemclgs.dataprovider.network.PlacesUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvolio.tag.DAOTag;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.stub.backend.BackendServer;
import obbetra.fpuemclgs.util.SecurityUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * The settings backup (MyFeSetting) carries the saved servers to the backend and back; the
 * cloud-drive accounts stay on the device.
 */
@RunWith(FeTestRunner.class)
public class NetworkPlacesBackupTest {

	private final BackendServer mBackend = new BackendServer();

	@After
	public void stopBackend() {
		mBackend.stop();
	}

	/** Starts the backend and the app with "ann" signed in. */
	private FileLister signedIn() throws Exception {
		mBackend.start(0, new File(TestApp.storage(), "backend"));
		ServerAddress.setServerBase(mBackend.getBaseUrl());
		mBackend.addAccount("ann", "pw");
		FileExpertSettings settings = new FileExpertSettings(RuntimeEnvironment.getApplication());
		settings.setFeToken(mBackend.login("ann", "pw"));
		settings.setUsername("ann");
		return TestApp.start(null);
	}

	@Test
	public void networkPlacesGoIntoTheBackupAndComeBack() throws Exception {
		FileLister lister = signedIn();
		NetworkServerMgr mgr = NetworkServerMgr.getInstance(lister);
		NetworkServerMgr.networkServer ftp = new NetworkServerMgr.networkServer();
		ftp.mIp = "127.0.0.1";
		ftp.mPort = 2121;
		ftp.mUser = "joe";
		ftp.mPassword = "secret";
		ftp.alias = "home";
		mgr.add(ftp);
		mgr.update(CloudDataProvider.getAccountUuid("dropbox"), "ann");

		MyFeSetting screen = Robolectric.buildActivity(MyFeSetting.class).setup().get();
		SettingsUi.click(screen, "FeBackupSetting");
		final String key = "setting/" + SecurityUtil.md5String("ann");
		waitFor(() -> mBackend.getObjects().exists("gkcloud", key));
		String backup = new DataInputStream(new ByteArrayInputStream(mBackend.getObjects().get(
				"gkcloud", key))).readUTF();
		assertTrue(backup.contains("\"ServerAlias\":\"home\""));
		assertTrue(backup.contains("\"PASSWORD\":\"secret\""));
		assertFalse(backup.contains("dropbox"));

		mgr.remove(ftp);
		SettingsUi.click(screen, "FeRestoreSetting");
		waitFor(() -> screen.getString(R.string.restore_data_success).equals(
				ShadowToast.getTextOfLatestToast()));
		tool(lister, R.string.network_places);
		assertEquals(Arrays.asList(lister.getString(R.string.network_add_server), "home",
				lister.getString(R.string.cloud_dropbox)), TestApp.rows(lister));
		assertEquals("FTP  joe@127.0.0.1:2121", TestApp.text(TestApp.row(lister, 1), R.id.tv_file_info));
		assertEquals(ftp.uuid, NetworkServerMgr.getInstance(lister).getAllServers().get(0).uuid);
	}

	@Test
	public void aBackupTooLargeToWriteIsReportedAndNothingIsUploaded() throws Exception {
		FileLister lister = signedIn();
		DAOTag tags = new DAOTag(lister);
		for (int i = 0; i < 1000; i++)
			tags.addTagToDB("holiday photos " + i, 2);

		MyFeSetting screen = Robolectric.buildActivity(MyFeSetting.class).setup().get();
		SettingsUi.click(screen, "FeBackupSetting");
		SettingsUi.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.upload_set_datas_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(mBackend.getObjects().exists("gkcloud", "setting/" + SecurityUtil.md5String("ann")));
	}
}
