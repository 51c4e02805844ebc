package net.minecraft.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

class BootstrapTest {
   @TempDir
   Path dir;

   /** The stand-in launcher compiled from stubs/, in a jar compressed to the .lzma format. */
   private byte[] launcherLzma() throws IOException {
      Path classes = dir.resolve("classes");
      assertEquals(0, ToolProvider.getSystemJavaCompiler()
              .run(null, null, null, "-d", classes.toString(), "stubs/launcher/cC.java"));
      ByteArrayOutputStream jar = new ByteArrayOutputStream();
      try (JarOutputStream out = new JarOutputStream(jar)) {
         out.putNextEntry(new JarEntry("cC.class"));
         out.write(Files.readAllBytes(classes.resolve("cC.class")));
      }
      ByteArrayOutputStream lzma = new ByteArrayOutputStream();
      try (LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), jar.size())) {
         jar.writeTo(out);
      }
      return lzma.toByteArray();
   }

   @Test
   void startLaunchesTheVerifiedPayloadAndThenItsCacheWithTheServerDown() throws Exception {
      Map<String, byte[]> files = new ConcurrentHashMap<>();
      UpdateFixtures.publish(files, UpdateFixtures.stubSigningKey(), 1, launcherLzma(), "");
      HttpServer server = UpdateFixtures.serve(files, new ArrayList<>());
      String[] args = {"--workDir", dir.resolve("wd").toString(), "hola"};
      String savedBase = System.getProperty("fenix.update.base");
      PrintStream savedOut = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         System.setProperty("fenix.update.base", UpdateFixtures.base(server));
         System.setOut(new PrintStream(out, true, UTF_8));
         Bootstrap.main(args);
         server.stop(0);
         Bootstrap.main(args);
      } finally {
         server.stop(0);
         System.setOut(savedOut);
         if (savedBase == null) {
            System.clearProperty("fenix.update.base");
         } else {
            System.setProperty("fenix.update.base", savedBase);
         }
      }
      String nl = System.lineSeparator();
      String launched = "Launcher de prueba iniciado con argumentos: " + String.join(" ", args) + nl;
      String log = out.toString(UTF_8);
      assertTrue(log.contains("Version 1 verificada e instalada." + nl + launched), log);
      assertTrue(log.contains("Se usa la version 1 ya verificada." + nl + launched), log);

      Path plainFile = Files.createFile(dir.resolve("archivo"));
      assertThrows(WorkingDirectoryException.class,
              () -> Bootstrap.main(new String[]{"--workDir", plainFile.toString()}));
   }
}
