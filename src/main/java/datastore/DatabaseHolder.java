package datastore;

/**
 * Written from its one use (persistence.CursorStore.defaultHolder, read by CursorLongMapper before
 * it reads the cursor); no file shows its members.
 */
public final class DatabaseHolder {
}
