/*
 * Holds the Ed25519 public key that checks update manifests and turns a signed manifest into a
 * Manifest value. verify checks byte lengths and the signature over the exact manifest bytes, and
 * only then hands them to parse. parse reads key=value lines and enforces the format, product,
 * version, size, hash, expiry and main-class rules. The hex helpers produce lowercase digests, so
 * their output compares directly with parsed sha256 values.
 */
package net.minecraft.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Clave publica + validaciones del manifiesto firmado. La firma Ed25519 del
 * manifiesto vincula version, tamano y SHA-256 del payload.
 *
 * Contiene SOLO la clave publica, que se carga como recurso.
 */
public final class UpdateVerifier {
   /**
    * Must equal the product key of every manifest.
    */
   public static final String PRODUCT = "launcherfenix-v7";
   /**
    * Used by parse when the manifest has no mainClass line.
    */
   public static final String DEFAULT_MAIN_CLASS = "cC";
   /**
    * 64 MiB.
    */
   public static final long MAX_PAYLOAD_BYTES = 67108864L;
   public static final int MAX_MANIFEST_BYTES = 8192;
   public static final int SIGNATURE_BYTES = 64;
   private final PublicKey publicKey;

   /**
    * Values parsed from a verified manifest: sha256 is lowercase hex of 64 digits, size lies
    * between 1 and MAX_PAYLOAD_BYTES, and expires is null when the manifest has none.
    */
   public static final class Manifest {
      public final long version;
      public final long size;
      public final String sha256;
      public final Instant expires;
      public final String mainClass;

      Manifest(long version, long size, String sha256, Instant expires, String mainClass) {
         this.mainClass = mainClass;
         this.version = version;
         this.size = size;
         this.sha256 = sha256;
         this.expires = expires;
      }
   }

   /**
    * Expects an X.509 SubjectPublicKeyInfo encoding; other encodings fail during key generation
    * with a GeneralSecurityException.
    */
   public UpdateVerifier(byte[] x509PublicKey) throws GeneralSecurityException {
      this.publicKey = KeyFactory.getInstance("Ed25519")
              .generatePublic(new X509EncodedKeySpec(x509PublicKey));
   }

   /** Carga la clave publica empaquetada en el JAR. */
   public static UpdateVerifier fromBundledKey() throws IOException, GeneralSecurityException {
      try (InputStream in = UpdateVerifier.class.getResourceAsStream("/update-public-key.b64")) {
         if (in == null) {
            throw new IOException("Falta la clave publica de actualizacion en el JAR (update-public-key.b64)");
         } else {
            // Whitespace and line breaks are stripped so the resource may wrap its Base64 text.
            String b64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("\\s", "");
            return new UpdateVerifier(Base64.getDecoder().decode(b64));
         }
      }
   }

   /**
    * Verifica la firma y devuelve los datos del manifiesto.
    *
    * @param now instante actual; un manifiesto con "expires" pasado se rechaza.
    */
   public Manifest verify(byte[] manifestBytes, byte[] signature, Instant now)
           throws UpdateRejectedException {
      // Length checks run before any signature work: empty or oversized manifests, and signatures
      // of any length other than 64 bytes, are refused at once.
      if (manifestBytes != null && manifestBytes.length != 0 && manifestBytes.length <= MAX_MANIFEST_BYTES) {
         if (signature != null && signature.length == SIGNATURE_BYTES) {
            try {
               Signature sig = Signature.getInstance("Ed25519");
               sig.initVerify(this.publicKey);
               sig.update(manifestBytes);
               if (!sig.verify(signature)) {
                  throw new UpdateRejectedException("La firma del manifiesto NO es valida");
               }
            } catch (GeneralSecurityException e) {
               throw new UpdateRejectedException("No se pudo comprobar la firma: " + e.getMessage());
            }

            // Parsing happens only after the signature holds, so every field read below comes from
            // signed bytes.
            return parse(manifestBytes, now);
         } else {
            throw new UpdateRejectedException("Firma con tamano no valido");
         }
      } else {
         throw new UpdateRejectedException("Manifiesto con tamano no valido");
      }
   }

   static Manifest parse(byte[] manifestBytes, Instant now)
           throws UpdateRejectedException {
      Map<String, String> kv = new HashMap<>();
      // Splitting on newlines and trimming each line also tolerates CRLF endings.
      String[] lines = new String(manifestBytes, StandardCharsets.UTF_8).split("\n");

      for (String line : lines) {
         line = line.trim();
         if (!line.isEmpty() && !line.startsWith("#")) {
            // The key is everything before the first '=', so values may contain further
            // '=' signs; a line without '=', one with an empty key, or a repeated key is refused,
            // while unknown keys are stored but ignored.
            int eq = line.indexOf('=');
            if (eq <= 0 || kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim()) != null) {
               throw new UpdateRejectedException("Manifiesto mal formado o con claves repetidas");
            }
         }
      }

      if (!"1".equals(kv.get("format"))) {
         throw new UpdateRejectedException("Formato de manifiesto no soportado");
      } else if (!PRODUCT.equals(kv.get("product"))) {
         throw new UpdateRejectedException("El manifiesto es de otro producto");
      } else {
         // A missing key yields null, which Long.parseLong rejects with NumberFormatException, so
         // absent and non-numeric values share one message.
         long version = parseLong(kv.get("version"), "version");
         long size = parseLong(kv.get("size"), "size");
         if (version < 1L) {
            throw new UpdateRejectedException("version debe ser >= 1");
         } else if (size >= 1L && size <= MAX_PAYLOAD_BYTES) {
            String sha = kv.get("sha256");
            if (sha != null && sha.matches("[0-9a-fA-F]{64}")) {
               Instant expires = null;
               if (kv.containsKey("expires")) {
                  try {
                     expires = Instant.parse(kv.get("expires"));
                  } catch (DateTimeParseException e) {
                     throw new UpdateRejectedException("expires no valido");
                  }

                  // Expiry is exclusive: a manifest expiring exactly at now is already refused.
                  if (!now.isBefore(expires)) {
                     throw new UpdateRejectedException("El manifiesto ha caducado (" + expires + ")");
                  }
               }

               String mainClass = kv.getOrDefault("mainClass", DEFAULT_MAIN_CLASS);
               // Requires an identifier-like name, optionally dotted, e.g. a.b.Main.
               if (!mainClass.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                  throw new UpdateRejectedException("mainClass no valido");
               } else {
                  return new Manifest(
                          version,
                          size,
                          sha.toLowerCase(Locale.ROOT),
                          expires,
                          mainClass
                  );
               }
            } else {
               throw new UpdateRejectedException("sha256 no valido");
            }
         } else {
            throw new UpdateRejectedException("size fuera de rango");
         }
      }
   }

   private static long parseLong(String s, String name) throws UpdateRejectedException {
      try {
         return Long.parseLong(s);
      } catch (NumberFormatException e) {
         throw new UpdateRejectedException(name + " no es un entero");
      }
   }

   /**
    * Throws an unchecked exception, since SHA-256 is a required JDK algorithm.
    */
   public static String sha256Hex(byte[] data) {
      try {
         return toHex(MessageDigest.getInstance("SHA-256").digest(data));
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   static String toHex(byte[] b) {
      StringBuilder sb = new StringBuilder(b.length * 2);

      for (byte x : b) {
         // Masking with 15 undoes sign extension: byte -1 gives x>>4 = -1, masked to 15, so 0xFF
         // becomes ff; forDigit yields lowercase letters.
         sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
      }

      return sb.toString();
   }
}
