package pl.lorsaro;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.JarFile;

public class JarCertChecker {
    private static final String jarPath;

    static {
        // XOR-decode the embedded jar path
        char[] chars = "U:\u0009\\\u0001r0".toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 16;
                    break;
                case 4:
                    mask = 9;
                    break;
                case 5:
                    mask = 113;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (98 ^ mask));
            i++;
        } while (i < chars.length);
        jarPath = new String(chars).intern();
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        try (JarFile jar = new JarFile(new File(jarPath))) {
            Collection<X509Certificate> certs = new ArrayList<>();
            CertVerifier verifier = new CertVerifier();
            verifier.addJarFile(jar);
            verifier.verifyJars(certs);
        } catch (CertificateException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
