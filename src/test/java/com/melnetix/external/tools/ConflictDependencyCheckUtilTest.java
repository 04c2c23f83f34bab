/*
 * Tests the conflicting-jar check by building a Spring Boot style fat jar in a temp folder, with
 * nested jars under BOOT-INF/lib carrying chosen manifests plus a copy of this module's compiled
 * classes. The check is loaded through a class loader that hides the module's own classes, so it
 * runs from inside that jar while its console output is captured. The tests expect jars that share
 * vendor id and title to be listed together, and jars with no manifest or no vendor id to be
 * ignored.
 */
package com.melnetix.external.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ConflictDependencyCheckUtilTest {

    @TempDir
    Path dir;

    @Test
    void reportsEveryJarOfASharedKeyFirstSeenFirst(CapturedOutput output) throws Exception {
        // This jar ends up nested inside outer-2.0.jar, so the expected listing shows that jars
        // within a lib jar are read too.
        byte[] inner = jar(manifest("org.demo", "Demo", "3.0"));
        check("BOOT-INF/lib/demo-1.0.jar", jar(manifest("org.demo", "Demo", "1.0")),
                "BOOT-INF/lib/outer-2.0.jar", jar(manifest("org.demo", "Demo", "2.0"), "lib/inner-3.0.jar", inner),
                "BOOT-INF/lib/no-manifest.jar", jar(null),
                "BOOT-INF/lib/no-vendor.jar", jar(manifest(null, "Demo", "4.0")));

        // The expected order is 1.0, 2.0, then 3.0, following archive order with the inner jar
        // after its outer one, and the key is vendor id and title joined by a colon.
        assertThat(output.getOut()).contains("CONFLICTING JARS FOUND", "Description:", "Action:",
                "Keep one jar of each conflicting key and exclude the others",
                "Conflict: org.demo:Demo\n"
                        + "  \u279c org.demo:Demo:1.0 (demo-1.0.jar)\n"
                        + "  \u279c org.demo:Demo:2.0 (outer-2.0.jar)\n"
                        + "  \u279c org.demo:Demo:3.0 (inner-3.0.jar)\n\n")
                .doesNotContain("no-manifest.jar", "no-vendor.jar");
    }

    @Test
    void logsNothingWithoutASharedKey(CapturedOutput output) throws Exception {
        // Same vendor and version but different titles give different keys, so no conflict is
        // reported.
        check("BOOT-INF/lib/demo-1.0.jar", jar(manifest("org.demo", "Demo", "1.0")),
                "BOOT-INF/lib/other-1.0.jar", jar(manifest("org.demo", "Other", "1.0")));

        assertThat(output.getOut()).doesNotContain("Conflict");
    }

    /** Runs check() from a fresh copy of this module's classes, in a jar that also holds the given name, bytes pairs. */
    private void check(Object... nestedJars) throws Exception {
        Path classes = Paths.get(ConflictDependencyCheckUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Object> entries = new ArrayList<>(Arrays.asList(nestedJars));
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Relativizing puts each class file at the jar root under its package path.
                entries.add(classes.relativize(file).toString());
                entries.add(Files.readAllBytes(file));
            }
        }
        Path app = Files.write(dir.resolve("app.jar"), jar(null, entries.toArray()));
        ClassLoader hidingModule = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Parent-first delegation would otherwise take these classes from the test class
                // path; throwing here makes URLClassLoader define them from app.jar.
                if (name.startsWith("com.melnetix.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        try (URLClassLoader loader = new URLClassLoader(new URL[] {app.toUri().toURL()}, hidingModule)) {
            // The static no-argument check is invoked with a null target on the jar's copy of the
            // class.
            loader.loadClass(ConflictDependencyCheckUtil.class.getName()).getMethod("check").invoke(null);
        }
    }

    private static Manifest manifest(String vendorId, String title, String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // A null vendor id leaves the attribute out, giving a jar the check is expected to skip.
        if (vendorId != null) {
            manifest.getMainAttributes().putValue("Implementation-Vendor-Id", vendorId);
        }
        manifest.getMainAttributes().putValue("Implementation-Title", title);
        manifest.getMainAttributes().putValue("Implementation-Version", version);
        return manifest;
    }

    /** A jar with the given manifest, if any, and STORED entries given as name, bytes pairs. */
    private static byte[] jar(Manifest manifest, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With no manifest, no META-INF/MANIFEST.MF entry is written.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(bytes) : new JarOutputStream(bytes, manifest)) {
            // Entries alternate name and bytes, so an odd count fails with an index error.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                JarEntry entry = new JarEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries must have their size and CRC set before putNextEntry, or the
                // stream throws.
                entry.setMethod(JarEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return bytes.toByteArray();
    }
}
