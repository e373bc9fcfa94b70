package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valvolio.iShareSDK.iShareUtil;
import com.valvolio.tag.DAOTag;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.settings.MyFeSetting;
import obbetra.fpuemclgs.stub.backend.FileShareService;

public class ServicesTest extends BackendCase {

	@Test
	public void atStartPostsStatisticsAndOffersTheNewerVersion() throws Exception {
		server.getClient().setNewerVersion(99999, "9.9", "Faster lists", "new apk".getBytes("UTF-8"));
		FileLister lister = TestApp.start(null);

		Dialog offer = waitForDialog(null);
		List<JsonObject> posts = server.getClient().getStatistics();
		assertEquals("statistics", posts.get(0).get("Type").getAsString());
		assertTrue(posts.get(0).getAsJsonObject("Data").has("Info"));
		click(offer, POSITIVE);
		waitFor(() -> shadowOf(lister).peekNextStartedActivity() != null);
		Intent install = shadowOf(lister).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void sharesAFileShowingItsShareCodeAndRenewsAForgottenToken() throws Exception {
		File dir = new File(TestApp.storage(), "share");
		TestApp.write(new File(dir, "s.txt"), "shared text");
		FileLister lister = TestApp.start(dir.getPath());
		iShareUtil.logged = true; // with a token of an earlier session, which the server forgot
		select(lister, "s.txt");
		toolbar(lister, R.id.toolbar_file_send);
		org.holoeverywhere.app.AlertDialog chooser = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		int last = chooser.getListView().getCount() - 1;
		assertEquals("File share", chooser.getListView().getAdapter().getItem(last).toString());
		chooser.getListView().performItemClick(null, last, last);
		click(waitForDialog(chooser), POSITIVE);

		Dialog shown = waitForDialog(null);
		FileShareService.Upload upload = server.getFileShare().getUploads().get(0);
		assertEquals("shared text", new String(server.getFileShare().getFile(upload.fileId), "UTF-8"));
		assertTrue(text(shown).contains("Share code: " + upload.fileId));
	}

	@Test
	public void backsUpUserDataAndRestoresIt() throws Exception {
		FileLister lister = TestApp.start(null);
		signIn();
		new DAOTag(lister).addTagToDB("work", 2);
		NetworkServerMgr.networkServer place = new NetworkServerMgr.networkServer();
		place.mIp = "10.0.0.5";
		place.mType = NetworkServerMgr.TYPE_SMB;
		NetworkServerMgr.getInstance(lister).add(place);
		FeApp.getSettings().setSafeBoxPassword("secret");

		MyFeSetting settings = Robolectric.buildActivity(MyFeSetting.class).setup().get();
		settings.onPreferenceClick(settings.findPreference("FeBackupSetting"));
		waitFor(() -> "Your data was backed up.".equals(ShadowToast.getTextOfLatestToast()));

		new DAOTag(lister).deleteAll();
		NetworkServerMgr.getInstance(lister).remove(place);
		FeApp.getSettings().setSafeBoxPassword(null);
		settings.onPreferenceClick(settings.findPreference("FeRestoreSetting"));
		waitFor(() -> "Your data was restored.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("work", new DAOTag(lister).getAllTags().get(0).getName());
		assertEquals("secret", FeApp.getSettings().getSafeBoxPassword());
		openTool(lister, "Network places");
		assertTrue(TestApp.rows(lister).contains("10.0.0.5"));
	}
}
