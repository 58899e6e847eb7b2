/*
 * Checks the mod's mixin configuration against the compiled classes. Every top-level class in the
 * mixin package that carries the Mixin annotation must be listed exactly once across the config's
 * mixins and client arrays, unless it is named in the optional inventory or is one of the
 * discovery markers. The second test requires each optional entry to name a compiled class and at
 * least one target. Both tests read their JSON through json(), and the class scan reads
 * annotations with ASM without loading the classes.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

class MixinConfigTest {
    /**
     * Mixin classes left out of the expected set: the config passes without listing them, and
     * listing one makes the equality check fail.
     */
    private static final Set<String> DISCOVERY_MARKERS =
            Set.of("ManagedDiscoveredContractMixin", "ManagedDiscoveredInterfaceContractMixin");

    @Test
    void configListsEveryNonOptionalMixinOnce() throws IOException, URISyntaxException {
        JsonObject config = json("/hyw_recruitment_manager.mixins.json").getAsJsonObject();
        assertEquals("com.garmera.hywrecruitmentmanager.mixin", config.get("package").getAsString());
        assertEquals("com.garmera.hywrecruitmentmanager.compat.ManagedSpeciesMixinPlugin", config.get("plugin").getAsString());
        List<String> listed = new ArrayList<>();
        // Both arrays go into one list, so a name that appears in both is caught by the duplicate
        // check.
        for (String list : new String[] {"mixins", "client"}) {
            for (JsonElement name : config.getAsJsonArray(list)) listed.add(name.getAsString());
        }
        Set<String> optional = new TreeSet<>();
        for (JsonElement entry : json("/hyw_recruitment_manager.optional-mixins.json").getAsJsonArray()) {
            optional.add(entry.getAsJsonObject().get("mixin").getAsString());
        }

        Set<String> expected = new TreeSet<>();
        // Finds the compiled mixin package on disk through HyrmMod's code source, so this works
        // only when the classes come from a directory; a jar location would have no such folder to
        // list.
        Path folder = Path.of(HyrmMod.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("com/garmera/hywrecruitmentmanager/mixin");
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // Nested and anonymous classes (a $ in the name) are skipped, so only top-level
                // classes are expected in the config.
                if (!name.endsWith(".class") || name.contains("$")) continue;
                // Drops the six characters of ".class", so XMixin.class becomes XMixin.
                String simple = name.substring(0, name.length() - 6);
                if (isMixin(file) && !optional.contains(simple) && !DISCOVERY_MARKERS.contains(simple)) expected.add(simple);
            }
        }
        // The set comparison catches missing and extra names; the size check that follows catches
        // duplicates, which the set would hide.
        assertEquals(expected, new TreeSet<>(listed));
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice");
    }

    @Test
    void optionalInventoryNamesMixinsWithStringTargets() throws IOException {
        JsonArray entries = json("/hyw_recruitment_manager.optional-mixins.json").getAsJsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            String mixin = entry.get("mixin").getAsString();
            // The path is relative to HyrmMod's package, so "mixin/" + name resolves inside the
            // mixin package.
            assertNotNull(HyrmMod.class.getResource("mixin/" + mixin + ".class"), mixin);
            assertTrue(entry.getAsJsonArray("targets").size() > 0, mixin);
        }
    }

    private static boolean isMixin(Path file) throws IOException {
        ClassNode node = new ClassNode();
        // SKIP_CODE parses only the class structure, which is enough for annotations, and the
        // class is never loaded.
        new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
        // The Mixin annotation can sit in either the invisible or the visible list, so both are
        // searched; either list is null when the class has no annotations of that kind.
        return Stream.of(node.invisibleAnnotations, node.visibleAnnotations)
                .filter(list -> list != null)
                .flatMap(List::stream)
                .anyMatch(annotation -> annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"));
    }

    private static JsonElement json(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource, so the assertion names the
        // resource instead of letting the parser fail.
        try (InputStream in = MixinConfigTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
