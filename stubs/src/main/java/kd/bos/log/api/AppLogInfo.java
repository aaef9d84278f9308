// Stand-in for the platform's operation log entry (kd.bos.log.api.AppLogInfo).
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

	private Long userID;
	private String opName;
	private String opDescription;
	private String bizObjID;
	private String bizAppID;
	private Date opTime;

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}
}
