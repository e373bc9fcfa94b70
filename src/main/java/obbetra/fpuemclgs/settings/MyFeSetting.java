/*
 * Backs up and restores user data through a cloud store: tags, non-cloud network servers and the
 * safebox password. A backup builds one JSON object, writes it with writeUTF into a temporary file
 * and uploads that file in a BackgroudTask under the MD5 of the user name. A restore downloads the
 * same path, reads it with readUTF and rewrites the local tags, saved servers and password. Both
 * actions first require a network connection and then a signed-in user, and report the outcome by
 * toast and task text. The static FileExpertSettings created in onCreate is shared by both paths.
 */
package obbetra.fpuemclgs.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;
import com.valvolio.tag.DAOTag;
import com.valvolio.tag.DAOTagFiles;
import com.valvolio.tag.TagManager;
import com.valvolio.tag.VOTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.util.CloudUploadFile;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.SecurityUtil;

public class MyFeSetting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * Recreated in each onCreate, and read by the background callbacks for the user name and the
	 * safebox password.
	 */
	public static FileExpertSettings feSetting = null;

	private ActionBar mActionBar;

	private Preference feBackup;
	private Preference feRestore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.my_fe_setting);
		feSetting = new FileExpertSettings(this);

		// initView must come before initViewData, which registers this activity as the click
		// listener on the two preferences that initView finds.
		initView();
		initViewData();

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.my_fe_setting);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initView() {
		feBackup = findPreference("FeBackupSetting");
		feRestore = findPreference("FeRestoreSetting");
	}

	private void initViewData() {
		feBackup.setOnPreferenceClickListener(this);
		feRestore.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("FeBackupSetting")) {
			fe_backup_setting_key();
		} else if (key.equals("FeRestoreSetting")) {
			fe_restore_setting_key();
		}
		return true;
	}

	private void fe_backup_setting_key() {
		// The connection is checked first, so an offline user sees the network warning even when
		// not signed in.
		if (!NetworkUtil.isConnectedToNetwork(this)) {

			NetworkUtil.showNetworkWarningIfPossibile(this,
					getString(R.string.network_no_connection), null, null);
		} else {
			if (!FeLoginProcess.isUserSignIn(this)) {
				FeDialog.showLoginDialog(this, getString(R.string.tip),
						getString(R.string.need_login), null);
			} else {
				String tempPath = "";
				JSONObject jsonObj = new JSONObject();

				try {
					JSONArray tagJsonArray = new JSONArray();
					// Each tag becomes an object holding its name, its create_time in
					// milliseconds, its color_id and its id.
					ArrayList<VOTag> al_tag = TagManager.getAllTags();
					for (VOTag voTag : al_tag) {
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("name", voTag.getName());
						jsonobj.put("create_time", voTag.getCreteTime()
								.getTime());
						jsonobj.put("color_id", voTag.getColorId());
						jsonobj.put("id", voTag.getId());

						tagJsonArray.put(jsonobj);
					}
					if (tagJsonArray != null) {
						jsonObj.put("TAG", tagJsonArray);
					}

					JSONArray networkArray = new JSONArray();

					NetworkServerMgr networkServerMgr = NetworkServerMgr
							.getInstance(FileLister.getInstance());
					List<NetworkServerMgr.networkServer> server_list = networkServerMgr
							.getAllServers();

					for (NetworkServerMgr.networkServer networkServer : server_list) {
						JSONObject smbJsonLog = new JSONObject();
						// cloud servers are not backed up
						if (networkServer.mType == NetworkServerMgr.TYPE_CLOUD) {
                            continue;
						}

						// Every field of a non-cloud server is copied, including its password and
						// type, under the key names that restore reads back.
						smbJsonLog.put("IP", networkServer.mIp);
						smbJsonLog.put("USER", networkServer.mUser);
						smbJsonLog.put("PASSWORD", networkServer.mPassword);
						smbJsonLog.put("mAny", networkServer.mAny);
						smbJsonLog.put("DOMAIN", networkServer.mDomain);
						smbJsonLog.put("TYPE", networkServer.mType);
						smbJsonLog.put("PORT", networkServer.mPort);
						smbJsonLog.put("ENCODE", networkServer.encode);
						smbJsonLog.put("ServerAlias", networkServer.alias);
						smbJsonLog.put("CLOUD_CLASS_NAME",
								networkServer.mCloudClassName);
						smbJsonLog.put("SERVER_UUID", networkServer.uuid);
						smbJsonLog.put("CLOUD_TAG_NAME",
								networkServer.mCloudTagName);

						networkArray.put(smbJsonLog);
					}
					if (networkArray != null) {
						jsonObj.put("NETWORK", networkArray);
					}

					// The password key is written only when a password is stored; restore treats a
					// missing key as "keep the local value".
					String dataStr = feSetting.getSafeBoxPassword();
					if (dataStr != null) {
						jsonObj.put("safebox_Password", dataStr);
					}

				} catch (Exception e) {
					// A JSON error stops collection at the point where it happened, and whatever
					// was already put into jsonObj is still written below.
					e.printStackTrace();
				}

				if (jsonObj != null) {
					// The temp file name is fixed, so a leftover bf.txt from an earlier run is
					// deleted first and then recreated.
					tempPath = FeUtil.getTempDirName() + File.separator
							+ "bf.txt";
					File tagFile = new File(tempPath);

					if (tagFile.exists()) {
						tagFile.delete();
					}

					FileOutputStream fileOutputStream = null;
					DataOutputStream dOutputStream = null;
					try {
						tagFile.createNewFile();
						fileOutputStream = new FileOutputStream(tagFile);
						dOutputStream = new DataOutputStream(fileOutputStream);

						// writeUTF writes a two-byte length followed by modified UTF-8.
						// fe_restore_setting_key reads the data back with readUTF, so these two
						// calls must stay paired.
						dOutputStream.writeUTF(jsonObj.toString());
					} catch (IOException e1) {
						e1.printStackTrace();
						// writeUTF takes at most 64 KB: nothing is uploaded when the data is larger
						tagFile.delete();
						FeUtil.showToastSafeWay(R.string.upload_set_datas_fail);
					} finally {
						try {
							if (dOutputStream != null) {
								dOutputStream.close();
							}

							if (fileOutputStream != null) {
								fileOutputStream.close();
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The write catch above deletes the file on failure, so the upload runs only
					// when writing succeeded.
					if (tagFile.exists()) {
						FeLogicFile logicFile = null;
						try {
							logicFile = FeLogicFileFactory
									.getFeLogicFile(tempPath);
							upLoadSettingFile(logicFile);
						} catch (Exception e2) {
							e2.printStackTrace();
							FeUtil.showToastSafeWay(R.string.upload_set_datas_fail);
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads the prepared file in a BackgroudTask. doWork performs the upload and records a
	 * success or failure message. onEnd shows that message and deletes the temporary file unless
	 * the user cancelled, and onCancel deletes the file as well.
	 */
	private void upLoadSettingFile(final FeLogicFile file) {
		BackgroudTask backgroudTask = new BackgroudTask(
				new BackgroudCallbacks() {
					String msg = "";
					boolean hasShowCancel = false;

					@Override
					public void onStart(BackgroudTask task) {
					}

					@Override
					public void doWork(BackgroudTask task) {
						try {
							// Passes the "gkcloud" store, the "setting" folder and the MD5 of the
							// user name; restore joins that same folder and MD5 into its download
							// path.
							CloudUploadFile.uploadFileToS3(
									file,
									task,
									getString(R.string.uploading_data),
									null,
									SecurityUtil
											.md5String(feSetting.getUsername()),
									"gkcloud", "setting", -1);

							msg = getString(R.string.upload_set_datas_success);
						} catch (Exception e) {
							// Any exception from the upload produces the failure message, which
							// onEnd shows later.
							msg = getString(R.string.upload_set_datas_fail);
						}
					}

					@Override
					public void onEnd(BackgroudTask task) {
						// A cancelled task shows no message; its file is removed by onCancel
						// instead.
						if (!task.isCancelByUser() && !hasShowCancel) {
							task.setProgressUpToMax(MyFeSetting.this);
							task.setText(msg, MyFeSetting.this);
							FeUtil.showToastSafeWay(msg);
							if (file.exists()) {
								file.delete();
							}
						}
					}

					@Override
					public void onCancel(BackgroudTask task) {
						if (file.exists()) {
							file.delete();
						}
					}
				}, true, true);
		backgroudTask.start(MyFeSetting.this);
	}

	private void fe_restore_setting_key() {
		if (!NetworkUtil.isConnectedToNetwork(this)) {
			
			NetworkUtil.showNetworkWarningIfPossibile(this,
					getString(R.string.network_no_connection), null, null);
		} else {
			if (!FeLoginProcess.isUserSignIn(this)) {
				FeDialog.showLoginDialog(this, getString(R.string.tip),
						getString(R.string.need_login), null);
			} else {
				BackgroudTask backgroudTask = new BackgroudTask(
						new BackgroudCallbacks() {
							String result = "";

							@Override
							public void onStart(BackgroudTask task) {

							}

							@Override
							public void doWork(BackgroudTask task) {
								// result stays empty when the download or read fails, and onEnd
								// reports that as a failed restore.
								task.setText(
										getString(R.string.downloading_datas),
										MyFeSetting.this);
								InputStream is = null;
								DataInputStream dInputStream = null;
								try {
									is = CloudUploadFile
											.GetInputSreamFromS3(
													"gkcloud",
													"setting"
															+ File.separator
															+ SecurityUtil
																	.md5String(feSetting
																			.getUsername()));

									dInputStream = new DataInputStream(is);
									// readUTF expects the two-byte length that writeUTF wrote
									// during backup. Data in any other format throws and leaves
									// result empty.
									result = dInputStream.readUTF();

								} catch (Exception e2) {
									e2.printStackTrace();
								} finally {
									try {
										if (dInputStream != null) {
											dInputStream.close();
										}

										if (is != null) {
											is.close();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onEnd(BackgroudTask task) {
								// Nothing is shown or changed after a user cancel, even if the
								// download finished.
								if (!task.isCancelByUser()) {
									if (!result.equals("")) {
										try {
											JSONObject jsonObject = new JSONObject(
													result);

											if (jsonObject != null) {
												// optString returns an empty string when the key is
												// absent, which is why the has check below decides
												// whether the password is set.
												String dataStr = jsonObject
														.optString("safebox_Password");
												// a backup made without a safebox password keeps the local one
												if (jsonObject.has("safebox_Password"))
												feSetting
														.setSafeBoxPassword(dataStr);
												
												JSONArray tagJsonArray = jsonObject
														.optJSONArray("TAG");
												// Tags are replaced only when the backup has a TAG
												// array. All tags and all tag-to-file links are
												// deleted first, so every file loses its tags. Each
												// tag is then added again from its name, color_id
												// and create_time; the stored id is not read.
												if (tagJsonArray != null) {
													DAOTag daoTag = new DAOTag(
															MyFeSetting.this);
													daoTag.deleteAll();

													DAOTagFiles daoTagFiles = new DAOTagFiles(
															MyFeSetting.this);
													daoTagFiles.deleteAll();

													for (int i = 0; i < tagJsonArray
															.length(); i++) {
														JSONObject profileJson = tagJsonArray
																.getJSONObject(i);

														daoTag.addOldTagToDB(profileJson
																.optString("name"),
																profileJson
																		.optInt("color_id"),
																profileJson
																		.optLong("create_time"));
													}
												}

												JSONArray networkArray = jsonObject
														.optJSONArray("NETWORK");
												// Servers rebuilt from the backup go to
												// NetworkServerMgr.commitSmbServers with an editor
												// on the FE_SMB_SERVER preferences only when at
												// least one exists. A missing or empty NETWORK array
												// leaves the saved servers untouched.
												if (networkArray != null) {
													ArrayList<NetworkServerMgr.networkServer> serverList_OutSize = new ArrayList<NetworkServerMgr.networkServer>();

													for (int i = 0; i < networkArray
															.length(); i++) {
														JSONObject smbJsonObject = networkArray
																.getJSONObject(i);

														NetworkServerMgr.networkServer server = new NetworkServerMgr.networkServer();
														server.mIp = smbJsonObject
																.optString("IP");
														server.mUser = smbJsonObject
																.optString("USER");
														server.mPassword = smbJsonObject
																.optString("PASSWORD");
														// A missing key becomes optString's empty string,
														// optInt's 0 or optBoolean's false.
														server.mAny = smbJsonObject
																.optBoolean("mAny");
														server.mDomain = smbJsonObject
																.optString("DOMAIN");
														server.mType = smbJsonObject
																.optInt("TYPE");
														server.mPort = smbJsonObject
																.optInt("PORT");
														server.encode = smbJsonObject
																.optString("ENCODE");
														server.alias = smbJsonObject
																.optString("ServerAlias");
														server.mCloudClassName = smbJsonObject
																.optString("CLOUD_CLASS_NAME");
														server.uuid = smbJsonObject
																.optString("SERVER_UUID");
														server.mCloudTagName = smbJsonObject
																.optString("CLOUD_TAG_NAME");

														serverList_OutSize
																.add(server);
													}
													if (serverList_OutSize != null
															&& serverList_OutSize
																	.size() > 0) {
														SharedPreferences sharedPreferences = MyFeSetting.this
																.getSharedPreferences(
																		"FE_SMB_SERVER",
																		Context.MODE_PRIVATE);
														SharedPreferences.Editor mEditor = sharedPreferences
																.edit();

														NetworkServerMgr
																.commitSmbServers(
																		serverList_OutSize,
																		mEditor);
													}
												}

												// Success is reported after every part has been
												// applied. An exception in any part, such as an
												// array entry that is not an object, jumps to the
												// failure message, while the parts applied before it
												// remain changed.
												task.setText(
														getString(R.string.restore_data_success),
														MyFeSetting.this);
												FeUtil.showToastSafeWay(R.string.restore_data_success);
											} else {
												task.setText(
														getString(R.string.restore_data_fail),
														MyFeSetting.this);
												FeUtil.showToastSafeWay(R.string.restore_data_fail);
											}
										} catch (Exception e) {
											e.printStackTrace();
											task.setText(
													getString(R.string.restore_data_fail),
													MyFeSetting.this);
											FeUtil.showToastSafeWay(R.string.restore_data_fail);
										}
									} else {
										// An empty result, whether from a failed download or from
										// empty stored text, is reported as a failure.
										task.setText(
												getString(R.string.restore_data_fail),
												MyFeSetting.this);
										FeUtil.showToastSafeWay(R.string.restore_data_fail);
									}
								}
							}

							@Override
							public void onCancel(BackgroudTask task) {

							}
						}, true, true);
				backgroudTask.start(MyFeSetting.this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result without an Intent is ignored, even when it is RESULT_OK.
		if (data == null) {
			return;
		}

		if (requestCode == 321 && resultCode == RESULT_OK) {
			// Sets the general settings screen's label to the signed-in text followed by the user
			// name in parentheses, giving something like "...( name )".
			FileGeneralSetting.getInstance().setUsersLogout(
					new StringBuilder().append(
							getString(R.string.fe_set_already_login))
							.append("( ").append(FeApp.getSettings().getUsername())
							.append(" )").toString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes this screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
