package text;

/**
 * A message named by its string resource key; the key is the text.
 */
public class LocalizedMessage {
    private final String key;

    public LocalizedMessage(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
