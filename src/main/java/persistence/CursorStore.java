package persistence;

import datastore.DatabaseHolder;

/**
 * Written from its callers (app.aluminum.util.CursorLongMapper and ServiceLoaderHelper): the step
 * a store applies to a query's cursor, and the holder that the store's steps read first.
 */
public final class CursorStore {
    public static final DatabaseHolder defaultHolder = new DatabaseHolder();

    /** One step over a query's cursor: apply takes the Cursor and gives the step's result. */
    public interface CursorMapper {
        Object apply(Object cursor);
    }
}
