package com.valvolio.tag;

import java.util.Date;

/**
 * One row of the tag table: a named tag with its colour (an index into the TagColorManager
 * palette).
 */
public class VOTag {
	private int id;
	private String name;
	private Date creteTime;
	private int colorId;

	public VOTag(int id, String name, Date creteTime, int colorId) {
		this.id = id;
		this.name = name;
		this.creteTime = creteTime;
		this.colorId = colorId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getCreteTime() {
		return creteTime;
	}

	public int getColorId() {
		return colorId;
	}
}
