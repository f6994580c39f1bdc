package pl.lorsaro;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.Timestamp;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import pl.com.galmelix.common.Session;

public class CertVerifier {
    private List<JarFile> jarFiles = new ArrayList<>();
    private Collection<X509Certificate> certificates = new ArrayList<>();

    private static final String strings[];

    public void addJarFile(JarFile jarFile) {
        jarFiles.add(jarFile);
    }

    public void verifyJars(Collection<X509Certificate> certs) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        int[] state = getState();
        certs.add(loadCertificate(strings[11]));
        certs.add(loadCertificate(strings[8]));
        certs.add(loadCertificate(strings[3]));
        certs.add(loadCertificate(strings[1]));
        Iterator<JarFile> iterator = jarFiles.iterator();
        while (iterator.hasNext()) {
            JarFile jarFile = iterator.next();
            verifyJarEntries(jarFile, certs);
            if (state != null) {
                Session.report("");
                break;
            }
        }
    }

    protected void verifyChain(Collection<X509Certificate> trustedCerts, Collection<X509Certificate> certs) throws NoSuchAlgorithmException, NoSuchProviderException {
        int[] state = getState();
        int verified = 0;
        // the collection whose size must match the verified count
        Collection<X509Certificate> checked = certs;

        Iterator<X509Certificate> iterator = certs.iterator();
        while (iterator.hasNext()) {
            X509Certificate cert = iterator.next();
            if (state != null) {
                checked = trustedCerts;
                break;
            }

            Iterator<X509Certificate> trustedIterator = trustedCerts.iterator();
            while (trustedIterator.hasNext()) {
                X509Certificate trustedCert = trustedIterator.next();
                try {
                    cert.verify(trustedCert.getPublicKey());
                    verified++;
                    System.out.printf(strings[0], cert.getSerialNumber(), cert.getSubjectDN().getName(), cert.getIssuerDN().getName(), trustedCert.getSerialNumber(), trustedCert.getSubjectDN().getName(), trustedCert.getIssuerDN().getName());
                    break;
                } catch (InvalidKeyException|CertificateException|SignatureException e) {
                }
            }
        }

        if (checked.size() != verified) throw new SecurityException(strings[6]);
    }


    private void verifyJarEntries(JarFile jarFile, Collection<X509Certificate> trustedCerts) throws IOException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, NoSuchProviderException {
        Manifest manifest = jarFile.getManifest();
        int[] state = getState();
        if (manifest == null) throw new JarException(jarFile.getName() + strings[12]);
        List<X509Certificate> verifiedCerts = new ArrayList<>();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (state == null) {
                if (entry.isDirectory()) continue;
                String entryUpper = entry.getName().toUpperCase();
                if (entryUpper.endsWith(strings[2]) || entryUpper.endsWith(strings[9]) || entryUpper.endsWith(strings[4]) || entryUpper.endsWith(strings[7])) continue;
            }
            InputStream is = jarFile.getInputStream(entry);
            drain(is);
            System.out.print("\n" + entry.getName() + strings[13]);
            CodeSigner[] signers = entry.getCodeSigners();
            if (state == null && signers == null) throw new JarException(jarFile.getName() + strings[10]);
            for (CodeSigner codeSigner : signers) {
                Collection<X509Certificate> currentCerts = new ArrayList<>();
                List<? extends Certificate> signerChain = codeSigner.getSignerCertPath().getCertificates();
                if (state != null) break;
                for (Certificate certificate : signerChain) {
                    X509Certificate cert = (X509Certificate) certificate;
                    if (!verifiedCerts.contains(cert)) {
                        System.out.println(cert.getSubjectDN().toString());

                        Timestamp timestamp = codeSigner.getTimestamp();
                        if (timestamp == null)
                            cert.checkValidity();
                        else
                            cert.checkValidity(timestamp.getTimestamp());
                        currentCerts.add(cert);
                        verifiedCerts.add(cert);
                    }
                }
                if (!currentCerts.isEmpty()) verifyChain(trustedCerts, currentCerts);
            }
            if (state != null) return;
        }
    }


    private void drain(InputStream is) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            while (is.read(buffer) >= 0) ;
        } finally {
            is.close();
        }
    }

    private X509Certificate loadCertificate(String resourcePath) throws IOException, CertificateException {
        InputStream resourceStream = null;
        try {
            resourceStream = CertVerifier.class.getResourceAsStream(resourcePath);
            return (X509Certificate) CertificateFactory.getInstance(strings[5]).generateCertificate(resourceStream);
        } finally {
            if (resourceStream != null) resourceStream.close();
        }
    }

    public static void setState(int[] newState) {
        state = newState;
    }

    public static int[] getState() {
        return state;
    }

    private static int[] state;

    static {
        String[] temp = new String[14];
        int i = 0;
        setState(null);
        // strings are stored as length-prefixed chunks in two blobs, each with its own key
        String blob = "g\u0000::dQ9UE+6pL5W\u000c+2v]|\u0014\u0016h{'Kp\u0011\u000c; w]8\u0011\u00071s'Ku\u0011\u0004/2kV/EE<!wK(T\u0001h<l]|\u0014\u0016h{'Kp\u0011\u000c; w]8\u0011\u00071s'Ku;\u000e\u001e\u0006-!vKsR\u0004z}a].\u0003\u001f6\u000e\u0010\u001e\u0006-!vKsC\n''0\u0016?T\u0017\u0004\u001f7\u001b\u0012\u0005iK}c;?pE;:eV9CB;sa].E\u000c.:aY(TE! \"V3EE! qM9UE**\"Y2HE<!wK(T\u0001h0gJ(X\u0003!0cL9\u0004\u001f!\u001b\u0012\r\u001e\u0006-!vKsR\u0004f0gJ\u000b|$\u0006\u001aD}\u000feK\u0005\u0015\u0016\u0011\r) \"Y2\u0011\u0010& k_2T\u0001h6lL.H";
        int blobLength = "g\u0000::dQ9UE+6pL5W\u000c+2v]|\u0014\u0016h{'Kp\u0011\u000c; w]8\u0011\u00071s'Ku\u0011\u0004/2kV/EE<!wK(T\u0001h<l]|\u0014\u0016h{'Kp\u0011\u000c; w]8\u0011\u00071s'Ku;\u000e\u001e\u0006-!vKsR\u0004z}a].\u0003\u001f6\u000e\u0010\u001e\u0006-!vKsC\n''0\u0016?T\u0017\u0004\u001f7\u001b\u0012\u0005iK}c;?pE;:eV9CB;sa].E\u000c.:aY(TE! \"V3EE! qM9UE**\"Y2HE<!wK(T\u0001h0gJ(X\u0003!0cL9\u0004\u001f!\u001b\u0012\r\u001e\u0006-!vKsR\u0004f0gJ\u000b|$\u0006\u001aD}\u000feK\u0005\u0015\u0016\u0011\r) \"Y2\u0011\u0010& k_2T\u0001h6lL.H".length();
        char chunkLength = 'U';
        int pos = -1;
        int key = 9;
        boolean lastBlob = false;
        while (true) {
            pos++;
            temp[i++] = decode(blob.substring(pos, pos + chunkLength), key);
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) break;
            blob = ":\"\u0009\u0005RoWg.\u0003\u0003\u0008\u007f\u001dg\u00105)\r\u0004\u0006r\u00175,\r\u0019Oz\u001df5\u000c52\u0005\u0010Hy\u001c5#\u0015M,";
            blobLength = ":\"\u0009\u0005RoWg.\u0003\u0003\u0008\u007f\u001dg\u00105)\r\u0004\u0006r\u00175,\r\u0019Oz\u001df5\u000c52\u0005\u0010Hy\u001c5#\u0015M,".length();
            chunkLength = '\u000f';
            pos = -1;
            key = 45;
            lastBlob = true;
        }
        strings = temp;

    }

    private static String decode(String encoded, int key) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 90;
                    break;
                case 4:
                    mask = 11;
                    break;
                case 5:
                    mask = 49;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
