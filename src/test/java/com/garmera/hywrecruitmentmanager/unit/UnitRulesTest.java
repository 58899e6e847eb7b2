/*
 * Exercises the unit rules through the host's command runner and live level. Each test spawns
 * zombies and enlists them for the test player with /hyrm unit enlist, then checks the printed
 * lines, the UnitRoster or the zombie's state. The host, its server and therefore the roster come
 * from TestHost.get and are not reset between tests. spawn records every zombie it makes so that
 * discard can hand them to m_146870_ after each test. Tests that need a unit template go through
 * templated, which edits a default zombie EntitySpec as JSON before enlisting. Rules that depend
 * on a tick are checked after host.run is called with an empty command.
 */
package com.garmera.hywrecruitmentmanager.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules under /hyrm unit enlist: per-player rank limits, rejections, and the roster's saved data; and the rules
 * a unit's own tick runs under.
 */
class UnitRulesTest {
    private final ExampleHost host = TestHost.get();
    /**
     * The test player's UUID, which keys the per-player rank counts read from the roster.
     */
    private final UUID player = host.player.m_20148_();
    private final List<Zombie> spawned = new ArrayList<>();

    @AfterEach
    void discard() {
        spawned.forEach(Zombie::m_146870_);
    }

    private Zombie spawn() {
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        // Each new zombie stands one block further along x than the previous one: the first at
        // -100.5, the second at -99.5, and so on, all at y 64 and z 2.5.
        zombie.m_6034_(-100.5 + spawned.size(), 64, 2.5);
        host.level.m_7967_(zombie);
        spawned.add(zombie);
        return zombie;
    }

    private List<String> enlist(Zombie zombie, String arguments) {
        // The command names the zombie by UUID and the owner as Player, followed by the caller's
        // words: category, the next word, and an optional rank. It returns the lines the command
        // printed.
        return host.run("/hyrm unit enlist " + zombie.m_20148_() + " Player " + arguments);
    }

    @Test
    void bossesAndMinibossesAreLimitedPerPlayer() {
        UnitRoster roster = UnitRoster.get(host.server);
        // Both limited ranks go through the same checks; the expected maximum is 1 for boss and 3
        // for miniboss.
        for (String rank : List.of("boss", "miniboss")) {
            UnitRank limited = UnitRank.fromId(rank);
            int limit = rank.equals("boss") ? 1 : 3;
            Zombie admitted = null;
            // The roster outlives a single test, so the loop only enlists until the count reaches
            // the limit. If earlier tests already filled it, admitted stays null and the re-enlist
            // check is skipped.
            while (roster.count(player, limited) < limit) {
                admitted = spawn();
                assertTrue(enlist(admitted, "melee_infantry english " + rank).get(0).contains(" enlisted for Player "));
            }
            Zombie refused = spawn();
            // The refusal message carries the rank and the numeric maximum, for example "maximum
            // 3" for miniboss.
            assertEquals(List.of("Unit command failed: Managed " + rank + " limit reached for this player (maximum " + limit + ")"),
                    enlist(refused, "melee_infantry english " + rank));
            // A refused enlist must leave nothing behind: the mob does not resolve as a unit, and
            // the count below stays at the limit.
            assertTrue(UnitService.resolve(refused).isEmpty());
            assertEquals(limit, roster.count(player, limited));
            // A unit already holding the rank may be enlisted again at the limit.
            if (admitted != null) assertTrue(enlist(admitted, "special english " + rank).get(0).contains(" enlisted for Player "));
            // Normal units have no limit, and a refused mob may still join as one.
            assertTrue(enlist(refused, "melee_infantry english").get(0).contains(" enlisted for Player "));
        }
    }

    @Test
    void unknownCategoriesRanksAndTargetsAreRejected() {
        Zombie zombie = spawn();
        // The unknown category is reported first; the next line uses a valid category so that the
        // rank check is what fails.
        assertEquals(List.of("Unit command failed: Unknown unit category: archers"), enlist(zombie, "archers english"));
        assertEquals(List.of("Unit command failed: Unknown unit rank: king"), enlist(zombie, "melee_infantry english king"));
        assertEquals(List.of("Unit command failed: This entity is not a managed Mob unit"),
                host.run("/hyrm unit inspect " + zombie.m_20148_()));
        // A failed enlist must also leave no roster entry for the zombie.
        assertTrue(UnitRoster.get(host.server).find(zombie.m_20148_()).isEmpty());
        // Here the target is the player named Player, not a UUID of a mob, so enlisting is refused
        // for the entity's type.
        assertEquals(List.of("Unit command failed: Only Mob entities can become managed units"),
                host.run("/hyrm unit enlist Player Player melee_infantry english"));
        // The catalog command reports its own error without the "Unit command failed:" prefix.
        assertEquals(List.of("Unknown recruitment category: archers"), host.run("/hyrm catalog archers"));
    }

