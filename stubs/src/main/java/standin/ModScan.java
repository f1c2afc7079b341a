// Host stand-in: finds the mod's annotated classes in its code source (folder or jar) the way the loader scans a mod file.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ModScan {
    private ModScan() {
    }

    /** Classes in the code source (folder or jar) at root carrying the annotation, loaded without initialising them. */
    public static List<Class<?>> annotated(Path root, Class<? extends Annotation> annotation, ClassLoader loader) {
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                        check(Files.readAllBytes(file), name, marker, annotation, loader, found);
                    }
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            check(in.readAllBytes(), entry.getName().replace('/', '.'), marker, annotation, loader, found);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return found;
    }

    /** The @Mod class of the first mod file (a folder or jar holding META-INF/neoforge.mods.toml) the loader sees. */
    public static Class<?> findMod(ClassLoader loader) {
        try {
            // Only the first mod file whose scan finds a @Mod class is used and only one mod is
            // returned, whereas the loader loads every mod it finds.
            for (var url : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                String path = url.toString();
                Path root = path.startsWith("jar:")
                        ? Path.of(java.net.URI.create(path.substring(4, path.indexOf("!/"))))
                        : Path.of(url.toURI()).getParent().getParent();
                List<Class<?>> mods = annotated(root, net.neoforged.fml.common.Mod.class, loader);
                if (!mods.isEmpty()) return mods.getFirst();
            }
        } catch (IOException | URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        // A development run whose classes and resources lie in separate folders.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            List<Class<?>> mods = entry.isEmpty() ? List.of() : annotated(Path.of(entry), net.neoforged.fml.common.Mod.class, loader);
            if (!mods.isEmpty()) return mods.getFirst();
        }
        throw new IllegalStateException("No @Mod class on the class path");
    }

    public static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void check(byte[] bytes, String file, byte[] marker, Class<? extends Annotation> annotation,
            ClassLoader loader, List<Class<?>> found) {
        if (file.endsWith("module-info.class") || file.endsWith("package-info.class") || !contains(bytes, marker)) return;
        try {
            // Unlike the NeoForge loader, which reads annotations from the class bytes without
            // loading any class, this loads each class whose bytes contain the annotation
            // descriptor, without running its static initialisers, and asks reflection whether the
            // annotation is present.
            Class<?> type = Class.forName(file.substring(0, file.length() - ".class".length()), false, loader);
            if (type.isAnnotationPresent(annotation)) found.add(type);
        } catch (ClassNotFoundException | LinkageError ex) {
            throw new IllegalStateException("Cannot load " + file, ex);
        }
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) if (bytes[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }
}
