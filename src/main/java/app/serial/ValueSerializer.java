package app.serial;

import com.google.gson.Gson;

/**
 * Written from its callers (app.norvevex.StringConverter and StorageHelper, which turn a request's
 * values into text): a value, a map included, as its JSON text.
 */
public final class ValueSerializer {
    public static final ValueSerializer instance = new ValueSerializer();

    public String serialize(Object value) {
        return new Gson().toJson(value);
    }
}
