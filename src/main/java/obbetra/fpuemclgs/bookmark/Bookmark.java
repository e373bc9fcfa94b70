package obbetra.fpuemclgs.bookmark;

/**
 * One favourite: a row of the bookmark table. type is 1 for a folder and 0 for a file.
 */
public class Bookmark {
	private int id;
	private String tag;
	private int type;
	private String name;
	private String path;

	public Bookmark(int id, String tag, int type, String name, String path) {
		this.id = id;
		this.tag = tag;
		this.type = type;
		this.name = name;
		this.path = path;
	}

	public int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
