/*
 * Tests the /hyrm unit subcommands on a zombie that the constructor spawns at -90.5, 64, 0.5 and
 * that discard() removes after each test. The enlist helper runs the command with Player as the
 * owner name and checks only the confirmation, so the other tests can build on an enlisted unit.
 * Results are compared with UnitService, UnitRoster and the exported JSON, all keyed by the
 * zombie's id and the host player's id.
 */
package com.garmera.hywrecruitmentmanager.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The /hyrm unit commands: enlist, inspect, roster and export. */
class UnitCommandsTest {
    private final ExampleHost host = TestHost.get();
    /**
     * Field initialisers run before the constructor body, so zombie, id and player are all set
     * when the constructor places and adds the zombie.
     */
    private final Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
    private final UUID id = zombie.m_20148_();
    private final UUID player = host.player.m_20148_();

    UnitCommandsTest() {
        // This spot lies outside the x range of -60 to -40 that the selection tests use.
        zombie.m_6034_(-90.5, 64, 0.5);
        host.level.m_7967_(zombie);
    }

    @AfterEach
    void discard() {
        zombie.m_146870_();
    }

    private void enlist(String arguments) {
        // Enlisting for the name Player makes the host player the owner, as the identity check
        // below confirms with the host player's id.
        List<String> out = host.run("/hyrm unit enlist " + id + " Player " + arguments);
        assertTrue(out.get(0).contains(" enlisted for Player "), out.toString());
    }

    @Test
    void enlistMakesTheMobAUnitOfThePlayer() {
        // Arguments follow the order category, faction, rank; the helper leaves rank out, and
        // inspect then reports rank normal.
        List<String> out = host.run("/hyrm unit enlist " + id + " Player ranged_infantry french miniboss");
        assertEquals(1, out.size(), out.toString());
        assertTrue(out.get(0).endsWith(" enlisted for Player (ranged_infantry, faction french, rank miniboss)"), out.toString());
        UnitIdentity expected = new UnitIdentity(id, player, "french", UnitCategory.RANGED_INFANTRY, UnitRank.MINIBOSS);
        // The same identity must come back both from the entity through UnitService and from the
        // server's roster.
        assertEquals(expected, UnitService.resolve(zombie).orElseThrow().identity());
        assertEquals(expected, UnitRoster.get(host.server).find(id).orElseThrow());
    }

    @Test
    void inspectDescribesTheUnit() {
        enlist("melee_infantry english");
        List<String> out = host.run("/hyrm unit inspect " + id);
        assertEquals(1, out.size(), out.toString());
        // Only the start and end of the line are fixed: type, id, owner, category, faction, rank
        // and health 20.0/20.0 first, and the ownership flag last.
        assertTrue(out.get(0).startsWith("minecraft:zombie " + id + ": owner " + player
                + ", melee_infantry, faction english, rank normal, health 20.0/20.0, "), out.toString());
        assertTrue(out.get(0).endsWith("ownership consistent: true"), out.toString());
    }

    @Test
    void rosterCountsAndListsThePlayersUnits() {
        enlist("melee_cavalry english");
        UnitRoster roster = UnitRoster.get(host.server);
        List<String> out = host.run("/hyrm unit roster Player");
        // The expected line is built from the roster's own counts, because other tests may have
        // enlisted units for the same player; for the same reason the normal count is only
        // required to be at least 1.
        assertEquals("Player leads " + roster.count(player, UnitRank.NORMAL) + " units, "
                + roster.count(player, UnitRank.BOSS) + " bosses, "
                + roster.count(player, UnitRank.MINIBOSS) + " minibosses", out.get(0));
        assertTrue(roster.count(player, UnitRank.NORMAL) >= 1);
        assertTrue(out.contains(id + " [normal] english/melee_cavalry"), out.toString());
    }

    @Test
    void exportWritesTheUnitReport() throws Exception {
        enlist("siege french");
        // Each unit is exported to its own file named after its entity id under hyrm/units.
        Path file = host.server.m_129843_(LevelResource.f_78182_).resolve("hyrm/units/" + id + ".json");
        Files.deleteIfExists(file);
        assertEquals(List.of("Exported to " + file.toAbsolutePath().normalize()), host.run("/hyrm unit export " + id));
        JsonObject report = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(id.toString(), report.get("entityId").getAsString());
        assertEquals("minecraft:zombie", report.get("entityTypeId").getAsString());
        JsonObject identity = report.getAsJsonObject("identity");
        assertEquals(player.toString(), identity.get("ownerId").getAsString());
        assertEquals("french", identity.get("factionId").getAsString());
        // The report writes category and rank as upper-case names, while the commands take them in
        // lower case.
        assertEquals("SIEGE", identity.get("category").getAsString());
        assertEquals("NORMAL", identity.get("rank").getAsString());
        assertTrue(report.getAsJsonObject("hyw").get("ownershipConsistent").getAsBoolean());
    }
}