    @Test
    void unitsOfOneOwnerAreAllies() {
        Zombie first = spawn(), second = spawn();
        enlist(first, "melee_infantry english");
        enlist(second, "melee_infantry english");
        // The relation is checked in both directions, so each unit must report the other as an
        // ally.
        assertTrue(first.m_7307_(second) && second.m_7307_(first));
    }

    @Test
    void theRosterSurvivesASaveAndReload() {
        Zombie zombie = spawn();
        enlist(zombie, "ranged_cavalry french miniboss");
        UnitRoster live = UnitRoster.get(host.server);
        // The level's data storage is written out before a second storage is opened, so the reload
        // reads what is on disk.
        host.level.m_8895_().m_78151_();
        // A separate DimensionDataStorage over the world's data folder; it shares no memory with
        // the live roster.
        DimensionDataStorage reloaded = new DimensionDataStorage(
                host.server.m_129843_(LevelResource.f_78182_).resolve("data").toFile());
        // UnitRoster::load reads the file saved under DATA_NAME. UnitRoster::new is the fallback
        // when nothing was saved, and an empty roster would fail the find below.
        UnitRoster loaded = reloaded.m_164861_(UnitRoster::load, UnitRoster::new, UnitRoster.DATA_NAME);
        assertTrue(loaded.find(zombie.m_20148_()).isPresent());
        // Entries are compared as lists, so the reloaded roster must give equal entries in the
        // same order.
        assertEquals(List.copyOf(live.entries()), List.copyOf(loaded.entries()));
    }

