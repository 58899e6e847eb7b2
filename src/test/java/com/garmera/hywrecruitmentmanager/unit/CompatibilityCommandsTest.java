/*
 * Runs /hyrm catalog and /hyrm export against the recruitment configs the test host loads, and
 * checks their output exactly. The catalog prints each of seven categories with a unit count in a
 * fixed order, and naming one category lists its units with their faction. The export test reads
 * the written JSON back and checks the same category shape, the two factions and the per-player
 * boss and miniboss limits.
 */
package com.garmera.hywrecruitmentmanager.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** /hyrm catalog and /hyrm export over the sample recruitment configs of example/recruitment. */
class CompatibilityCommandsTest {
    private final ExampleHost host = TestHost.get();

    @Test
    void catalogListsTheSampleRecruitmentCategories() {
        // ranged_infantry is second in this order, which the export test relies on when it reads
        // categories at index 1.
        assertEquals(List.of("melee_infantry: 0", "ranged_infantry: 2", "melee_cavalry: 1", "ranged_cavalry: 0",
                "siege: 0", "worker: 0", "special: 0"), host.run("/hyrm catalog"));
        assertEquals(List.of("ranged_infantry: 2", "  longbowman [english] — 1", "  crossbowman [french] — 1"),
                host.run("/hyrm catalog ranged_infantry"));
    }

    @Test
    void exportWritesTheCompatibilityReport() throws Exception {
        Path file = host.server.m_129843_(LevelResource.f_78182_).resolve("hyrm/compatibility-report.json");
        // Deleting first means the read below can only see a file written by this run of the
        // command.
        Files.deleteIfExists(file);
        // The message carries the absolute, normalized path of the written file.
        assertEquals(List.of("Exported to " + file.toAbsolutePath().normalize()), host.run("/hyrm export"));
        JsonObject report = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject recruitment = report.getAsJsonObject("recruitment");
        assertEquals(7, recruitment.getAsJsonArray("categories").size());
        assertEquals(2, recruitment.getAsJsonArray("factions").size());
        // Index 1 matches the catalog order, where ranged_infantry lists two units.
        assertEquals("ranged_infantry", recruitment.getAsJsonArray("categories").get(1).getAsJsonObject().get("id").getAsString());
        assertEquals(2, recruitment.getAsJsonArray("categories").get(1).getAsJsonObject().getAsJsonArray("units").size());
        assertEquals(1, report.getAsJsonObject("limits").get("bossesPerPlayer").getAsInt());
        assertEquals(3, report.getAsJsonObject("limits").get("minibossesPerPlayer").getAsInt());
    }
}
