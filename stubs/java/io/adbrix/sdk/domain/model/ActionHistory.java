// Stand-in for the Adbrix analytics SDK's model io.adbrix.sdk.domain.model.ActionHistory (SDK not served
// by a registry): one stored action history row.
package io.adbrix.sdk.domain.model;

public class ActionHistory {
    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timeStamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timeStamp,
                         String groupCode, boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timeStamp = timeStamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }
}
