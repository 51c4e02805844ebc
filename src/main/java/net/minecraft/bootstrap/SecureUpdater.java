/*
 * Keeps a verified copy of a compressed payload in the working directory current with a remote
 * server. sync first revalidates the cached payload and then fetches the remote manifest and
 * checks its signature. It compares versions and hashes, and only then streams the payload into a
 * staging file while hashing it. A verified download is promoted by moving payload, manifest and
 * signature over the cached files. The manifest and signature bytes travel from fetchManifest to
 * promote through two instance fields, so both must run in that order within one sync. Rejections
 * and network failures fall back to the verified cache when one exists.
 */
package net.minecraft.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Descargador del launcher con cadena de confianza verificable.
 *
 * Solo se acepta un payload cuya firma Ed25519 del manifiesto sea valida,
 * cuya version no sea inferior a la guardada y cuyo tamano y SHA-256
 * coincidan con el manifiesto firmado.
 *
 * Las peticiones salen por el proxy indicado; la seguridad la dan TLS y la
 * firma.
 *
 * HTTP solo se acepta hacia loopback.
 */
public final class SecureUpdater {
   /**
    * Each name serves both as a file under workDir and as a path appended to the base URL, so the
    * local cache mirrors the server layout.
    */
   public static final String PAYLOAD_NAME = "launcherfenix.lzma";
   public static final String MANIFEST_NAME = "update.manifest";
   public static final String SIGNATURE_NAME = "update.manifest.sig";
   public static final String DEFAULT_BASE_URL =
           "https://updates.example/launcher/v7/";

   /**
    * Result of sync: UPDATED after a verified download was installed, UP_TO_DATE when the signed
    * remote manifest matches the cache, KEPT_CACHED when the cache is used because the remote side
    * failed or was refused.
    */
   public enum Outcome {
      UPDATED,
      UP_TO_DATE,
      KEPT_CACHED
   }

   /** Payload ya descargado, verificado y emparejado con su manifiesto. */
   public static final class VerifiedPayload {
      public final UpdateVerifier.Manifest manifest;
      public final byte[] lzma;

      VerifiedPayload(UpdateVerifier.Manifest manifest, byte[] lzma) {
         this.manifest = manifest;
         this.lzma = lzma;
      }
   }

   private final File workDir;
   private final Proxy proxy;
   private final UpdateVerifier verifier;
   private final String baseUrl;
   private final Consumer<String> log;
   private final Supplier<Instant> clock;
   /**
    * Raw manifest and signature bytes from the last successful fetchManifest, held until promote
    * writes them next to the payload; null before the first fetch.
    */
   private byte[] pendingManifest;
   private byte[] pendingSignature;

   /**
    * Only the base URL is validated here; a non-HTTPS or credential-bearing URL makes construction
    * fail with UpdateRejectedException.
    */
   public SecureUpdater(
           File workDir,
           Proxy proxy,
           UpdateVerifier verifier,
           String baseUrl,
           Consumer<String> log,
           Supplier<Instant> clock
   ) throws UpdateRejectedException {
      this.workDir = workDir;
      this.proxy = proxy;
      this.verifier = verifier;
      this.baseUrl = checkBaseUrl(baseUrl);
      this.log = log;
      this.clock = clock;
   }

   /** URL base configurable (propiedad de sistema o variable de entorno). */
   public static String configuredBaseUrl() {
      // The system property wins over the environment variable; an empty value at either level
      // counts as unset, so the default applies only when both are missing or empty.
      String v = System.getProperty("fenix.update.base");
      if (v == null || v.isEmpty()) {
         v = System.getenv("FENIX_UPDATE_BASE");
      }
      return v != null && !v.isEmpty() ? v : DEFAULT_BASE_URL;
   }

