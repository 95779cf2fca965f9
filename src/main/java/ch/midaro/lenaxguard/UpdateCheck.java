/*
 * Checks a downloaded update file before installation. verify tests, in order, the version, the
 * file's presence and size, its SHA-256 checksum, the package name, the embedded version and the
 * signing certificate, and stops at the first failure. The cheap checks come before the hash, so a
 * wrong version or a missing file never gets read. The sha256 and hex helpers produce lowercase
 * hex digests for the checksum comparison.
 */
package ch.midaro.lenaxguard;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class UpdateCheck {
  static final String OK = "";

  // Returns OK when the downloaded file passes every check, otherwise the reason it was rejected.
  static String verify(
    int installed,
    int available,
    long size,
    String sha,
    File file,
    String installedPackage,
    int filePackageVersion,
    String expectedPackage,
    String fileCertificate,
    String expectedCertificate
  ) {
    if (available <= installed) return "keine neuere Version";
    if (file == null || !file.isFile()) return "Datei fehlt";
    // A size of zero or less skips the length check.
    if (size > 0 && file.length() != size) return "Grösse stimmt nicht";
    // Only exactly 64 lowercase hex digits are accepted, which matches what hex produces, so
    // equals can compare the two directly.
    if (sha == null || !sha.matches("[0-9a-f]{64}")) return "Prüfsumme fehlt in der Versionsdatei";
    String actual;
    try {
      actual = sha256(file);
    } catch (Exception e) {
      return "Prüfsumme nicht lesbar";
    }
    if (!actual.equals(sha)) return "Prüfsumme stimmt nicht";
    if (installedPackage == null || !installedPackage.equals(expectedPackage)) return "anderes Paket";
    // The version code inside the file must equal the advertised version, not merely exceed the
    // installed one.
    if (filePackageVersion != available) return "Version in der Datei stimmt nicht";
    // A missing certificate on either side rejects the file.
    if (fileCertificate == null || expectedCertificate == null || !fileCertificate.equals(expectedCertificate)) {
      return "Signatur stammt nicht von Beispiel AG";
    }
    return OK;
  }

  static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      // Reading in 64 KiB chunks means the file is never held in memory as a whole.
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  static String sha256(byte[] data) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    // %02x prints each byte as two lowercase hex digits, with negative bytes treated as unsigned,
    // so -1 prints as "ff". A 32-byte digest gives 64 characters.
    for (byte value : bytes) hex.append(String.format("%02x", value));
    return hex.toString();
  }
}
