/*
 * Read-only holder of a file's id, path and type, exposed only through getters.
 */
package com.lorretro.mfws.work.request;

/**
 * 考勤上传的文件：路径、所属记录id、类型
 */
public class MfwsFileWork {

	private String id;
	private String path;
	private String type;

	public String getId() { return id; }
	public String getPath() { return path; }
	public String getType() { return type; }
}
