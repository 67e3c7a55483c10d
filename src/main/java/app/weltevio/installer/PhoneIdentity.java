package app.weltevio.installer;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * The app's adb identity: an RSA 2048 key and a self-signed certificate, made once and kept in the app's
 * private files, so a pairing stays valid across restarts.
 */
final class PhoneIdentity {
    final PrivateKey key;
    final Certificate certificate;

    PhoneIdentity(Context context) throws Exception {
        File keyFile = new File(context.getFilesDir(), "adb-identity.key");
        File certFile = new File(context.getFilesDir(), "adb-identity.crt");
        if (!keyFile.isFile() || !certFile.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=WelteVio-Phone");
            long now = System.currentTimeMillis();
            byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                    new Date(now + 30L * 365 * 86_400_000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
            // The certificate is written last: a key without it is made anew on the next start.
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
            Files.write(certFile.toPath(), cert);
        }
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
    }
}
