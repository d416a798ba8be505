/*
 * An unchangeable name/value pair; InstagramApiClient URL-encodes both into its query string.
 */
package app.net;

public class ApiParam implements RequestParam {
    public final String name;
    public final String value;

    public ApiParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