   /**
    * Exige HTTPS; solo permite HTTP hacia el propio equipo. Rechaza URLs con
    * credenciales y devuelve la base terminada en "/".
    */
   static String checkBaseUrl(String base) throws UpdateRejectedException {
      URL url;
      try {
         // A malformed URL throws MalformedURLException, an IOException, which is rewrapped as a
         // rejection.
         url = new URL(base);
      } catch (IOException e) {
         throw new UpdateRejectedException("URL de actualizacion no valida: " + base);
      }
      String proto = url.getProtocol().toLowerCase(Locale.ROOT);
      if (url.getUserInfo() != null) {
         throw new UpdateRejectedException("La URL de actualizacion no puede llevar credenciales");
      }
      if (!proto.equals("https") && (!proto.equals("http") || !isLoopbackLiteral(url.getHost()))) {
         throw new UpdateRejectedException("Solo se permite HTTPS (HTTP unicamente hacia localhost): " + base);
      }
      return base.endsWith("/") ? base : base + "/";
   }

   static boolean isLoopbackLiteral(String host) {
      if (host == null) {
         return false;
      } else {
         String h = host.toLowerCase(Locale.ROOT);
         return h.equals("localhost") || h.equals("[::1]") || h.equals("::1") || h.matches("127(\\.\\d{1,3}){3}");
      }
   }

   private Path cachedPayload() {
      return new File(this.workDir, PAYLOAD_NAME).toPath();
   }

   private Path cachedManifest() {
      return new File(this.workDir, MANIFEST_NAME).toPath();
   }

   private Path cachedSignature() {
      return new File(this.workDir, SIGNATURE_NAME).toPath();
   }

   /**
    * Carga el payload guardado SOLO si revalida contra el manifiesto guardado
    * (firma + SHA + tamano). Cualquier discrepancia lo trata como manipulado.
    */
   public VerifiedPayload readVerifiedCache() throws IOException {
      // All three cached files must exist, and the manifest and payload are size-capped before
      // being read fully, with the same limits UpdateVerifier uses.
      if (!Files.isRegularFile(this.cachedPayload())
              || !Files.isRegularFile(this.cachedManifest())
              || !Files.isRegularFile(this.cachedSignature())) {
         throw new UpdateRejectedException("No hay un payload verificado guardado");
      } else if (Files.size(this.cachedManifest()) > UpdateVerifier.MAX_MANIFEST_BYTES
              || Files.size(this.cachedPayload()) > UpdateVerifier.MAX_PAYLOAD_BYTES) {
         throw new UpdateRejectedException("Archivos guardados con un tamano no valido");
      } else {
         // The signature is rechecked against the current clock, so a cached manifest whose
         // expires time has passed is refused too.
         UpdateVerifier.Manifest m = this.verifier.verify(
                 Files.readAllBytes(this.cachedManifest()),
                 Files.readAllBytes(this.cachedSignature()),
                 this.clock.get()
         );
         byte[] data = Files.readAllBytes(this.cachedPayload());
         // Size and hex digest must both equal the signed values; toHex emits lowercase and parse
         // lowercases sha256, so the string comparison is exact.
         if (data.length == m.size && UpdateVerifier.sha256Hex(data).equals(m.sha256)) {
            return new VerifiedPayload(m, data);
         } else {
            throw new UpdateRejectedException(
                    "El payload guardado no coincide con su manifiesto firmado (manipulado o corrupto)"
            );
         }
      }
   }

   /**
    * Turns every cache failure into null so sync can proceed without a cache; the
    * UpdateRejectedException clause must precede the IOException one since it is a subclass, and
    * the security message is logged only when a payload file exists, so a first run stays quiet.
    */
   private VerifiedPayload tryReadCache() {
      try {
         return this.readVerifiedCache();
      } catch (UpdateRejectedException e) {
         if (Files.exists(this.cachedPayload())) {
            this.log.accept("SEGURIDAD: se descarta el payload guardado: " + e.getMessage());
         }

         return null;
      } catch (IOException e) {
         this.log.accept("No se pudo leer el payload guardado: " + e);
         return null;
      }
   }

