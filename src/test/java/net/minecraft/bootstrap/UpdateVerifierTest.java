package net.minecraft.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class UpdateVerifierTest {
   private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
   private static final String SHA = "ab".repeat(32);

   private final KeyPair keys;
   private final UpdateVerifier verifier;

   UpdateVerifierTest() throws Exception {
      keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
      verifier = new UpdateVerifier(keys.getPublic().getEncoded());
   }

   private UpdateVerifier.Manifest verifySigned(byte[] m) throws Exception {
      return verifier.verify(m, UpdateFixtures.sign(keys.getPrivate(), m), NOW);
   }

   @Test
   void verifyGivesTheSignedValuesWithCcAsDefaultMainClass() throws Exception {
      UpdateVerifier.Manifest m = verifySigned(UpdateFixtures.manifest(3, 100, SHA.toUpperCase(), ""));
      assertEquals(3, m.version);
      assertEquals(100, m.size);
      assertEquals(SHA, m.sha256);
      assertNull(m.expires);
      assertEquals("cC", m.mainClass);

      m = verifySigned(UpdateFixtures.manifest(3, 100, SHA, "mainClass=a.b.Main\nexpires=2026-02-01T00:00:00Z\n"));
      assertEquals("a.b.Main", m.mainClass);
      assertEquals(Instant.parse("2026-02-01T00:00:00Z"), m.expires);
   }

   @Test
   void verifyRefusesChangedBytesWrongSignatureLengthAndBrokenRules() throws Exception {
      byte[] good = UpdateFixtures.manifest(1, 1, SHA, "");
      byte[] sig = UpdateFixtures.sign(keys.getPrivate(), good);
      byte[] changed = good.clone();
      changed[changed.length - 2] ^= 1;
      assertThrows(UpdateRejectedException.class, () -> verifier.verify(changed, sig, NOW));
      assertThrows(UpdateRejectedException.class, () -> verifier.verify(good, Arrays.copyOf(sig, 63), NOW));

      String text = new String(good, UTF_8);
      List<String> broken = List.of(
              text.replace("format=1", "format=2"),
              text.replace("launcherfenix-v7", "otro-producto"),
              text + "version=2\n",
              text.replace(SHA, "xyz"),
              text.replace("size=1", "size=0"),
              text.replace("size=1", "size=67108865"),
              text + "expires=" + NOW + "\n"
      );
      for (String b : broken) {
         assertThrows(UpdateRejectedException.class, () -> verifySigned(b.getBytes(UTF_8)), b);
      }
   }

   @Test
   void bundledKeyIsThePairOfTheStandInSigningKey() throws Exception {
      byte[] m = UpdateFixtures.manifest(1, 1, SHA, "");
      byte[] sig = UpdateFixtures.sign(UpdateFixtures.stubSigningKey(), m);
      UpdateVerifier bundled = UpdateVerifier.fromBundledKey();
      assertEquals(1, bundled.verify(m, sig, NOW).version);
      m[m.length - 2] ^= 1;
      assertThrows(UpdateRejectedException.class, () -> bundled.verify(m, sig, NOW));
   }
}
