/*
 * Keeps the faction library as one JSON document, which is a `Saved` snapshot of a
 * `TemplateStore`. `configured` picks the directory. `save` copies the store's lists into a
 * `Saved` record, writes them to the journal, flushes it, and moves it over the library file.
 * `load` first settles any leftover journal, then rebuilds a store by replaying factions and
 * templates, the archive, tombstones, native levels, and finally the stored revision. Both methods
 * use the same fixed journal name in one directory.
 */
package com.garmera.hywrecruitmentmanager.editor;

import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The faction library shared by every world: one JSON file in {@link #directory()} ({@code -Dhyrm.library} or the
 * config folder). Each save is written to a journal first and then moved over the library; {@link #load()} finishes
 * a complete journal left by an interrupted save and drops a partial one.
 */
public final class FactionLibrary {
    private static final String FILE = "library.json", JOURNAL = "library.json.journal";
    /**
     * Uses the codec's own adapters, pretty-printed and without HTML escaping, so the file stays
     * readable and names with characters such as `<` are written as they are.
     */
    private static final Gson PRETTY = TemplateCodec.GSON.newBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path directory;

    /**
     * The field names of this record are the keys of the JSON file, so renaming one changes the
     * saved format.
     */
    private record Saved(long revision, List<FactionDefinition> factions, List<UnitTemplate> templates,
            List<String> deletedTemplates, List<String> deletedFactions, List<NativeSource> deletedNative,
            List<TrashedUnit> trash, List<FactionDefinition> archivedFactions,
            List<TemplateStore.NativeLevel> nativeLevels) {}

    private FactionLibrary(Path directory) {
        // Made absolute and normalized, so error messages and moves always name the same location.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static FactionLibrary configured() {
        String property = System.getProperty("hyrm.library");
        return new FactionLibrary(property != null ? Path.of(property)
                : FMLPaths.CONFIGDIR.get().resolve("hyw_recruitment_manager").resolve("library"));
    }

    public Path directory() {
        return directory;
    }

    public TemplateStore load() {
        Path file = directory.resolve(FILE), journal = directory.resolve(JOURNAL);
        try {
            Files.createDirectories(directory);
            // A journal that parses as a library is taken as complete and replaces the library
            // file. A save cut off after its write but before its move is finished this way. One
            // that fails to parse, for example truncated JSON, is deleted and the old library is
            // kept.
            if (Files.exists(journal)) {
                boolean complete;
                try {
                    read(Files.readString(journal, StandardCharsets.UTF_8));
                    complete = true;
                } catch (RuntimeException partial) {
                    complete = false;
                }
                if (complete) move(journal, file);
                else Files.delete(journal);
            }
            // With no library file, the result is an empty store.
            return Files.exists(file) ? read(Files.readString(file, StandardCharsets.UTF_8)) : new TemplateStore();
        } catch (IOException | RuntimeException failed) {
            throw new IllegalStateException("Cannot load the faction library " + file + "; its files are preserved.",
                    failed);
        }
    }

    public void save(TemplateStore store) {
        // The tombstone collections are copied, so the snapshot does not change if the store is
        // modified while it is written.
        Saved saved = new Saved(store.revision(), store.factions(), store.templates(),
                List.copyOf(store.deletedTemplates()), List.copyOf(store.deletedFactions()),
                List.copyOf(store.deletedNative()), store.trash(), store.archivedFactions(), store.nativeLevels());
        byte[] bytes = (PRETTY.toJson(saved) + "\n").getBytes(StandardCharsets.UTF_8);
        Path journal = directory.resolve(JOURNAL);
        try {
            Files.createDirectories(directory);
            try (FileChannel channel = FileChannel.open(journal, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                channel.write(ByteBuffer.wrap(bytes));
                // Forces content and metadata to storage before the move, so a journal that
                // reaches the library name is complete.
                channel.force(true);
            }
            move(journal, directory.resolve(FILE));
        } catch (IOException failed) {
            throw new IllegalStateException("Cannot save the faction library.", failed);
        }
    }

    private static TemplateStore read(String json) {
        Saved saved = TemplateCodec.GSON.fromJson(json, Saved.class);
        // Gson returns null for empty input; throwing here makes an empty journal count as
        // partial.
        if (saved == null) throw new IllegalArgumentException("Empty faction library");
        TemplateStore store = new TemplateStore();
        for (FactionDefinition faction : saved.factions()) store.faction(store.revision(), faction);
        for (UnitTemplate template : saved.templates()) store.put(store.revision(), template);
        // Archive, tombstones and native levels are applied after factions and templates, and the
        // library revision is set last.
        store.restoreArchive(saved.trash(), saved.archivedFactions());
        store.tombstones(saved.deletedTemplates(), saved.deletedFactions(), saved.deletedNative());
        store.nativeLevels(saved.nativeLevels());
        store.libraryRevision(saved.revision());
        return store;
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // Tries an atomic replace first, and falls back to a plain replace on file systems
            // that cannot move atomically.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
