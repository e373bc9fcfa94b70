package obbetra.fpuemclgs.dataprovider.GCloud.vo;

import org.json.JSONObject;

/**
 * One backup of the GCloud list of a folder ({Id, Name, Size, Time, State, Url, ...}), or one
 * offline download. Url is where its content is read from.
 */
public class VOCloudBackUpType {

	private final String id;
	private final String name;
	private final long size;
	private final long time;
	private final String url;
	private final String state;

	public VOCloudBackUpType(JSONObject json) {
		id = json.optString("Id");
		name = json.optString("Name");
		size = json.optLong("Size");
		time = json.optLong("Time");
		url = json.optString("Url");
		state = json.optString("State", "done");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public long getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * "done", or for an offline download still fetched by the server "downloading", or "failed".
	 */
	public String getState() {
		return state;
	}
}
