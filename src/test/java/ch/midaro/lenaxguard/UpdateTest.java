/*
 * Tests the app's update path end to end under Robolectric. Each test builds a version-21 apk of
 * the app with aapt, optionally signs it, and publishes it with a version.json feed on
 * GuardServer. It then calls Updater.check and expects the returned message, Updater.ready and the
 * stored updMsg preference to agree. setUp must run before apk and offer, because both use the key
 * store it loads. setUp also gives the installed package the stub key's certificate as its
 * signature.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GuardServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KeyStore keys;
    /**
     * System.getProperty gives null when stubs.pass is not set, so creating the test instance then
     * fails with a NullPointerException before setUp runs; stubs.keyStore in setUp must be set for
     * the same reason.
     */
    private final char[] pass = System.getProperty("stubs.pass").toCharArray();

    @Before public void setUp() throws Exception {
        GuardServer.start();
        // This KeyStore.getInstance overload detects the store type from the file itself and loads
        // it with the same password that later unlocks the stub key in apk.
        keys = KeyStore.getInstance(new File(System.getProperty("stubs.keyStore")), pass);
        // The installed app counts as signed by the maker's key (the stand-in key here).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate("stub").getEncoded())};
    }

    /** The app's apk as version 21, built by Debian's aapt like the build's; signed with the stand-in key if asked. */
    private File apk(String pkg, boolean signed) throws Exception {
        // A new name each time: the framework keeps an opened archive by its path.
        File out = File.createTempFile("update-", ".apk", new File("target"));
        // File.createTempFile throws if the target directory does not exist, so the test needs it
        // present; deleteOnExit removes the file only when the JVM ends.
        out.deleteOnExit();
        // aapt must be on the PATH and the framework resources at that path. --replace-version
        // lets code 21 and name 0.16.0 override the manifest's values, and
        // --rename-manifest-package gives the apk the package pkg, which is how the ch.other.app
        // case is built.
        Process p = new ProcessBuilder("aapt", "package", "-f", "--version-code", "21", "--version-name", "0.16.0",
                "--replace-version", "--rename-manifest-package", pkg, "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.getPath()).inheritIO().start();
        // A non-zero aapt exit fails the test here, before any signing or serving.
        assertEquals(0, p.waitFor());
        if (!signed) return out;
        File s = File.createTempFile("signed-", ".apk", new File("target"));
        s.deleteOnExit();
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey("stub", pass),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keys.getCertificateChain("stub")))).build();
        // The unsigned archive is read as a zip and a signed copy is written to s, so out itself
        // stays unsigned.
        try (ZipFile in = new ZipFile(out); FileOutputStream o = new FileOutputStream(s)) { signer.sign(in, o); }
        return s;
    }

    /**
     * Puts the apk and its feed on the update host. Robolectric's PackageManager reads no
     * signatures from an archive (its StrictJarFile is native), so the test tells it what this
     * file holds: package and version as it parses them, the certificate as the JDK verifies it.
     */
    private void offer(File apk, long size, String sha) throws Exception {
        byte[] data = Files.readAllBytes(apk.toPath());
        GuardServer.file("/app/LenaXGuard-21.apk", data);
        // A size below zero stands for the file's real length, and a null sha stands for its real
        // SHA-256 from UpdateCheck.sha256. So offer(apk, -1, null) publishes a feed that matches
        // the file, and any other value makes the feed disagree with it.
        GuardServer.file("/app/version.json", new JSONObject().put("versionCode", 21).put("versionName", "0.16.0")
                .put("url", "https://updates.example/app/LenaXGuard-21.apk")
                .put("size", size < 0 ? data.length : size).put("sha256", sha != null ? sha : UpdateCheck.sha256(data))
                .toString().getBytes("UTF-8"));
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry e = jar.getJarEntry("AndroidManifest.xml");
            // The entry must be read to its end, because JarFile verifies an entry while it is
            // read and getCertificates returns null until then.
            jar.getInputStream(e).readAllBytes();
            Certificate[] certs = e.getCertificates();
            // For an unsigned apk certs is null and info keeps what getPackageArchiveInfo gave;
            // for a signed one only the first certificate becomes the signature.
            if (certs != null) info.signatures = new Signature[]{new Signature(certs[0].getEncoded())};
        }
        // The info is registered for the update file's path under the app's files directory, so a
        // lookup of that path gets this package, version and certificate.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getFilesDir(), "update/LenaXGuard-21.apk").getPath(), info);
    }

    @Test public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
        offer(apk(app.getPackageName(), true), -1, null);
        assertEquals("Version 0.16.0 ist geprüft und bereit.", Updater.check(app));
        assertTrue(Updater.ready(app));
        assertEquals("Version 0.16.0 ist geprüft und bereit.", Sync.prefs(app).getString("updMsg", ""));
    }

    @Test public void unfitFileIsRefusedWithTheReason() throws Exception {
        File good = apk(app.getPackageName(), true);
        // Each row holds the apk, the feed size, the feed digest and the reason Updater should
        // name. Each row changes one thing from the good case: the size, the digest, the package
        // (ch.other.app, still signed) or the signature (right package, unsigned).
        Object[][] cases = {
                {good, 12345L, null, "Grösse stimmt nicht"},
                {good, -1L, "0".repeat(64), "Prüfsumme stimmt nicht"},
                {apk("ch.other.app", true), -1L, null, "anderes Paket"},
                {apk(app.getPackageName(), false), -1L, null, "Signatur stammt nicht von Beispiel AG"},
        };
        // Rows run one after another in the same app. Each offer replaces the served apk, the feed
        // and the registered info, and after each refusal ready must be false and updMsg must hold
        // that row's reason.
        for (Object[] c : cases) {
            offer((File) c[0], (Long) c[1], (String) c[2]);
            assertEquals("Update abgelehnt: " + c[3] + ".", Updater.check(app));
            assertFalse(Updater.ready(app));
            assertEquals("Update abgelehnt: " + c[3] + ".", Sync.prefs(app).getString("updMsg", ""));
        }
    }
}
