/*
 * Writes an embedded library and three companion files into a new directory, and only when run
 * from the command line. The library's SHA-256 is checked against SHA256 first. main parses the
 * arguments, extract performs the checked write, and resource reads each file from ROOT on the
 * classpath.
 */
package com.dramenix.noeabosses.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Manual opt-in extractor for the embedded GLFW guard library. */
public final class GlfwGuardInstaller {
   public static final String SHA256 = "e934b2d52008aa3a02551d8631b1e13777652d36531455f129e4975797a440dd";
   private static final String ROOT = "/META-INF/noea-glfw/windows-x64/";

   public static Path extract(Path directory) throws IOException {
      directory = directory.toAbsolutePath().normalize();
      byte[] library = resource("glfw-noea-guard2.dll");
      try {
         // The digest is compared before anything is written, so a mismatch leaves the filesystem
         // untouched.
         String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(library));
         if (!digest.equals(SHA256)) throw new IOException("Embedded GLFW checksum mismatch");
      } catch (NoSuchAlgorithmException impossible) {
         throw new AssertionError(impossible);
      }
      // createDirectory fails if the directory already exists or its parent is missing, and
      // CREATE_NEW refuses existing files, so nothing is ever overwritten. A missing companion
      // resource raises its IOException after the library has already been written.
      Files.createDirectory(directory);
      Path target = directory.resolve("glfw-noea-guard2.dll");
      Files.write(target, library, StandardOpenOption.CREATE_NEW);
      for (String name : new String[] {"LICENSE-GLFW.md", "BUILD.json", "NOEA-ALTERATIONS.md"})
         Files.write(directory.resolve(name), resource(name), StandardOpenOption.CREATE_NEW);
      return target;
   }

   private static byte[] resource(String name) throws IOException {
      try (InputStream input = GlfwGuardInstaller.class.getResourceAsStream(ROOT + name)) {
         // A null stream means the resource is absent; try-with-resources skips closing a null
         // resource.
         if (input == null) throw new IOException("Missing embedded GLFW resource: " + name);
         return input.readAllBytes();
      }
   }

   public static void main(String[] arguments) throws IOException {
      if (arguments.length == 2 && arguments[0].equals("--extract")) {
         Path target = extract(Path.of(arguments[1]));
         System.out.println("Windows x64 GLFW guard extracted; SHA-256: " + SHA256);
         System.out.println("Add this client JVM argument before launching Forge:");
         System.out.println("\"-Dorg.lwjgl.glfw.libname=" + target + "\"");
         System.out.println("No launcher files or saves were changed. Removing that JVM option selects the launcher's original native again.");
      } else {
         throw new IllegalArgumentException("Usage: java -cp <Noea.jar> com.dramenix.noeabosses.bootstrap.GlfwGuardInstaller --extract <new directory>");
      }
   }

   private GlfwGuardInstaller() {
   }
}
