/*
 * Checks signed license tokens and seals local data with a key derived from the machine
 * fingerprint. verifyToken splits a token into two URL-safe Base64 parts and verifies the first
 * part's signature against an embedded public key. Only then does it parse the payload into a
 * LicenseSnapshot and require that product and fingerprint match. encryptLocal and decryptLocal
 * are inverses built on localKey, so a value sealed under one fingerprint opens only with that
 * same fingerprint. The only shared state is the SecureRandom used for IVs.
 */
package q.r;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LicenseCrypto {
  private static final String PUBLIC_KEY_DER = "";

  private static final SecureRandom RANDOM = new SecureRandom();
  private LicenseCrypto() {}

  static LicenseSnapshot verifyToken(String token, String expectedProduct,
      String localFingerprint) throws Exception {
    // A null token yields zero parts. Limit -1 keeps trailing empty strings, so a token ending in
    // the separator gives an empty second part rather than one part, and a third separator makes
    // three parts, which fails.
    String[] parts = token == null ? new String[0] : token.split(v.d("", -1221790816), -1);
    if (parts.length != 2) throw new SecurityException(v.d("", -1520749057));
    byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
    byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
    PublicKey publicKey = KeyFactory.getInstance(v.d("", 1516614237))
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(v.d("", -875563233))));
    Signature verifier = Signature.getInstance(v.d("", -271572489));
    verifier.initVerify(publicKey);
    verifier.update(payload);
    // The signature is checked before any JSON parsing, so unsigned payload text never reaches the
    // parser.
    if (!verifier.verify(signature)) throw new SecurityException(v.d("", 1684880973));
    LicenseSnapshot license = LicenseSnapshot.fromPayload(Json.object(new String(payload, StandardCharsets.UTF_8)));
    // Calling equals on the expected values means a null product or fingerprint in the license
    // fails the check instead of throwing NullPointerException.
    if (!expectedProduct.equals(license.product())) throw new SecurityException(v.d("", 995927731));
    if (!localFingerprint.equals(license.fingerprint())) throw new SecurityException(v.d("", 1214521034));
    return license;
  }

  static String encryptLocal(String plain, String fingerprint) throws Exception {
    if (plain == null || plain.isBlank()) return "";
    // A fresh 12-byte IV is drawn on every call, because GCM must never reuse an IV under the same
    // key.
    byte[] iv = new byte[12];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(v.d("", -60585014));
    cipher.init(Cipher.ENCRYPT_MODE, localKey(fingerprint), new GCMParameterSpec(128, iv));
    byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    // Output layout is the 12-byte IV followed by the ciphertext with its 16-byte tag appended.
    byte[] out = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
    // Padding is left off; the URL decoder in decryptLocal accepts unpadded input.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  static String decryptLocal(String encoded, String fingerprint) throws Exception {
    if (encoded == null || encoded.isBlank()) return "";
    byte[] bytes = Base64.getUrlDecoder().decode(encoded);
    // 29 is the smallest valid length: 12 IV bytes, a 16-byte tag, and at least one ciphertext
    // byte, since encryptLocal never seals blank text.
    if (bytes.length < 29) throw new SecurityException(v.d("", 245517354));
    byte[] iv = Arrays.copyOfRange(bytes, 0, 12);
    byte[] encrypted = Arrays.copyOfRange(bytes, 12, bytes.length);
    Cipher cipher = Cipher.getInstance(v.d("", -338487910));
    // With a wrong fingerprint or altered bytes, the GCM tag check makes doFinal throw instead of
    // returning garbled text.
    cipher.init(Cipher.DECRYPT_MODE, localKey(fingerprint), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  private static SecretKeySpec localKey(String fingerprint) throws Exception {
    // The key is a digest of a fixed prefix plus the fingerprint, so it is recomputed on each call
    // and never stored; the same fingerprint always gives the same key.
    byte[] domain = ("AETHER-LOCAL-V1|" + fingerprint).getBytes(StandardCharsets.UTF_8);
    byte[] key = MessageDigest.getInstance(v.d("", 318972418)).digest(domain);
    return new SecretKeySpec(key, v.d("", -2039598875));
  }
}
