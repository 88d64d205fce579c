package com.misaria.impl.util.security;

import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.security.exception.MisaRiaSecurityUtilException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Security helpers: random identifiers, hex and MD5, PBEWithMD5AndDES ciphers and messages (DES
 * console), and SSL server socket factories.
 * <p>
 * SSL files are looked up under server-resources/ssl/server unless given as absolute paths. The
 * certificate file is either a PEM (or DER) certificate chain, with the private key in a PEM
 * file (PKCS#8 "PRIVATE KEY" or PKCS#1 "RSA PRIVATE KEY", unencrypted), or a key store (.jks,
 * .p12, .pfx, .keystore) whose password is the first line of the private key file. For two-way
 * authentication the clients' *.crt certificates are trusted, taken from the given directory or,
 * if none is given, from server-resources/ssl/client.
 */
public class MisaRiaSecurityUtil {

    private static final String PBE_ALGORITHM = "PBEWithMD5AndDES";
    private static final int PBE_ITERATION_COUNT = 1000;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private MisaRiaSecurityUtil() {
    }

    /**
     * 32 hex characters from 16 secure random bytes.
     */
    public static String getSecureRandomHexString() {
        byte[] bytes = new byte[16];
        SECURE_RANDOM.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /**
     * A random UUID as 32 hex characters, without dashes.
     */
    public static String getUUIDSecureRandomHexString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A random int from min to max, both included.
     */
    public static int getRandomIntFromRange(int min, int max) {
        if (max < min) {
            throw new IllegalArgumentException("max:" + max + " is less than min:" + min);
        }
        long range = (long) max - min + 1;
        return (int) (min + Math.floorMod(SECURE_RANDOM.nextLong(), range));
    }

    public static Cipher getEncryptedPBEWithMD5AndDESCipher(char[] password, byte[] salt) throws MisaRiaSecurityUtilException {
        return getPBEWithMD5AndDESCipher(Cipher.ENCRYPT_MODE, password, salt);
    }

    public static Cipher getDecryptedPBEWithMD5AndDESCipher(char[] password, byte[] salt) throws MisaRiaSecurityUtilException {
        return getPBEWithMD5AndDESCipher(Cipher.DECRYPT_MODE, password, salt);
    }

    private static Cipher getPBEWithMD5AndDESCipher(int mode, char[] password, byte[] salt) throws MisaRiaSecurityUtilException {
        if (password == null || salt == null || salt.length != 8) {
            throw new MisaRiaSecurityUtilException("password must be given and salt must have 8 bytes");
        }
        try {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey secretKey = secretKeyFactory.generateSecret(new PBEKeySpec(password));
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            cipher.init(mode, secretKey, new PBEParameterSpec(salt, PBE_ITERATION_COUNT));
            return cipher;
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not create " + PBE_ALGORITHM + " cipher caused by:", e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the message and returns them as hex.
     */
    public static String getEncryptedWithSaltAndPasswordMessageAsHexString(char[] password, byte[] salt, String message) throws MisaRiaSecurityUtilException {
        Cipher cipher = getEncryptedPBEWithMD5AndDESCipher(password, salt);
        try {
            return bytesToHex(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not encrypt message caused by:", e);
        }
    }

    /**
     * Reverse of getEncryptedWithSaltAndPasswordMessageAsHexString.
     */
    public static String getDecryptedWithSaltAndPasswordMessageAsString(char[] password, byte[] salt, String hexMessage) throws MisaRiaSecurityUtilException {
        Cipher cipher = getDecryptedPBEWithMD5AndDESCipher(password, salt);
        try {
            return new String(cipher.doFinal(hexToBytes(hexMessage.trim().toCharArray())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not decrypt message caused by:", e);
        }
    }

    /**
     * Lowercase hex of the MD5 digest of the UTF-8 bytes of the text.
     */
    public static String getMD5DigestAsHexString(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return bytesToHex(messageDigest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(result);
    }

    /**
     * Two hex digits (either case) per byte.
     */
    public static byte[] hexToBytes(char[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("hex text must have an even length, but has:" + hex.length);
        }
        byte[] result = new byte[hex.length / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex[2 * i], 16);
            int low = Character.digit(hex[2 * i + 1], 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at position:" + (high < 0 ? 2 * i : 2 * i + 1));
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    public static SSLServerSocketFactory getOneWayAuthenticationSSLServerSocketFactory(String certificateFileName, String privateKeyFileName)
            throws MisaRiaSecurityUtilException {
        return createSSLServerSocketFactory(createKeyManagers(certificateFileName, privateKeyFileName), null);
    }

    public static SSLServerSocketFactory getTwoWayAuthenticationSSLServerSocketFactory(String certificateFileName, String privateKeyFileName,
                                                                                       String clientCertificatesDirectoryPath) throws MisaRiaSecurityUtilException {
        KeyManager[] keyManagers = createKeyManagers(certificateFileName, privateKeyFileName);
        return createSSLServerSocketFactory(keyManagers, createClientTrustManagers(clientCertificatesDirectoryPath));
    }

    private static SSLServerSocketFactory createSSLServerSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers)
            throws MisaRiaSecurityUtilException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, SECURE_RANDOM);
            return sslContext.getServerSocketFactory();
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not create SSL context caused by:", e);
        }
    }

    private static KeyManager[] createKeyManagers(String certificateFileName, String privateKeyFileName) throws MisaRiaSecurityUtilException {
        try {
            File certificateFile = getServerSSLFile(certificateFileName);
            File privateKeyFile = getServerSSLFile(privateKeyFileName);
            KeyStore keyStore;
            char[] password;
            if (isKeyStoreFile(certificateFile)) {
                String firstLine = new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.UTF_8).split("\\R", 2)[0];
                password = firstLine.trim().toCharArray();
                keyStore = KeyStore.getInstance(certificateFile, password);
            } else {
                List<Certificate> chain = readCertificates(certificateFile);
                if (chain.isEmpty()) {
                    throw new MisaRiaSecurityUtilException("no certificate found in file:" + certificateFile);
                }
                PrivateKey privateKey = readPrivateKey(privateKeyFile);
                password = getSecureRandomHexString().toCharArray();
                keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                keyStore.setKeyEntry("server", privateKey, password, chain.toArray(new Certificate[0]));
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            return keyManagerFactory.getKeyManagers();
        } catch (MisaRiaSecurityUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not load server certificate:" + certificateFileName + " and private key:" + privateKeyFileName
                    + " caused by:", e);
        }
    }

    private static TrustManager[] createClientTrustManagers(String clientCertificatesDirectoryPath) throws MisaRiaSecurityUtilException {
        try {
            String directoryPath = clientCertificatesDirectoryPath;
            if (directoryPath == null || directoryPath.trim().isEmpty()) {
                directoryPath = MisaRiaFileUtil.getServerDefaultPathClientSSLCertificatesDirectoryAsFile().getCanonicalPath();
            }
            File[] certificateFiles = MisaRiaFileUtil.getSSLClientFilesFromGivenDirectory(directoryPath);
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            int counter = 0;
            if (certificateFiles != null) {
                for (File certificateFile : certificateFiles) {
                    for (Certificate certificate : readCertificates(certificateFile)) {
                        trustStore.setCertificateEntry("client-" + counter++, certificate);
                    }
                }
            }
            if (counter == 0) {
                throw new MisaRiaSecurityUtilException("no client certificate (*.crt) found in directory:" + directoryPath);
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            return trustManagerFactory.getTrustManagers();
        } catch (MisaRiaSecurityUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaSecurityUtilException("can not load client certificates from:" + clientCertificatesDirectoryPath + " caused by:", e);
        }
    }

    private static File getServerSSLFile(String fileName) throws Exception {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new MisaRiaSecurityUtilException("SSL file name is not set");
        }
        File file = new File(fileName);
        if (file.isAbsolute() && file.exists()) {
            return file;
        }
        return MisaRiaFileUtil.getSSLServerFile(fileName);
    }

    private static boolean isKeyStoreFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".jks") || name.endsWith(".p12") || name.endsWith(".pfx") || name.endsWith(".keystore");
    }

    private static List<Certificate> readCertificates(File file) throws Exception {
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(inputStream);
            return new ArrayList<>(certificates);
        }
    }

    private static PrivateKey readPrivateKey(File file) throws Exception {
        byte[] content = Files.readAllBytes(file.toPath());
        String text = new String(content, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN ");
        byte[] pkcs8;
        if (begin < 0) {
            pkcs8 = content;
        } else {
            int typeEnd = text.indexOf("-----", begin + 11);
            String type = text.substring(begin + 11, typeEnd);
            int end = text.indexOf("-----END " + type + "-----", typeEnd);
            if (end < 0) {
                throw new MisaRiaSecurityUtilException("PEM file:" + file + " has no END line for:" + type);
            }
            byte[] der = Base64.getMimeDecoder().decode(text.substring(typeEnd + 5, end));
            if (type.equals("PRIVATE KEY")) {
                pkcs8 = der;
            } else if (type.equals("RSA PRIVATE KEY")) {
                pkcs8 = rsaPkcs1ToPkcs8(der);
            } else {
                throw new MisaRiaSecurityUtilException("unsupported PEM type:" + type + " in file:" + file
                        + ", use an unencrypted PKCS#8 key (openssl pkcs8 -topk8 -nocrypt)");
            }
        }
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8);
        for (String algorithm : new String[] {"RSA", "EC", "DSA", "Ed25519", "Ed448"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
            } catch (Exception e) {
                // try the next algorithm
            }
        }
        throw new MisaRiaSecurityUtilException("can not read private key from file:" + file);
    }

    /**
     * Wraps a PKCS#1 RSA key in a PKCS#8 PrivateKeyInfo structure.
     */
    private static byte[] rsaPkcs1ToPkcs8(byte[] pkcs1) throws IOException {
        byte[] version = {0x02, 0x01, 0x00};
        byte[] rsaAlgorithmIdentifier = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(version);
        body.write(rsaAlgorithmIdentifier);
        body.write(0x04);
        body.write(derLength(pkcs1.length));
        body.write(pkcs1);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(0x30);
        result.write(derLength(body.size()));
        body.writeTo(result);
        return result.toByteArray();
    }

    private static byte[] derLength(int length) {
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        if (length < 0x100) {
            return new byte[] {(byte) 0x81, (byte) length};
        }
        if (length < 0x10000) {
            return new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        return new byte[] {(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }
}