   /**
    * force matters only when the remote version and hash equal the cached ones: it then triggers a
    * redownload instead of UP_TO_DATE.
    */
   public Outcome sync(boolean force) throws IOException {
      VerifiedPayload cached = this.tryReadCache();
      UpdateVerifier.Manifest m;
      try {
         m = this.fetchManifest();
      } catch (UpdateRejectedException e) {
         this.log.accept("SEGURIDAD: manifiesto remoto rechazado: " + e.getMessage());
         return this.keepOrFail(cached, e);
      } catch (IOException e) {
         this.log.accept("No se pudo consultar el servidor de actualizaciones: " + e);
         return this.keepOrFail(cached, e);
      }

      // Worked cases with cached version 5: remote 4 keeps the cache, remote 5 with the same hash
      // is up to date unless forced, remote 5 with another hash keeps the cache, remote 6
      // downloads. With no cache, any verified manifest is downloaded.
      if (cached != null) {
         if (m.version < cached.manifest.version) {
            this.log.accept(
                    "SEGURIDAD: el servidor ofrece la version "
                            + m.version
                            + ", anterior a la instalada ("
                            + cached.manifest.version
                            + "). Se rechaza (posible degradacion)."
            );
            return Outcome.KEPT_CACHED;
         }

         if (m.version == cached.manifest.version) {
            if (!m.sha256.equals(cached.manifest.sha256)) {
               this.log.accept("SEGURIDAD: misma version con contenido distinto. Se rechaza.");
               return Outcome.KEPT_CACHED;
            }

            if (!force) {
               this.log.accept("Version " + m.version + " al dia.");
               return Outcome.UP_TO_DATE;
            }
         }
      }

      this.log.accept("Descargando la version " + m.version + " (" + m.size + " bytes)...");
      // Downloads go to a separate .new file so the current payload stays intact until the new one
      // has passed the size and hash checks.
      Path staged = new File(this.workDir, PAYLOAD_NAME + ".new").toPath();

      try {
         this.downloadVerified(staged, m);
      } catch (IOException e) {
         // The partial staged file is removed on any download failure before falling back.
         Files.deleteIfExists(staged);
         this.log.accept(
                 (e instanceof UpdateRejectedException ? "SEGURIDAD: descarga rechazada: " : "Fallo de descarga: ")
                         + e.getMessage()
         );
         return this.keepOrFail(cached, e);
      }

      // Reached only after downloadVerified returned, so the staged bytes match m, and
      // pendingManifest and pendingSignature still hold the bytes that produced m.
      this.promote(staged);
      this.log.accept("Version " + m.version + " verificada e instalada.");
      return Outcome.UPDATED;
   }

   /**
    * Without a verified cache the original exception propagates with its type, so callers can tell
    * a rejection from a network error.
    */
   private Outcome keepOrFail(VerifiedPayload cached, IOException cause)
           throws IOException {
      if (cached != null) {
         this.log.accept("Se usa la version " + cached.manifest.version + " ya verificada.");
         return Outcome.KEPT_CACHED;
      } else {
         throw cause;
      }
   }

   private UpdateVerifier.Manifest fetchManifest() throws IOException {
      byte[] manifest = null;
      byte[] signature = null;
      IOException last = null;

      // Up to three tries. A network IOException retries both files, while a rejection such as an
      // oversized response stops at once; the null checks below decide whether a full pair
      // arrived.
      for (int attempt = 1; attempt <= 3; attempt++) {
         try {
            manifest = this.fetch(MANIFEST_NAME, UpdateVerifier.MAX_MANIFEST_BYTES);
            // The 64-byte cap matches the exact signature length verify demands.
            signature = this.fetch(SIGNATURE_NAME, UpdateVerifier.SIGNATURE_BYTES);
            break;
         } catch (UpdateRejectedException e) {
            throw e;
         } catch (IOException e) {
            last = e;
         }
      }

      if (manifest != null && signature != null) {
         // Verification happens before the pending fields are set, so a rejected manifest never
         // reaches promote.
         UpdateVerifier.Manifest m = this.verifier.verify(manifest, signature, this.clock.get());
         this.pendingManifest = manifest;
         this.pendingSignature = signature;
         return m;
      } else {
         throw last != null ? last : new IOException("sin respuesta");
      }
   }

