package com.bravotra.sdk.analytics;

/**
 * One analytics session as AnalyticsManager builds it and ReportStore keeps it in a row.
 */
public class ReportSession {
    public long id;
    public String guid;
    public String startTime;
    public long utc;
    public String appId;
    public String appName;
    public String appVer;
    public String sdkVer;
    public String ua;
    public String platform;
    public String logs;
    public String crashes;

    /**
     * Fills the columns that may not be null: missing logs and crashes become empty JSON arrays,
     * other missing texts become "".
     */
    public void prepare() {
        if (logs == null) logs = "[]";
        if (crashes == null) crashes = "[]";
        if (guid == null) guid = "";
        if (startTime == null) startTime = "";
        if (appId == null) appId = "";
        if (appName == null) appName = "";
        if (appVer == null) appVer = "";
        if (sdkVer == null) sdkVer = "";
        if (ua == null) ua = "";
        if (platform == null) platform = "";
    }
}
