/*
 * Tests the natural spawn editor and the spawner behind it. Rules are sent from the client through
 * NaturalNetwork together with the store revision they were read at. The server validates them,
 * stores them in NaturalSpawnStore and as files, and reports back on the open NaturalSpawnScreen,
 * whose message the tests read. The spawner then places armies for enabled rules near the player,
 * and armyOf finds them by rule id; further tests check a converted victim and a scout's
 * experience drop. Each test runs with the editor open, and settle spaces out the requests.
 */
package com.garmera.hywrecruitmentmanager.natural;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.FactionLibrary;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.natural.client.ClientNaturalSpawns;
import com.garmera.hywrecruitmentmanager.natural.client.NaturalSpawnScreen;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingConversionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NaturalSpawnTest {
    private final ExampleHost host = TestHost.get();

    /**
     * A rule for ground 150 to 200 blocks from the player (near the origin) at y 60 to 70: the test's stone strip at
     * x in [-20,20], z in [150,200], and any other test's floor in that ring, which the rule allows as well.
     */
    private static NaturalSpawnRule stripRule(boolean enabled, String dimension, List<String> biomes) {
        // A militia template with one cost option of 3 arrows, from which stripRule builds the
        // test rule.
        UnitTemplate template = new UnitTemplate("hyw_recruitment_manager:tnatural_raider", "Raider",
                UnitCategory.MELEE_INFANTRY, "english", EntitySpec.defaults("hundred_years_war:militia"), null, SeatSpec.AUTO,
                List.of(new CostOption("Arrows", List.of(new CostOption.ItemCost("minecraft:arrow", 3)))), 5, 10,
                UnitRank.NORMAL, null);
        // The defaults supply the id, join costs and members, while the ring, height and alignment
        // are set here.
        NaturalSpawnRule base = NaturalSpawnRule.defaults(template);
        return new NaturalSpawnRule(base.id(), "tnatural strip", enabled, 10, 1.0, 1, 4, dimension, biomes,
                60, 70, 0, 15, NaturalSpawnRule.Time.BOTH, 150, 200, NaturalSpawnRule.Alignment.HOSTILE, false,
                CombatStance.FREE_FIGHT, false, base.joinCosts(), 0, Map.of(), base.members(), "");
    }

    /** The editor takes one operation per player every two server ticks. */
    private void settle() {
        host.run("");
        host.run("");
    }

    private String status() {
        // Valid only while the editor is open, which the before and after methods ensure; any
        // other screen fails the cast.
        return ((NaturalSpawnScreen) host.client.f_91080_).message;
    }

    @BeforeEach
    void openEditor() {
        // Settling first keeps the open request clear of an operation left over from a previous
        // test.
        settle();
        // Opening is requested from the client, and the following ticks let the screen appear; it
        // is checked before the tests use it.
        ClientNaturalSpawns.open(null);
        host.run("");
        assertInstanceOf(NaturalSpawnScreen.class, host.client.f_91080_);
        host.run("");
    }

    @AfterEach
    void closeEditor() {
        // Closing and then settling leaves the next test a free slot for its first operation.
        host.client.m_91152_(null);
        settle();
    }

    private List<Mob> armyOf(NaturalSpawnRule rule) {
        List<Mob> army = new ArrayList<>();
        // Scans every entity the level holds; a mob counts as part of the rule's army only while
        // it is unclaimed and its policy names the rule's id.
        for (Entity entity : host.level.m_8583_())
            if (entity instanceof Mob mob && NaturalArmy.unclaimed(mob) && NaturalArmy.policy(mob).rule().equals(rule.id()))
                army.add(mob);
        return army;
    }

    @Test
    void savedRuleIsStoredAndTheSpawnerPlacesItsArmy() {
        TestHost.floor(-20, 20, 150, 200, false);
        NaturalSpawnStore store = NaturalSpawnStore.get(host.server);
        NaturalSpawnRule rule = stripRule(true, "minecraft:overworld", List.of());
        List<Mob> army = List.of();
        try {
            // Saves at the current store revision, and the answer reaches the screen after settle.
            NaturalNetwork.save(store.revision(), rule);
            settle();
            assertEquals("Natural spawn settings saved.", status());
            assertEquals(rule, store.find(rule.id()));
            // The rule's file lies in natural_spawns beside the faction library's directory, under
            // the name given by fileName.
            Path file = FactionLibrary.configured().directory().getParent().resolve("natural_spawns")
                    .resolve(NaturalSpawnStore.fileName(rule));
            assertTrue(Files.isRegularFile(file), file.toString());

            // Drives the server directly up to 1600 times, rescanning after each call until an
            // army of this rule appears.
            for (int tick = 0; tick < 1600 && army.isEmpty(); tick++) {
                host.server.m_5705_(() -> false);
                army = armyOf(rule);
            }
            assertFalse(army.isEmpty(), "no army spawned");
            Mob soldier = army.get(0);
            double distance = soldier.m_20182_().m_82554_(host.player.m_20182_());
            // The first soldier must be 150 to 200 blocks from the player and between y 60 and 70,
            // standing on a block for which m_60795_ is false.
            assertTrue(distance >= 150 && distance <= 200 && soldier.m_20186_() >= 60 && soldier.m_20186_() <= 70
                    && !host.level.m_8055_(soldier.m_20183_().m_7495_()).m_60795_(), soldier.m_20182_().toString());
            // The population record also counts the rule's army.
            assertTrue(NaturalPopulation.get(host.server).count(rule.id()) >= 1);

            // The save raised the revision, so the delete reads it again, since a request with an
            // older revision is refused as stale.
            NaturalNetwork.delete(store.revision(), rule.id());
            settle();
            assertEquals("Natural spawn settings saved.", status());
            assertNull(store.find(rule.id()));
            assertFalse(Files.exists(file));
        } finally {
            // The rule is removed only if it is still present, because a failure may come either
            // before or after the delete.
            if (store.find(rule.id()) != null) store.remove(store.revision(), rule.id());
            // Army members are discarded too, and one tick lets the removal take effect.
            armyOf(rule).forEach(Entity::m_146870_);
            host.run("");
        }
    }

    @Test
    void aCaptainsConvertedVictimTakesItsStanceAndLetsFriendlyPlayersHitIt() {
        TestHost.floor(-8, 8, -248, -232, false);
        NaturalSpawnRule strip = stripRule(true, "minecraft:overworld", List.of());
        // Keeps stripRule's id and strip values but spawns 2 to 6 blocks from the player, with
        // FRIENDLY alignment and the FREE_ROAM stance, through the constructor with three more
        // flags.
        NaturalSpawnRule rule = new NaturalSpawnRule(strip.id(), strip.name(), true, 10, 1.0, 1, 4, strip.dimension(),
                List.of(), 60, 70, 0, 15, NaturalSpawnRule.Time.BOTH, 2, 6, NaturalSpawnRule.Alignment.FRIENDLY, false,
                CombatStance.FREE_ROAM, false, strip.joinCosts(), 0, Map.of(), strip.members(), "", false, false, true);
        NaturalSpawnStore store = NaturalSpawnStore.get(host.server);
        Vec3 start = host.player.m_20182_();
        Zombie victim = new Zombie(EntityType.f_20501_, host.level);
        Zombie risen = new Zombie(EntityType.f_20501_, host.level);
        try {
            // The player is moved onto this test's floor so that the 2 to 6 block ring lies on it.
            host.player.m_6021_(0.5, 64, -239.5);
            NaturalNetwork.save(store.revision(), rule);
            settle();
            // Waits at most 40 ticks for the army, and get(0) below fails if none arrived.
            for (int tick = 0; tick < 40 && armyOf(rule).isEmpty(); tick++) host.run("");
            // A damage source built from the first army soldier stands for the captain's blow.
            DamageSource blow = host.level.m_269111_().m_269333_(armyOf(rule).get(0));
            victim.m_6034_(0.5, 64, -236.5);
            // The victim stands 3 blocks from the player, inside the floor.
            host.level.m_7967_(victim);
            // The captain's blow runs in the context that the injector at LivingEntity.hurt opens; then the victim converts.
            ManagedSpawnContext.enterDamageCallback(victim, blow);
            victim.m_6469_(blow, 1);
            // Each enterDamageCallback is paired with exitCallback once the hurt call returns.
            ManagedSpawnContext.exitCallback();
            risen.m_6034_(0.5, 64, -236.5);
            host.level.m_7967_(risen);
            // The conversion event is posted by hand, from the hurt victim to the newly added mob.
            MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Post(victim, risen));

            // The risen mob takes the rule's FREE_ROAM stance under the combat stance key.
            assertEquals("free_roam", risen.getPersistentData().m_128461_(CombatService.STANCE_KEY));
            // A hit from the player is accepted, so hurt returns true.
            assertTrue(risen.m_6469_(host.level.m_269111_().m_269333_(host.player), 1), "the friendly player's hit");
        } finally {
            store.remove(store.revision(), rule.id());
            armyOf(rule).forEach(Entity::m_146870_);
            victim.m_146870_();
            risen.m_146870_();
            // The player returns to the starting spot so that later tests measure from there.
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            host.run("");
        }
    }

    @Test
    void aScoutKilledByThePlayerDropsItsExperience() {
        TestHost.floor(-8, 8, -268, -252, false);
        // The scout uses the vanilla zombie spec instead of the militia one.
        UnitTemplate template = new UnitTemplate("hyw_recruitment_manager:tnatural_scout", "Scout",
                UnitCategory.MELEE_INFANTRY, "english", EntitySpec.defaults("minecraft:zombie"), null, SeatSpec.AUTO,
                List.of(new CostOption("Arrows", List.of(new CostOption.ItemCost("minecraft:arrow", 3)))), 5, 10,
                UnitRank.NORMAL, null);
        NaturalSpawnRule base = NaturalSpawnRule.defaults(template);
        // Same shape as stripRule, but with its own id, a 2 to 6 block ring, and 1, 1 in place of
        // 1, 4.
        NaturalSpawnRule rule = new NaturalSpawnRule(base.id(), "tnatural scout", true, 10, 1.0, 1, 1, "minecraft:overworld",
                List.of(), 60, 70, 0, 15, NaturalSpawnRule.Time.BOTH, 2, 6, NaturalSpawnRule.Alignment.HOSTILE, false,
                CombatStance.FREE_FIGHT, false, base.joinCosts(), 0, Map.of(), base.members(), "");
        NaturalSpawnStore store = NaturalSpawnStore.get(host.server);
        Vec3 start = host.player.m_20182_();
        try {
            host.player.m_6021_(0.5, 64, -259.5);
            NaturalNetwork.save(store.revision(), rule);
            settle();
            for (int tick = 0; tick < 40 && armyOf(rule).isEmpty(); tick++) host.run("");
            Mob scout = armyOf(rule).get(0);
            // 1000 damage from the player kills the scout in one blow, and hurt must accept it.
            assertTrue(scout.m_6469_(host.level.m_269111_().m_269333_(host.player), 1000), "the player's blow");
            // Orbs within one block of the scout's box are collected and discarded before the
            // assertion, so none are left in the world if it fails.
            List<ExperienceOrb> orbs = host.level.m_6443_(ExperienceOrb.class, scout.m_20191_().m_82400_(1), orb -> true);
            orbs.forEach(ExperienceOrb::m_146870_);
            assertFalse(orbs.isEmpty(), "no experience dropped");
        } finally {
            store.remove(store.revision(), rule.id());
            armyOf(rule).forEach(Entity::m_146870_);
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            host.run("");
        }
    }

    @Test
    void invalidOrStaleRulesAreRejectedAndNothingIsStored() {
        NaturalSpawnStore store = NaturalSpawnStore.get(host.server);
        // The revision and the rule ids are recorded so the end of the test can check that nothing
        // changed.
        long revision = store.revision();
        List<String> before = store.rules().stream().map(NaturalSpawnRule::id).toList();

        NaturalSpawnRule stale = stripRule(false, "minecraft:overworld", List.of());
        // A revision one behind the store's is stale, and the screen asks for the editor to be
        // reopened.
        NaturalNetwork.save(revision - 1, stale);
        settle();
        assertEquals("Spawn settings changed. Reopen this screen.", status());

        // The current revision passes, so the refusal here comes from the unknown dimension.
        NaturalNetwork.save(revision, stripRule(false, "minecraft:the_moon", List.of()));
        settle();
        assertEquals("Unknown dimension.", status());

        // The answer names the unknown biome id.
        NaturalNetwork.save(revision, stripRule(false, "minecraft:overworld", List.of("minecraft:no_such_biome")));
        settle();
        assertEquals("Unknown biome: minecraft:no_such_biome", status());

        // Two requests arrive in the same tick: the save is applied, the delete falls within the
        // two-tick spacing and is refused, and the screen shows the last answer.
        NaturalNetwork.save(revision, stale);
        NaturalNetwork.delete(revision, stale.id());
        host.run("");
        assertEquals("Please wait a moment and try again.", status());

        // The store revision rose by exactly one, from the save alone.
        assertEquals(revision + 1, store.revision(), "only the first of two quick requests is applied");
        // The save did store the disabled rule, so it is removed here, and the ids must then match
        // those from before, in the same order.
        store.remove(store.revision(), stale.id());
        assertEquals(before, store.rules().stream().map(NaturalSpawnRule::id).toList());
    }
}
