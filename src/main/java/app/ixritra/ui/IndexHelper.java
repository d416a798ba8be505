package app.ixritra.ui;

import java.util.List;

/**
 * The loop step the select and page-manage screens share: records one index in a list and
 * returns the next loop index.
 */
public class IndexHelper {

    /**
     * Adds value to list and returns index + step. For example, addIndex(3, list, 3, 1) appends 3
     * and returns 4.
     */
    public static int addIndex(int value, List<Integer> list, int index, int step) {
        list.add(value);
        return index + step;
    }

    /**
     * Inserts values into table (nullColumnHack as SQLiteDatabase.insert takes it) and returns
     * wherePrefix, to which the caller appends the row's key for its next statement: the metal
     * frame save inserts its METALFRAME_INFO row, then deletes the old photo rows "cartidx =" + idx.
     */
    public static String insertAndBuildWhere(android.database.sqlite.SQLiteDatabase db, String table, String nullColumnHack,
                                             android.content.ContentValues values, String wherePrefix) {
        db.insert(table, nullColumnHack, values);
        return wherePrefix;
    }
}
