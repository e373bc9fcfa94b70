package com.valvolio.quicksend;

import android.content.Context;

import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.CloudUploadFile;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * Client of the quick-send server: sends files to e-mail addresses or phone numbers (the files
 * are registered, uploaded to the cloud storage, then marked sent), lists the sent and the
 * received box, deletes from them and reads the space used. Each request carries the account's
 * token in the "Token" header; the server answers Status 200, 403 (sign in again), 400 (no
 * space) or 404. The space used and allowed that a reply reports is kept in the settings.
 */
public class QuickSend {

	public static final String BOX_SENT = "sent";
	public static final String BOX_RECEIVED = "received";

	public static final int STATUS_OK = 200;
	public static final int STATUS_NO_SPACE = 400;
	public static final int STATUS_TOKEN = 403;
	/** No answer from the server, or an upload failed. */
	public static final int STATUS_FAILED = -1;

	private static final String BUCKET = "gkcloud";
	private static final String FOLDER = "quicksend";

	private static long sTotalSize = -1;
	private static long sMaxSize = -1;

	/**
	 * {"Token": the account's token}; empty when no user is signed in.
	 */
	public static Map<String, String> getTokenHeader(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		String token = getSettings(context).getFeToken();
		if (token != null)
			headers.put("Token", token);
		return headers;
	}

	private static FileExpertSettings getSettings(Context context) {
		FileExpertSettings settings = FeApp.getSettings();
		return settings != null ? settings : new FileExpertSettings(context);
	}

	/**
	 * Posts body to the action; the reply, or null when the server can't be reached.
	 */
	private static JSONObject post(Context context, String action, JSONObject body) {
		JSONObject reply = NetworkUtil.postJsonThenGetResultJson(
				ServerAddress.getQkServerBaseAddress() + "/" + action, getTokenHeader(context),
				body, true);
		if (reply != null && reply.has("MaxSize")) {
			sTotalSize = reply.optLong("TotalSize");
			sMaxSize = reply.optLong("MaxSize");
			FileExpertSettings settings = getSettings(context);
			settings.setQkTotalSize(sTotalSize);
			settings.setQkMaxSize(sMaxSize);
		}
		return reply;
	}

	/**
	 * The bytes the account's sent files take, as last reported; -1 when not known yet.
	 */
	public static long getTotalSize() {
		return sTotalSize;
	}

	/**
	 * The bytes the account may send, as last reported; -1 when not known yet.
	 */
	public static long getMaxSize() {
		return sMaxSize;
	}

	/**
	 * Asks the server for the space used and allowed; the reply, or null.
	 */
	public static JSONObject getStorage(Context context) {
		return post(context, "storage", new JSONObject());
	}

	/**
	 * The reply listing a box (BOX_SENT or BOX_RECEIVED): Status and, on 200, Files; null when
	 * the server can't be reached.
	 */
	public static JSONObject getBox(Context context, String box) {
		return post(context, box, new JSONObject());
	}

	/**
	 * Withdraws sent files (QkRemoteFile items): the recipients no longer see them.
	 */
	public static boolean deleteSentFiles(Set<?> items, FileLister lister) {
		return delete(lister, BOX_SENT, items);
	}

	/**
	 * Removes received files (QkRemoteFile items) from the user's received box.
	 */
	public static boolean deleteReceiveMessage(Set<?> items, FileLister lister) {
		return delete(lister, BOX_RECEIVED, items);
	}

	private static boolean delete(Context context, String box, Set<?> items) {
		JSONArray fids = new JSONArray();
		for (Object item : items) {
			if (item instanceof QkRemoteFile)
				fids.put(((QkRemoteFile) item).getFid());
		}
		return delete(context, box, fids);
	}

	private static boolean delete(Context context, String box, JSONArray fids) {
		JSONObject body = new JSONObject();
		try {
			body.put("Box", box);
			body.put("Fids", fids);
		} catch (JSONException e) {
			return false;
		}
		JSONObject reply = post(context, "delete", body);
		return reply != null && reply.optInt("Status") == STATUS_OK;
	}

	/**
	 * Sends files to dest (addresses or phone numbers separated by ";"): registers them, uploads
	 * each to the cloud storage with its progress in task's dialog, then marks them sent. Runs on
	 * a worker thread. Returns STATUS_OK, STATUS_TOKEN, STATUS_NO_SPACE, another status of the
	 * server, or STATUS_FAILED; files registered but not sent are withdrawn again.
	 */
	public static int sendFiles(Context context, List<FeLogicFile> files, String dest,
			BackgroudTask task) {
		List<FileInfo> infos = new ArrayList<FileInfo>();
		JSONObject body = new JSONObject();
		try {
			JSONArray list = new JSONArray();
			for (FeLogicFile file : files) {
				FileInfo info = new FileInfo();
				info.file = file;
				info.name = file.getName();
				info.size = file.length();
				info.mime = FileOperator.getContentType(FileOperator.getExtendFileName(file));
				infos.add(info);
				JSONObject f = new JSONObject();
				f.put("Name", info.name);
				f.put("Size", info.size);
				f.put("Mime", info.mime);
				list.put(f);
			}
			body.put("Dest", dest);
			body.put("Files", list);
		} catch (JSONException e) {
			return STATUS_FAILED;
		}
		JSONObject reply = post(context, "create", body);
		if (reply == null)
			return STATUS_FAILED;
		int status = reply.optInt("Status");
		if (status != STATUS_OK)
			return status;

		JSONArray registered = reply.optJSONArray("Files");
		JSONArray fids = new JSONArray();
		for (int i = 0; registered != null && i < registered.length(); i++) {
			JSONObject f = registered.optJSONObject(i);
			FileInfo info = infos.get(f.optInt("Index"));
			info.fid = f.optString("Fid");
			info.objectName = f.optString("ObjectName");
			info.dest = f.optInt("Storage");
			info.index = f.optInt("Index");
			fids.put(info.fid);
		}
		try {
			for (FileInfo info : infos) {
				if (task != null && task.isCancelByUser())
					throw new InterruptedException();
				String msg = context.getString(R.string.quick_send_uploading) + " " + info.name;
				if (info.dest == 3)
					CloudUploadFile.uploadFileToSNDA(info.file, task, null, info.objectName,
							BUCKET, FOLDER, -1);
				else
					CloudUploadFile.uploadFileToS3(info.file, task, msg, null, info.objectName,
							BUCKET, FOLDER, -1);
				info.status = STATUS_OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
			delete(context, BOX_SENT, fids);
			return STATUS_FAILED;
		}
		JSONObject update = new JSONObject();
		try {
			update.put("Fids", fids);
		} catch (JSONException e) {
			return STATUS_FAILED;
		}
		reply = post(context, "update", update);
		return reply == null ? STATUS_FAILED : reply.optInt("Status");
	}
}
