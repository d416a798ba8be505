/*
 * Keeps a local SQLite record of actions in a single ActionHistory table, managed through
 * Android's SQLiteOpenHelper lifecycle. Callers insert rows keyed by HistoryId, read them back as
 * ActionHistory objects filtered by a list of action types (all at once or one page at a time),
 * delete rows once they are marked as synced with the server, and ask for the newest synced
 * timestamp. Each method opens its own readable or writable database handle, and each read closes
 * its cursor before returning.
 */
package io.adbrix.sdk.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.adbrix.sdk.component.AbxLog;
import io.adbrix.sdk.domain.model.ActionHistory;
import io.adbrix.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class ActionHistoryDatabase extends SQLiteOpenHelper {

    public final Marker marker;

    public ActionHistoryDatabase(@Nullable Context context) {
        // The version number passed here is what the helper compares against the stored version to
        // decide whether onUpgrade or onDowngrade runs.
        super(context, "ActionHistory.db", null, 1);
        this.marker = new Marker();
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // HistoryId is UNIQUE, which is what lets insertActionHistory replace an existing row with
        // the same id; IsServerSynced and IsRead are 0/1 integers that default to 0.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
        AbxLog.d("ActionHistory Database onCreate", true);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade drops the table and every stored row before recreating it, so no history
        // survives a version change.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
        onCreate(sqLiteDatabase);
        AbxLog.d("ActionHistory Database onUpgrade", true);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
            // The version is forced back to 1, and any failure during the rebuild is only logged,
            // so the downgrade itself never throws.
            sqLiteDatabase.setVersion(1);
        }
        catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public final ArrayList<ActionHistory> queryActionHistory(List<String> actionTypes) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        StringBuilder strActionType = new StringBuilder();
        // Each type becomes an escaped SQL literal; for example ["open", "click"] produces 'open',
        // 'click'. Because String.valueOf turns a null entry into "null", a null type matches rows
        // whose ActionType is the text 'null'.
        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            DatabaseUtils.appendEscapedSQLString(strActionType, String.valueOf(actionType));
            // The separator is added only between items, never after the last one.
            if(i < (actionTypes.size() -1 )) {
                strActionType.append(", ");
            }
        }

        String query = "SELECT * FROM ActionHistory WHERE ActionType IN (" + strActionType.toString() + ")";
        AbxLog.d("getActionHistoryQuery: "+query, true);
        ActionHistory actionHistory;
        Cursor cursor = sqLiteDatabase.rawQuery(query ,null);
        ArrayList<ActionHistory> actionHistoryList = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                // Only HistoryId, ActionType, Contents, TimeStamp, GroupCode and the two flags are
                // read; the campaign, step and cycle columns stay in the table but are not
                // returned. The flags become true only when the stored value is exactly 1.
                actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1 ,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );
                actionHistoryList.add(actionHistory);
            }
        }
        finally {
            // Closing in finally releases the cursor even when building an ActionHistory throws
            // part-way through.
            cursor.close();
        }

        return actionHistoryList;
    }

    /**
     * Uses the same action-type filter as queryActionHistory; offset counts skipped matching rows
     * and limit caps the result, so offset 20 with limit 10 returns the 21st through 30th matches.
     */
    public final ArrayList<ActionHistory> queryActionHistoryPage(int offset, int limit, List<String> actionTypes) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        StringBuilder strActionType = new StringBuilder();
        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            DatabaseUtils.appendEscapedSQLString(strActionType, String.valueOf(actionType));
            if(i < (actionTypes.size() -1 )) {
                strActionType.append(", ");
            }
        }

        // There is no ORDER BY, so which rows fall on a given page follows the order in which
        // SQLite returns them.
        String query = "SELECT * FROM ActionHistory WHERE ActionType IN ("
                + strActionType.toString()
                + ") LIMIT "
                + limit
                + " OFFSET "
                + offset;
        AbxLog.d("getActionHistoryQuery: "+query, true);
        ActionHistory actionHistory;
        Cursor cursor = sqLiteDatabase.rawQuery(query ,null);
        ArrayList<ActionHistory> actionHistoryList = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1 ,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );
                actionHistoryList.add(actionHistory);
            }
        }
        finally {
            cursor.close();
        }

        return actionHistoryList;
    }

    /**
     * Declares a checked Exception, so callers must handle a failed insert.
     */
    public final void insertActionHistory(String historyId,
                             String actionType,
                             String contents,
                             long timeStamp,
                             String campaignId,
                             int totalCampaignRevision,
                             String stepId,
                             String cycleTime,
                             String groupCode,
                             boolean isServerSynced,
                             boolean isRead) throws Exception {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues values= new ContentValues();
        values.put("HistoryId", historyId);
        values.put("ActionType", actionType);
        values.put("Contents", contents);
        values.put("TimeStamp", timeStamp);
        values.put("CampaignId", campaignId);
        values.put("CampaignRevisionNO", totalCampaignRevision);
        values.put("StepId", stepId);
        values.put("CycleTime", cycleTime);
        values.put("GroupCode", groupCode);
        values.put("IsServerSynced", isServerSynced);
        values.put("IsRead", isRead);

        // With CONFLICT_REPLACE, an insert whose HistoryId already exists removes the old row and
        // writes this one in its place; -1 means neither happened.
        long newRowId = sqLiteDatabase.insertWithOnConflict("ActionHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if(newRowId == -1) {
            AbxLog.d("Insert to ActionHistoryTable fail", true);
            throw new Exception("Insert to ActionHistoryTable fail");
        }
        else{
            AbxLog.d("Insert Success, newRowId in ActionHistoryTable : "+ newRowId, true);
        }
    }

    public final void deleteActionHistory(long timeStamp, String historyId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // A row is removed only when HistoryId, TimeStamp and IsServerSynced = 1 all match, so
        // rows not yet synced are kept even if the id and time match. The id is escaped as a
        // literal, and a null id becomes the text 'null'.
        String selection = "HistoryId = " + DatabaseUtils.sqlEscapeString(String.valueOf(historyId)) + " AND TimeStamp = " + timeStamp + " AND IsServerSynced = 1";

        // Deletes the synced row matching the given historyId and timeStamp
        int deletedRowCount = sqLiteDatabase.delete("ActionHistory", selection, null);
        AbxLog.d("deleteActionHistory: Deleted row count = "+deletedRowCount, true);
    }

    public final long getLastServerTimeStamp() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // Only synced rows count; if none exist, MAX yields NULL rather than a number.
        String query = "SELECT MAX(TimeStamp) FROM ActionHistory WHERE IsServerSynced = 1";
        AbxLog.d("getLastServerTimeStampQuery: "+query, true);

        // try-with-resources closes the cursor on every path, including the early return of the
        // value.
        try (Cursor cursor = sqLiteDatabase.rawQuery(query ,null)) {
            if(cursor != null) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
            // This fallback applies only when rawQuery hands back a null cursor.
            return 0L;
        }
    }

    /**
     * Empty nested type with only a no-argument constructor; its instances carry no state.
     */
    public static final class Marker {
        public Marker() {
            // do nothing
        }
    }
}
