package tempServer;

/**
 * What the temporary file server keeps an upload under: its identifier and the key that
 * decrypts it, as Base64 text.
 */
public class Response {

    private final String identifier;
    private final String key;

    public Response(String identifier, String key) {
        this.identifier = identifier;
        this.key = key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getKey() {
        return key;
    }
}
