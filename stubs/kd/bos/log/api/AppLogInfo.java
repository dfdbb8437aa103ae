package kd.bos.log.api;

import java.util.Date;

/** Stand-in of the host platform's operation log line. */
public class AppLogInfo {
    private String bizObjID;
    private String bizAppID;
    private Long userID;
    private Date opTime;
    private String opName;
    private String opDescription;

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getOpDescription() {
        return opDescription;
    }

    @Override
    public String toString() {
        return opTime + " " + bizObjID + " user " + userID + " " + opName + ": " + opDescription;
    }
}
