// Stand-in for the outside Session class that CertVerifier imports; no registry serves it.
package pl.com.galmelix.common;

public class Session {
    public static void report(String message) {
        System.err.println(message);
    }
}