   /**
    * Redirects are not followed, so a 3xx answer fails like any other non-200 code; caches are
    * bypassed, and timeouts are 15 s to connect and 30 s per read.
    */
   private HttpURLConnection open(String name) throws IOException {
      HttpURLConnection c = (HttpURLConnection)new URL(this.baseUrl + name).openConnection(this.proxy);
      c.setInstanceFollowRedirects(false);
      c.setUseCaches(false);
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      c.setRequestMethod("GET");
      c.setRequestProperty("Cache-Control", "no-store");
      // getResponseCode sends the request; on a non-200 code the connection is closed here because
      // the caller receives it only on success.
      int code = c.getResponseCode();
      if (code != 200) {
         c.disconnect();
         throw new IOException("El servidor respondio HTTP " + code + " para " + name);
      } else {
         return c;
      }
   }

   /**
    * Reads a small resource fully, refusing it as soon as either the declared length or the bytes
    * actually read exceed max.
    */
   private byte[] fetch(String name, int max) throws IOException {
      HttpURLConnection c = this.open(name);

      try (InputStream in = c.getInputStream()) {
         // getContentLengthLong is -1 when the header is missing, so an unknown length passes here
         // and the loop enforces the cap instead.
         if (c.getContentLengthLong() > max) {
            throw new UpdateRejectedException(name + " supera el tamano maximo");
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];

         int n;
         while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // Checked after each chunk, so at most one 4096-byte buffer beyond max is held before
            // rejecting.
            if (out.size() > max) {
               throw new UpdateRejectedException(name + " supera el tamano maximo");
            }
         }

         return out.toByteArray();
      } finally {
         c.disconnect();
      }
   }

   /** Descarga el payload acotando bytes y calculando el SHA-256 al vuelo. */
   private void downloadVerified(Path staged, UpdateVerifier.Manifest m) throws IOException {
      MessageDigest md;
      try {
         // SHA-256 is a required JDK algorithm; the checked exception is only rewrapped as an
         // IOException.
         md = MessageDigest.getInstance("SHA-256");
      } catch (GeneralSecurityException e) {
         throw new IOException(e);
      }

      HttpURLConnection c = this.open(PAYLOAD_NAME);

      long total = 0L;
      // The staged file is created or truncated; if an exception is thrown it is left behind for
      // sync to delete.
      try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(staged)) {
         if (c.getContentLengthLong() > m.size) {
            throw new UpdateRejectedException("El servidor anuncia mas bytes de los firmados");
         }

         byte[] buf = new byte[65536];

         int n;
         while ((n = in.read(buf)) > 0) {
            total += n;
            // Checked before writing, so the file never holds more than m.size bytes; e.g. size
            // 100 with chunks of 64 and 40 gives total 104 and is refused before the second chunk
            // is written.
            if (total > m.size) {
               throw new UpdateRejectedException("El servidor envia mas bytes de los firmados");
            }

            md.update(buf, 0, n);
            out.write(buf, 0, n);
         }
      } finally {
         c.disconnect();
      }

      // Catches a stream that ended early, such as 90 of 100 bytes, which the loop cannot detect;
      // the hash is compared only once the length matches.
      if (total != m.size) {
         throw new UpdateRejectedException(
                 "Tamano recibido " + total + " distinto del firmado " + m.size
         );
      } else if (!UpdateVerifier.toHex(md.digest()).equals(m.sha256)) {
         throw new UpdateRejectedException("El SHA-256 del payload no coincide con el manifiesto firmado");
      }
   }

   /** Mueve payload, manifiesto y firma a su sitio, en ese orden. */
   private void promote(Path stagedPayload) throws IOException {
      // Manifest and signature are first written to .new files so each final name is replaced by a
      // move rather than rewritten in place.
      Path mNew = new File(this.workDir, MANIFEST_NAME + ".new").toPath();
      Path sNew = new File(this.workDir, SIGNATURE_NAME + ".new").toPath();
      Files.write(mNew, this.pendingManifest);
      Files.write(sNew, this.pendingSignature);
      // The payload moves first; if the process stops between moves, the new payload sits beside
      // the old manifest, and readVerifiedCache discards the set on the next run.
      move(stagedPayload, this.cachedPayload());
      move(mNew, this.cachedManifest());
      move(sNew, this.cachedSignature());
   }

   /**
    * Prefers an atomic replace and falls back to a plain replacing move where the file system
    * cannot do it atomically.
    */
   private static void move(Path from, Path to) throws IOException {
      try {
         Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException e) {
         Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
      }
   }
}
