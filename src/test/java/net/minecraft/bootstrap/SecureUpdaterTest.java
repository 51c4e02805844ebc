package net.minecraft.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.minecraft.bootstrap.SecureUpdater.MANIFEST_NAME;
import static net.minecraft.bootstrap.SecureUpdater.PAYLOAD_NAME;
import static net.minecraft.bootstrap.SecureUpdater.SIGNATURE_NAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SecureUpdaterTest {
   private static final List<String> SET = List.of(PAYLOAD_NAME, MANIFEST_NAME, SIGNATURE_NAME);

   @TempDir
   Path dir;
   private final KeyPair keys;
   private final Map<String, byte[]> files = new ConcurrentHashMap<>();
   private final List<String> requests = new CopyOnWriteArrayList<>();
   private HttpServer server;
   private Instant now = Instant.parse("2026-01-01T00:00:00Z");

   SecureUpdaterTest() throws Exception {
      keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
   }

   @BeforeEach
   void startServer() throws IOException {
      server = UpdateFixtures.serve(files, requests);
   }

   @AfterEach
   void stopServer() {
      server.stop(0);
   }

   private SecureUpdater updater(String base, Proxy proxy) throws Exception {
      return new SecureUpdater(
              dir.toFile(),
              proxy,
              new UpdateVerifier(keys.getPublic().getEncoded()),
              base,
              line -> { },
              () -> now
      );
   }

   private SecureUpdater updater() throws Exception {
      return updater(UpdateFixtures.base(server), Proxy.NO_PROXY);
   }

   private void publish(long version, byte[] payload, String extraLines) throws Exception {
      UpdateFixtures.publish(files, keys.getPrivate(), version, payload, extraLines);
   }

   private static byte[] payload(int n) {
      return ("payload " + n).getBytes(UTF_8);
   }

   private Map<String, byte[]> cached() throws IOException {
      Map<String, byte[]> cache = new HashMap<>();
      for (String name : SET) {
         cache.put(name, Files.readAllBytes(dir.resolve(name)));
      }
      return cache;
   }

   @Test
   void syncDownloadsThenIsUpToDateRedownloadsWhenForcedAndTakesANewerVersion() throws Exception {
      publish(1, payload(1), "");
      SecureUpdater u = updater();
      assertEquals(SecureUpdater.Outcome.UPDATED, u.sync(false));
      for (String name : SET) {
         assertArrayEquals(files.get(name), Files.readAllBytes(dir.resolve(name)), name);
      }
      assertEquals(SecureUpdater.Outcome.UP_TO_DATE, u.sync(false));
      assertEquals(SecureUpdater.Outcome.UPDATED, u.sync(true));
      publish(2, payload(2), "");
      assertEquals(SecureUpdater.Outcome.UPDATED, u.sync(false));
      assertEquals(2, u.readVerifiedCache().manifest.version);
   }

   @Test
   void refusedOrUnreachableRemoteKeepsTheCacheUntouched() throws Throwable {
      publish(2, payload(2), "");
      SecureUpdater u = updater();
      u.sync(false);
      Map<String, byte[]> before = cached();

      List<Executable> remotes = List.of(
              () -> publish(1, payload(1), ""),
              () -> publish(2, payload(3), ""),
              () -> {
                 publish(3, payload(3), "");
                 files.get(SIGNATURE_NAME)[0] ^= 1;
              },
              () -> {
                 publish(3, payload(3), "");
                 files.put(PAYLOAD_NAME, payload(30));
              },
              () -> {
                 publish(3, payload(30), "");
                 files.put(PAYLOAD_NAME, payload(3));
              },
              () -> {
                 publish(3, payload(3), "");
                 files.put(PAYLOAD_NAME, payload(4));
              },
              () -> server.stop(0)
      );
      for (int i = 0; i < remotes.size(); i++) {
         remotes.get(i).execute();
         assertEquals(SecureUpdater.Outcome.KEPT_CACHED, u.sync(false), "case " + i);
         Map<String, byte[]> after = cached();
         for (String name : SET) {
            assertArrayEquals(before.get(name), after.get(name), "case " + i + ": " + name);
         }
         assertFalse(Files.exists(dir.resolve(PAYLOAD_NAME + ".new")), "case " + i);
      }
   }

   @Test
   void withoutCacheARefusalThrowsItsRejectionAndAnUnreachableServerAPlainIOException() throws Exception {
      publish(1, payload(1), "");
      files.get(SIGNATURE_NAME)[0] ^= 1;
      assertThrows(UpdateRejectedException.class, () -> updater().sync(false));
      IOException e = assertThrows(
              IOException.class,
              () -> updater(UpdateFixtures.deadBase(), Proxy.NO_PROXY).sync(false)
      );
      assertFalse(e instanceof UpdateRejectedException, e.toString());
   }

   @Test
   void readVerifiedCacheRefusesMissingOversizedTamperedAndExpiredSets() throws Exception {
      byte[] p = payload(1);
      publish(1, p, "expires=2026-06-01T00:00:00Z\n");
      SecureUpdater u = updater();
      u.sync(false);
      SecureUpdater.VerifiedPayload v = u.readVerifiedCache();
      assertArrayEquals(p, v.lzma);
      assertEquals(1, v.manifest.version);

      byte[] tampered = p.clone();
      tampered[0] ^= 1;
      Files.write(dir.resolve(PAYLOAD_NAME), tampered);
      assertThrows(UpdateRejectedException.class, u::readVerifiedCache);
      Files.write(dir.resolve(PAYLOAD_NAME), p);

      now = Instant.parse("2026-06-01T00:00:00Z");
      assertThrows(UpdateRejectedException.class, u::readVerifiedCache);
      now = Instant.parse("2026-01-01T00:00:00Z");

      byte[] manifest = Files.readAllBytes(dir.resolve(MANIFEST_NAME));
      Files.write(dir.resolve(MANIFEST_NAME), Arrays.copyOf(manifest, 8193));
      assertThrows(UpdateRejectedException.class, u::readVerifiedCache);
      Files.write(dir.resolve(MANIFEST_NAME), manifest);

      Files.delete(dir.resolve(SIGNATURE_NAME));
      assertThrows(UpdateRejectedException.class, u::readVerifiedCache);
   }

   @Test
   void configuredBaseUrlTakesThePropertyAndOtherwiseTheDefault() {
      String saved = System.getProperty("fenix.update.base");
      try {
         System.setProperty("fenix.update.base", "https://mirror.example/v7/");
         assertEquals("https://mirror.example/v7/", SecureUpdater.configuredBaseUrl());
         assumeTrue(System.getenv("FENIX_UPDATE_BASE") == null);
         System.setProperty("fenix.update.base", "");
         assertEquals(SecureUpdater.DEFAULT_BASE_URL, SecureUpdater.configuredBaseUrl());
         System.clearProperty("fenix.update.base");
         assertEquals(SecureUpdater.DEFAULT_BASE_URL, SecureUpdater.configuredBaseUrl());
      } finally {
         if (saved == null) {
            System.clearProperty("fenix.update.base");
         } else {
            System.setProperty("fenix.update.base", saved);
         }
      }
   }

   @Test
   void baseUrlMustBeHttpsOrLoopbackHttpWithoutCredentials() throws Exception {
      updater("https://updates.example/launcher/v7", Proxy.NO_PROXY);
      updater("http://localhost:8000/", Proxy.NO_PROXY);
      assertEquals("http://127.0.0.1:8000/", SecureUpdater.checkBaseUrl("http://127.0.0.1:8000"));
      for (String bad : List.of("http://updates.example/", "https://user:clave@updates.example/", "no es una url")) {
         assertThrows(UpdateRejectedException.class, () -> updater(bad, Proxy.NO_PROXY), bad);
      }
   }

   @Test
   void requestsGoThroughTheGivenProxy() throws Exception {
      publish(1, payload(1), "");
      String base = UpdateFixtures.deadBase();
      Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
      assertEquals(SecureUpdater.Outcome.UPDATED, updater(base, proxy).sync(false));
      assertTrue(requests.contains(base + MANIFEST_NAME), requests::toString);
   }
}
