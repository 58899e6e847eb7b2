/*
 * Checks that FactionLibrary, pointed at a temporary directory through the hyrm.library system
 * property, saves a store, and that on load it ignores a half-written journal, keeps the saved
 * factions and revision, and deletes the journal.
 */
package com.garmera.hywrecruitmentmanager.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FactionLibraryTest {
    @TempDir Path directory;

    @Test
    void savesThroughTheJournalAndDropsAPartialOne() throws IOException {
        // FactionLibrary.configured reads this property, so it is set first and cleared in finally
        // to keep other tests on their own library.
        System.setProperty("hyrm.library", directory.toString());
        try {
            FactionLibrary library = FactionLibrary.configured();
            TemplateStore store = new TemplateStore();
            store.faction(store.revision(), new FactionDefinition("vikings", "Vikings"));
            library.save(store);
            // A journal cut off mid-array, as an interrupted write would leave it; its revision 9
            // must not reach the loaded store.
            Files.writeString(directory.resolve("library.json.journal"), "{\"revision\": 9, \"factions\": [");
            TemplateStore loaded = library.load();
            assertEquals(List.of(new FactionDefinition("vikings", "Vikings")), loaded.factions());
            assertEquals(store.revision(), loaded.revision());
            assertFalse(Files.exists(directory.resolve("library.json.journal")));
        } finally {
            System.clearProperty("hyrm.library");
        }
    }
}
