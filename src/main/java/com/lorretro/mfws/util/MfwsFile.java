package com.lorretro.mfws.util;

/**
 * 上传的文件：路径、所属记录id、上传人、类型（"0"图片，"1"录音，"2"考勤照片），录音的大小和时长
 */
public class MfwsFile {

	private String id;
	private String path;
	private String type;
	private String userId;
	private String size;
	private String audioTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	public String getAudioTime() { return audioTime; }
	public void setAudioTime(String audioTime) { this.audioTime = audioTime; }
}
