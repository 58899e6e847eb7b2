/*
 * Indexes every class in the loaded mod files and keeps, from a bundled JSON inventory, only the
 * optional mixins with at least one target present. It then installs a wrapping bytecode provider
 * that narrows each kept mixin's @Mixin targets to the present ones. install must run first: it
 * fills PRESENT and sets indexed and selected, and mixins and canResolve read that shared static
 * state afterwards. A failure caught during install leaves selected empty, so no optional mixin is
 * reported.
 */
package com.garmera.hywrecruitmentmanager.compat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/** Installs optional compatibility mixins only for targets that are present. */
final class OptionalMixinCatalog {
    private static final String PREFIX =
            "com.garmera.hywrecruitmentmanager.mixin.";
    /**
     * Dotted binary names of every class found in the mod files; filled by install and read by
     * canResolve.
     */
    private static final Set<String> PRESENT = new HashSet<>();
    private static Map<String, List<String>> selected = Map.of();
    /**
     * Stays false until every mod root has been walked; until then canResolve accepts every name.
     */
    private static boolean indexed;

    /**
     * One inventory record as parsed by Gson: mixin is relative to PREFIX, client marks mixins
     * kept only on the client, and targets are compared against the dotted names in PRESENT.
     */
    private record Entry(String mixin, boolean client, List<String> targets) {
    }

    static void install() {
        try {
            for (ModFileInfo mod : FMLLoader.getLoadingModList().getModFiles()) {
                Path root = mod.getFile().getSecureJar().getRootPath();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(path -> {
                        // Windows separators are turned into '/', and the trailing '.class' (6
                        // characters) is cut, so com/x/Foo.class becomes com.x.Foo.
                        String name = root.relativize(path).toString().replace('\\', '/');
                        PRESENT.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    });
                }
            }
            indexed = true;
            try (InputStream stream = OptionalMixinCatalog.class
                    .getResourceAsStream("/hyw_recruitment_manager.optional-mixins.json")) {
                if (stream == null) throw new IOException("Missing optional mixin inventory");
                Entry[] entries = new Gson().fromJson(
                        new InputStreamReader(stream, StandardCharsets.UTF_8), Entry[].class);
                LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
                boolean client = FMLLoader.getDist() == Dist.CLIENT;
                for (Entry entry : entries) {
                    // Client-only entries are dropped when the running distribution is not the
                    // client.
                    if (entry.client() && !client) continue;
                    List<String> targets = availableTargets(entry.targets(), PRESENT);
                    // Entries with no present target are dropped; LinkedHashMap keeps inventory
                    // order.
                    if (!targets.isEmpty()) result.put(PREFIX + entry.mixin(), targets);
                }
                IMixinService service = MixinService.getService();
                // Replacing the service's private bytecodeProvider field routes the class nodes
                // Mixin loads through filter; a missing field lands in the catch and leaves
                // selected empty.
                Field providerField = service.getClass().getDeclaredField("bytecodeProvider");
                providerField.setAccessible(true);
                providerField.set(service, new PresentTargetProvider(
                        service.getBytecodeProvider(), result));
                selected = Collections.unmodifiableMap(result);
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException
                 | LinkageError unavailable) {
            // PRESENT and indexed keep whatever indexing already completed, so canResolve still
            // uses them after a later step fails.
            selected = Map.of();
            LogManager.getLogger().debug("Optional compatibility loading skipped", unavailable);
        }
    }

    static List<String> availableTargets(List<String> declared, Set<String> present) {
        // Keeps declared order and drops names that are not present; an empty result means the
        // mixin is skipped.
        return declared.stream().filter(present::contains).toList();
    }

    static boolean canResolve(String internalName) {
        // Takes internal, slash-separated names. Before indexing completes every name resolves;
        // afterwards game and JDK names are assumed present, and any other name must be in
        // PRESENT.
        return !indexed || internalName.startsWith("net/minecraft/")
                || internalName.startsWith("java/")
                || PRESENT.contains(internalName.replace('/', '.'));
    }

    static List<String> mixins() {
        // Names relative to PREFIX in inventory order; empty before install or after a failed one.
        return selected.keySet().stream().map(name -> name.substring(PREFIX.length())).toList();
    }

    private record PresentTargetProvider(
            IClassBytecodeProvider delegate,
            Map<String, List<String>> selected) implements IClassBytecodeProvider {
        @Override
        public ClassNode getClassNode(String name) throws IOException, ClassNotFoundException {
            return filter(name, delegate.getClassNode(name));
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers)
                throws IOException, ClassNotFoundException {
            return filter(name, delegate.getClassNode(name, runTransformers));
        }

        private ClassNode filter(String name, ClassNode node) {
            // Classes that are not selected mixins pass through untouched. For a selected mixin,
            // the targets value of its @Mixin annotation is replaced in place;
            // AnnotationNode.values alternates names and values, hence the step of two and the
            // value at i + 1. Class-literal value entries are not touched.
            List<String> present = selected.get(name.replace('/', '.'));
            if (present == null) return node;
            if (node.invisibleAnnotations != null) for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    for (int i = 0; i < annotation.values.size(); i += 2) {
                        if (annotation.values.get(i).equals("targets")) {
                            annotation.values.set(i + 1, new ArrayList<>(present));
                        }
                    }
                }
            }
            return node;
        }
    }
}
