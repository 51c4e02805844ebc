/*
 * Start class: reads the command line, keeps the verified payload current through SecureUpdater,
 * unpacks the .lzma payload into a jar in the working directory and runs the launcher's main
 * class with the bootstrap's own arguments.
 */
package net.minecraft.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import org.tukaani.xz.LZMAInputStream;

public final class Bootstrap {
   public static final String LAUNCHER_JAR = "launcherfenix.jar";

   public static void main(String[] args) throws Exception {
      File workDir = new File(System.getProperty("user.home"), ".launcherfenix");
      Proxy proxy = Proxy.NO_PROXY;
      boolean force = false;

      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("--workDir") && i + 1 < args.length) {
            workDir = new File(args[++i]);
         } else if (args[i].equals("--force")) {
            force = true;
         } else if (args[i].equals("--proxy") && i + 1 < args.length) {
            // HOST:PORT; the last colon separates the port.
            String p = args[++i];
            int colon = p.lastIndexOf(':');
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    p.substring(0, colon), Integer.parseInt(p.substring(colon + 1))));
         }
      }

      if (!workDir.isDirectory() && !workDir.mkdirs()) {
         throw new WorkingDirectoryException("No se pudo crear el directorio de trabajo: " + workDir);
      }

      SecureUpdater updater = new SecureUpdater(
              workDir,
              proxy,
              UpdateVerifier.fromBundledKey(),
              SecureUpdater.configuredBaseUrl(),
              System.out::println,
              Instant::now
      );
      updater.sync(force);
      SecureUpdater.VerifiedPayload payload = updater.readVerifiedCache();

      File jar = new File(workDir, LAUNCHER_JAR);
      try (InputStream in = new LZMAInputStream(new ByteArrayInputStream(payload.lzma))) {
         Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }

      // The loader stays open while the launcher runs, since its threads may load classes later.
      URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Bootstrap.class.getClassLoader());
      loader.loadClass(payload.manifest.mainClass)
              .getMethod("main", String[].class)
              .invoke(null, (Object)args);
   }
}
