/*
 * Test helpers: Ed25519 keys and signatures, signed update sets, and a JDK HttpServer on
 * 127.0.0.1 that serves them by name.
 */
package net.minecraft.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class UpdateFixtures {
   private UpdateFixtures() {
   }

   /** The stand-in signing key of stubs/, the pair of the bundled public key. */
   static PrivateKey stubSigningKey() throws IOException, GeneralSecurityException {
      String pem = Files.readString(Path.of("stubs/update-signing-key.pem"));
      byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
      return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
   }

   static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
      Signature s = Signature.getInstance("Ed25519");
      s.initSign(key);
      s.update(data);
      return s.sign();
   }

   static byte[] manifest(long version, long size, String sha256, String extraLines) {
      return ("format=1\nproduct=launcherfenix-v7\nversion=" + version + "\nsize=" + size
              + "\nsha256=" + sha256 + "\n" + extraLines).getBytes(UTF_8);
   }

   /** Puts payload, signed manifest and signature into files, laid out as the server holds them. */
   static void publish(Map<String, byte[]> files, PrivateKey key, long version, byte[] payload, String extraLines)
           throws GeneralSecurityException {
      byte[] m = manifest(version, payload.length, UpdateVerifier.sha256Hex(payload), extraLines);
      files.put(SecureUpdater.PAYLOAD_NAME, payload);
      files.put(SecureUpdater.MANIFEST_NAME, m);
      files.put(SecureUpdater.SIGNATURE_NAME, sign(key, m));
   }

   /** Serves files by name (404 when absent) and records each request URI as it arrived. */
   static HttpServer serve(Map<String, byte[]> files, List<String> requests) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         requests.add(exchange.getRequestURI().toString());
         byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
         exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         if (body != null) {
            exchange.getResponseBody().write(body);
         }
         exchange.close();
      });
      server.start();
      return server;
   }

   static String base(HttpServer server) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
   }

   /** A loopback base URL whose port has nothing listening. */
   static String deadBase() throws IOException {
      try (ServerSocket s = new ServerSocket(0)) {
         return "http://127.0.0.1:" + s.getLocalPort() + "/";
      }
   }
}
