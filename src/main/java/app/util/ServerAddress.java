package app.util;

/**
 * Scheme and host of the web services the app calls. By default every address stays as the code
 * wrote it; the system property "edulecture.server" (for example http://127.0.0.1:8080) sends the
 * same paths to another host.
 */
public final class ServerAddress {

    private ServerAddress() {
    }

    public static String of(String address) {
        String base = System.getProperty("edulecture.server", "");
        if (base.isEmpty()) {
            return address;
        }
        int path = address.indexOf('/', address.indexOf("://") + 3);
        return base + (path < 0 ? "" : address.substring(path));
    }
}
