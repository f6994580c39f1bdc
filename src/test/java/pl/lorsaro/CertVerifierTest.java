/*
 * Builds throwaway jars in a temporary directory, optionally signing them with keys from the
 * signers.p12 test resource, and checks CertVerifier and JarCertChecker against them. jar() writes
 * and optionally signs a jar, and verify() feeds jars to a fresh CertVerifier. runMain() starts
 * JarCertChecker in a separate JVM whose working directory is the one where the test has just
 * written app.jar, and returns its combined output.
 */
package pl.lorsaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertVerifierTest {
    /**
     * Opens both the keystore file and every key entry in it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @TempDir
    File dir;

    @Test
    void mainListsEveryEntryOfTheSignedJarWithItsSigner() throws Exception {
        // The jar is signed by alias signer and holds a top-level file and a file in a
        // subdirectory, so both paths must show up in the listing.
        jar("app.jar", true, "signer", "a.txt", "d/b.txt");
        String output = runMain(0);
        assertTrue(output.contains("a.txt") && output.contains("d/b.txt"), output);
        X509Certificate signer = (X509Certificate) keyEntry("signer").getCertificate();
        // The expected signer text is the subject DN string of the same certificate that signed
        // the jar.
        assertTrue(output.contains(signer.getSubjectDN().toString()), output);
    }

    @Test
    void mainFailsWhenTheSignerHasExpired() throws Exception {
        jar("app.jar", true, "expired", "a.txt");
        assertTrue(runMain(1).contains(CertificateExpiredException.class.getName()));
    }

    @Test
    void refusesJarsThatAreNotSignedByATrustedValidCertificate() throws Exception {
        // empty.jar has no manifest and holds only a directory entry, while unsigned.jar has a
        // manifest but no signature, so both fail before any certificate is checked.
        assertThrows(JarException.class, () -> verify(jar("empty.jar", false, null, "d/")));
        assertThrows(JarException.class, () -> verify(jar("unsigned.jar", true, null, "a.txt")));
        assertThrows(SecurityException.class, () -> verify(jar("stranger.jar", true, "stranger", "a.txt")));
        assertThrows(CertificateExpiredException.class, () -> verify(jar("expired.jar", true, "expired", "a.txt")));
    }

    @Test
    void checksEveryAddedJar() throws Exception {
        File second = jar("second.jar", true, null, "a.txt");
        // The first jar is validly signed and the second is unsigned. A message that starts with
        // the second path shows that checking goes past the first jar and names the failing file.
        JarException e = assertThrows(JarException.class, () -> verify(jar("first.jar", true, "signer", "a.txt"), second));
        assertTrue(e.getMessage().startsWith(second.getPath()), e.getMessage());
    }

    private String runMain(int exitCode) throws Exception {
        // The classpath for the child JVM is the location that JarCertChecker was loaded from, so
        // it runs the same compiled classes.
        String classes = new File(JarCertChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Uses the java launcher of the running JDK, so the child matches the test's runtime.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes, JarCertChecker.class.getName())
                .directory(dir).redirectErrorStream(true).start();
        // Reads the whole output before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    private void verify(File... jars) throws Exception {
        CertVerifier verifier = new CertVerifier();
        for (File jar : jars) verifier.addJarFile(new JarFile(jar));
        verifier.verifyJars(new ArrayList<>());
    }

    private File jar(String name, boolean withManifest, String alias, String... entries) throws Exception {
        // A jar that will be signed is written to name.unsigned first, because the signer reads
        // one file and writes another.
        File unsigned = new File(dir, alias == null ? name : name + ".unsigned");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (OutputStream file = new FileOutputStream(unsigned);
             JarOutputStream out = withManifest ? new JarOutputStream(file, manifest) : new JarOutputStream(file)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // Names ending in / become directory entries with no data; each file entry holds
                // its own name as bytes.
                if (!entry.endsWith("/")) out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (alias == null) return unsigned;
        File signed = new File(dir, name);
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(signed)) {
            // Signs with the key and certificate chain of the keystore entry and writes the signed
            // copy under the requested name.
            new JarSigner.Builder(keyEntry(alias)).build().sign(in, out);
        }
        return signed;
    }

    private static KeyStore.PrivateKeyEntry keyEntry(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = CertVerifierTest.class.getResourceAsStream("/signers.p12")) {
            store.load(in, PASSWORD);
        }
        // The keystore is loaded again on every call.
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
    }
}
