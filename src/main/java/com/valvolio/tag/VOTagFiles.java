package com.valvolio.tag;

import java.util.Date;

/**
 * One row of the tag_file table: a file path put under one tag. fileType is
 * DAOTagFiles.INTERNAL_FILE or DAOTagFiles.VFS_FILE.
 */
public class VOTagFiles {
	private int id;
	private String name;
	private String path;
	private Date addTime;
	private int fileType;
	private int tagId;

	public VOTagFiles(int id, String name, String path, Date addTime, int fileType, int tagId) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.addTime = addTime;
		this.fileType = fileType;
		this.tagId = tagId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Date getAddTime() {
		return addTime;
	}

	public int getFileType() {
		return fileType;
	}

	public int getTagId() {
		return tagId;
	}
}
