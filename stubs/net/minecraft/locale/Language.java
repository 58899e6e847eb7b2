// Stand-in for Minecraft's Language (not the real class): en_us translations read once from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    /**
     * Nothing can replace the loaded instance, so the first load is returned for good. The game's
     * Language offers inject to swap in another one.
     */
    public static Language m_128107_() {
        Language loaded = instance;
        if (loaded == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                loaded = instance;
            }
        }
        return loaded;
    }

    public String m_6834_(String key) {
        return translations.getOrDefault(key, key);
    }

    public String m_118919_(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    /**
     * Reads en_us.json from every namespace found on the class path. The game's default Language
     * reads only the minecraft namespace's file.
     */
    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        Set<String> roots = new LinkedHashSet<>();
        try {
            for (Enumeration<URL> urls = loader.getResources("assets"); urls.hasMoreElements(); ) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    roots.add(((JarURLConnection) url.openConnection()).getJarFileURL().toURI().getPath());
                } else if (url.getProtocol().equals("file")) {
                    roots.add(Paths.get(url.toURI()).getParent().toString());
                }
            }
        } catch (IOException | URISyntaxException | ClassCastException e) {
            // fall back to the class path entries below
        }
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath().toString());
        }
        for (String root : roots) readRoot(Paths.get(root), result);
        return result;
    }

    private static void readRoot(Path root, Map<String, String> into) {
        try {
            if (Files.isDirectory(root)) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) return;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, into);
                        }
                    }
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (!LANG_FILE.matcher(entry.getName()).matches()) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            read(in, into);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read translations from " + root, e);
        }
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Values that are not JSON primitives are skipped, and %d or %f style format codes are
            // kept as written. The game rejects non-string values and rewrites such codes to %s.
            if (entry.getValue().isJsonPrimitive()) into.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