    /** A unit enlisted for the player with a zombie template whose behavior the caller sets. */
    private Zombie templated(Consumer<JsonObject> behavior) {
        Zombie zombie = spawn();
        // The defaults are turned into a JSON tree so the caller can edit its "behavior" object.
        // The tree is then parsed back into an EntitySpec and marked on the zombie before it is
        // enlisted.
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
        behavior.accept(spec.getAsJsonObject("behavior"));
        NativeTemplateSettings.mark(zombie, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        enlist(zombie, "melee_infantry english");
        return zombie;
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared on the exact class, which is why callers
        // pass BossEvent.class rather than the bar's own class.
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void aTemplatesBossBarShowsTheUnitsNameAndHealthToThePlayer() throws ReflectiveOperationException {
        Zombie boss = templated(behavior -> behavior.addProperty("showBossBar", true));
        Zombie plain = templated(behavior -> { });
        boss.m_6593_(Component.m_237113_("Captain"));
        // Health is set to half of m_21233_'s value, so the bar is expected to show progress 0.5.
        boss.m_21153_(boss.m_21233_() / 2);
        host.run("");
        ServerBossEvent bar = UnitBossBars.customBar(boss);
        assertEquals("Captain", ((Component) field(BossEvent.class, bar, "name")).getString());
        assertEquals(0.5F, (float) field(BossEvent.class, bar, "progress"), 1e-6);
        // The bar's player set must hold exactly the owning test player.
        assertEquals(List.of(host.player), List.copyOf(bar.m_8324_()));
        assertNull(UnitBossBars.customBar(plain), "a default unit has no bar");
    }

    @Test
    void keepAwakeWakesASleepingUnit() throws ReflectiveOperationException {
        Zombie sleeper = templated(behavior -> behavior.getAsJsonObject("extensions").addProperty("keepAwake", true));
        // Put to bed as the game's sleeping would (the stand-in has no bed or sleep AI).
        var bed = LivingEntity.class.getDeclaredField("sleepingPos");
        bed.setAccessible(true);
        // sleepingPos is private on LivingEntity, so reflection sets it to the sleeper's own block
        // position.
        bed.set(sleeper, sleeper.m_20183_());
        // The zombie must read as asleep before the run; otherwise the false result after it would
        // prove nothing.
        assertTrue(sleeper.m_5803_());
        host.run("");
        assertFalse(sleeper.m_5803_(), "the unit was woken");
    }

    @Test
    void aUnitWithDropLootOffDropsNoExperienceWhenAStrangerKillsIt() {
        // A player with a random UUID, so it is never the unit's owner.
        ServerPlayer stranger = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Stranger"));
        for (boolean dropLoot : List.of(true, false)) {
            Zombie unit = templated(behavior -> behavior.addProperty("dropLoot", dropLoot));
            // The search box is taken from the living unit's bounding box, grown by one block on
            // every side.
            AABB around = unit.m_20191_().m_82400_(1);
            // A 1000-point blow from the stranger's player damage source; hurt must report that it
            // landed.
            assertTrue(unit.m_6469_(host.level.m_269111_().m_269333_(stranger), 1000), "the stranger's blow");
            List<ExperienceOrb> orbs = host.level.m_6443_(ExperienceOrb.class, around, orb -> true);
            // Orbs are removed after counting. Zombies spawned one block apart have overlapping
            // boxes, so without this the second pass would see the first pass's orbs.
            orbs.forEach(ExperienceOrb::m_146870_);
            // Orbs are expected exactly when dropLoot is true.
            assertEquals(dropLoot, !orbs.isEmpty(), "Drop loot " + dropLoot);
        }
    }

    @Test
    void anEffectAUnitGivesRecordsItsOriginOnTheVictimUntilTheEffectIsRemoved() {
        Zombie unit = spawn(), victim = spawn();
        enlist(unit, "melee_infantry english");
        // Weakness is given with the enlisted unit as its source; the victim itself is not
        // enlisted.
        victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 200), unit);
        CompoundTag origins = victim.getPersistentData().m_128469_("hyw_recruitment_manager:effect_spawn_origins");
        // The origin is stored under the effect's id in the victim's persistent data, with the
        // unit's UUID as "source".
        assertEquals(unit.m_20148_(), origins.m_128469_("minecraft:weakness").m_128342_("source"));
        // Removing the effect must also delete its origin entry.
        victim.m_21195_(MobEffects.f_19613_);
        assertFalse(victim.getPersistentData().m_128469_("hyw_recruitment_manager:effect_spawn_origins")
                .m_128441_("minecraft:weakness"), "the origin outlived the effect");
    }

    @Test
    void anExplosionOfAUnitWithGriefingOffDestroysNoBlocks() {
        Zombie unit = spawn();
        enlist(unit, "melee_infantry english");
        // The enlisted unit has no template here, while the second source is a fresh zombie that
        // was never enlisted. Only the unit's explosion is expected to lose its blocks.
        for (Zombie source : List.of(unit, spawn())) {
            Explosion explosion = new Explosion(host.level, source, source.m_20185_(), 64, 2.5, 3);
            // One block is placed in the explosion's block list so there is something to strip.
            explosion.m_46081_().add(new BlockPos(-100, 63, 2));
            // The Detonate event is posted directly instead of running the explosion, so the test
            // only checks what listeners do to the block list.
            MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(host.level, explosion, new ArrayList<>()));
            assertEquals(source == unit, explosion.m_46081_().isEmpty(), "blocks left to destroy");
        }
    }

    @Test
    void aUnitWithGriefingOffChangesNoBlockInItsOwnTick() {
        Zombie unit = spawn();
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
        spec.getAsJsonObject("behavior").addProperty("mobGriefing", false);
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        enlist(unit, "melee_infantry english");
        BlockPos pos = new BlockPos(-100, 70, 2);
        BlockState stone = Blocks.f_50069_.m_49966_();

        // ServerLevel.tickNonPassenger's injector (PreviewPauseMixin) runs the unit's tick in its frame;
        // Level.setBlock's injector (ManagedGriefingMixin) asks before each change.
        AtomicBoolean denied = new AtomicBoolean();
        ManagedSpawnContext.tick(unit, () -> denied.set(ManagedGriefing.denySet(host.level, pos, stone)));
        assertTrue(denied.get());
        // The same call outside the tick is not denied, so the denial comes from the unit's tick
        // context rather than from the position or block.
        assertFalse(ManagedGriefing.denySet(host.level, pos, stone), "outside the unit's tick");
    }
}
