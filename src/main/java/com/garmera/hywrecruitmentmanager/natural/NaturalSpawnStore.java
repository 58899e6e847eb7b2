/*
 * Keeps one spawn-rule library per server, stored as rule_*.json files in a directory and mirrored
 * in memory as id-to-rule and id-to-path maps. The constructor loads and checks every file, then
 * renames each to the name-based form that fileName gives. put and remove take the revision the
 * caller last read, refuse a stale one, and increment it after each change. Writes pass through a
 * temporary file and a move, and the size limits are checked before anything is written.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.garmera.hywrecruitmentmanager.editor.FactionLibrary;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class NaturalSpawnStore {
    /**
     * The limits are 262144 characters of compact JSON per rule, 4 MiB per file and 32 MiB for all
     * rule files together.
     */
    private static final int MAX_RULE_CHARACTERS = 262_144; private static final long MAX_FILE_BYTES = 4L << 20, MAX_LIBRARY_BYTES = 32L << 20;
    /**
     * The map holds servers weakly, so an entry does not keep its server in memory; forget removes
     * one explicitly.
     */
    private static final Map<MinecraftServer, NaturalSpawnStore> SERVERS = new WeakHashMap<>();
    private final Path directory; private final Map<String, NaturalSpawnRule> rules = new LinkedHashMap<>();
    private final Map<String, Path> paths = new HashMap<>();
    /**
     * Seeded from the clock at load time and then raised by one per successful put or remove.
     */
    private long revision;

    public NaturalSpawnStore(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.directory); long bytes = 0;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(this.directory, "rule_*.json")) {
                for (Path file : files) {
                    long size = Files.size(file);
                    // Loading stops at 256 rules, at any file over 4 MiB, or once the running byte
                    // total passes 32 MiB.
                    if (rules.size() >= 256 || size > MAX_FILE_BYTES || (bytes += size) > MAX_LIBRARY_BYTES)
                        throw new IllegalStateException("Natural spawn library is too large.");
                    // Re-serialising compactly makes the character limit in parse measure content
                    // rather than pretty-print whitespace.
                    String compact = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).toString();
                    NaturalSpawnRule rule = parse(compact); String filename = file.getFileName().toString();
                    // The file must be rule_<id>.json or end in _<id>.json. Two files with the
                    // same id also abort loading, and no store is created.
                    if ((!filename.equals("rule_" + rule.id() + ".json") && !filename.endsWith("_" + rule.id() + ".json"))
                            || rules.putIfAbsent(rule.id(), rule) != null) throw new IllegalStateException("Conflicting natural spawn rule file.");
                    paths.put(rule.id(), file);
                }
            }
            // Rename loaded files to the name-based scheme.
            for (NaturalSpawnRule rule : rules.values()) {
                // A renamed rule gets a new filename here; files whose names already match are
                // left in place.
                Path previous = paths.get(rule.id()), named = this.directory.resolve(fileName(rule));
                if (!previous.equals(named)) { move(previous, named); paths.put(rule.id(), named); }
            }
            revision = System.currentTimeMillis();
        } catch (IOException invalid) { throw new IllegalStateException("Cannot load natural spawn library; existing files are preserved.", invalid); }
    }
    /**
     * Uses the path in the hyrm.naturalLibrary property if it is set; otherwise uses
     * natural_spawns beside the faction library directory.
     */
    public static NaturalSpawnStore get(MinecraftServer server) { return SERVERS.computeIfAbsent(server, s -> new NaturalSpawnStore(
            System.getProperty("hyrm.naturalLibrary") == null
                    ? FactionLibrary.configured().directory().getParent().resolve("natural_spawns")
                    : Path.of(System.getProperty("hyrm.naturalLibrary")))); }
    public static void forget(MinecraftServer server) { SERVERS.remove(server); }
    public long revision() { return revision; }
    public List<NaturalSpawnRule> rules() { return List.copyOf(rules.values()); }
    public NaturalSpawnRule find(String id) { return rules.get(id); }
    public static String fileName(NaturalSpawnRule rule) {
        // "Bandit Camp #2" becomes "bandit_camp_2": each run of non-letters and non-digits becomes
        // one underscore, and underscores at either end are trimmed.
        String slug = rule.name().toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "_").replaceAll("^_+|_+$", "");
        if (slug.isEmpty()) slug = "spawn_group"; if (slug.length() > 48) slug = slug.substring(0, 48);
        return "rule_" + slug + "_" + rule.id() + ".json";
    }
    private static void move(Path source, Path target) throws IOException {
        // Falls back to a plain replacing move on file systems that cannot move atomically.
        try { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
    }
    public static NaturalSpawnRule parse(String json) {
        if (json.length() > MAX_RULE_CHARACTERS) throw new IllegalArgumentException("Spawn group is too large.");
        NaturalSpawnRule result = TemplateCodec.GSON.fromJson(json, NaturalSpawnRule.class);
        // Gson yields null for input such as "null", which is turned into an exception here.
        return Objects.requireNonNull(result, "Missing spawn rule");
    }
    public void put(long expected, NaturalSpawnRule rule) {
        if (expected != revision) throw new IllegalArgumentException("Spawn settings changed. Reopen this screen.");
        if (!rules.containsKey(rule.id()) && rules.size() >= 256) throw new IllegalArgumentException("Natural spawn rule limit reached.");
        // The rule is serialised and then parsed back, so one that would fail to load (for example
        // over the character limit) is refused before any file is written.
        String json = TemplateCodec.GSON.toJson(rule); parse(json);
        JsonElement tree = JsonParser.parseString(json);
        String pretty = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(tree) + "\n";
        Path target = directory.resolve(fileName(rule)), previous = paths.get(rule.id());
        Path temporary = directory.resolve(".rule_" + rule.id() + ".tmp");
        try { long projectedBytes = pretty.getBytes(StandardCharsets.UTF_8).length;
            if (projectedBytes > MAX_FILE_BYTES) throw new IllegalArgumentException("Spawn group file is too large.");
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "rule_*.json")) {
                // The target and previous files are about to be replaced, so only the other rule
                // files count toward the 32 MiB total.
                for (Path file : files) if (!file.equals(target) && !file.equals(previous)) projectedBytes += Files.size(file);
            }
            if (projectedBytes > MAX_LIBRARY_BYTES) throw new IllegalArgumentException("Natural spawn library is too large.");
            Files.writeString(temporary, pretty, StandardCharsets.UTF_8); move(temporary, target);
            // When a rename changed the filename, the old file is deleted. If that fails, the new
            // file is removed and the error is rethrown, so at most one file holds the rule.
            if (previous != null && !previous.equals(target)) try { Files.delete(previous); }
            catch (IOException failed) {
                try { Files.deleteIfExists(target); } catch (IOException rollback) { failed.addSuppressed(rollback); }
                throw failed;
            }
        }
        catch (IOException failed) { throw new IllegalStateException("Cannot save natural spawn rule.", failed); }
        // Memory and revision change only after the disk write has succeeded.
        rules.put(rule.id(), rule); paths.put(rule.id(), target); revision++;
    }
    public void remove(long expected, String id) {
        // The id format is checked before the revision, so a malformed id fails even with a
        // current revision.
        UUID.fromString(id); if (expected != revision) throw new IllegalArgumentException("Spawn settings changed. Reopen this screen.");
        if (!rules.containsKey(id)) throw new IllegalArgumentException("Unknown spawn rule.");
        try { Files.delete(paths.get(id)); } catch (IOException failed) { throw new IllegalStateException("Cannot remove spawn rule.", failed); }
        rules.remove(id); paths.remove(id); revision++;
    }
}
