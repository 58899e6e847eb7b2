/*
 * Spawns units through TemplateSpawner.spawnRecruitment and checks what arrives. A template scale
 * is applied on the server and reaches the client's copy after one client tick. A type whose spawn
 * setup seats a rider comes without that rider. A horse with the default tame mode stays untamed.
 * Each test lays its own floor, collects the mobs within 8 blocks of its anchor and discards them
 * in a finally block.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ScaleRuntimeTest {
    private final ExampleHost host = TestHost.get();

    private static UnitTemplate giant(double scale) {
        return template(new EntitySpec("minecraft:zombie", true, Map.of(), Map.of(), scale, 0));
    }

    /**
     * Wraps any EntitySpec in the same template, so the tests differ only in the entity spec.
     */
    private static UnitTemplate template(EntitySpec unit) {
        return new UnitTemplate("hyw_recruitment_manager:tpreview_giant", "Giant", UnitCategory.MELEE_INFANTRY, "english",
                unit, null, SeatSpec.AUTO,
                List.of(new CostOption("Arrows", List.of(new CostOption.ItemCost("minecraft:arrow", 3)))), 5, 10,
                UnitRank.NORMAL, null);
    }

    /** A zombie whose spawn setup seats a fresh zombie on it, as natural jockeys come. */
    static final class JockeyZombie extends Zombie {
        /**
         * A test-only type under hyrm_test:jockey_zombie with the builder size 0.6 by 1.95. The
         * first test adds it to the entity registry, since this declaration alone does not.
         */
        static final EntityType<JockeyZombie> TYPE = EntityType.Builder.<JockeyZombie>m_20704_(JockeyZombie::new,
                MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("hyrm_test:jockey_zombie");

        JockeyZombie(EntityType<JockeyZombie> type, Level level) {
            super(type, level);
        }

        @Override
        public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType type,
                SpawnGroupData data, CompoundTag tag) {
            // The rider is made and seated before the superclass setup runs. The first test then
            // expects the spawned jockey to arrive alone.
            Zombie rider = EntityType.f_20501_.m_20615_(m_9236_());
            rider.m_6034_(m_20185_(), m_20186_(), m_20189_());
            rider.m_20329_(this);
            return super.m_6518_(level, difficulty, type, data, tag);
        }
    }

    @Test
    void aTemplateSpawnWithNaturalJockeysOffComesWithoutItsRider() {
        // Without the registry entry, the template's hyrm_test:jockey_zombie id would not resolve
        // to this type.
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("hyrm_test:jockey_zombie"), JockeyZombie.TYPE);
        // Each test lays its floor at x -6 to 6 in its own z range (256 to 268, 224 to 236, 240 to
        // 252), so spawns from different tests never share ground.
        TestHost.floor(-6, 6, 256, 268, false);
        Vec3 anchor = new Vec3(0.5, 64, 262.5);
        assertTrue(TemplateSpawner.spawnRecruitment(host.level, anchor, host.player.m_20148_(),
                template(EntitySpec.defaults("hyrm_test:jockey_zombie")), false, host.player.m_20148_()));
        List<Mob> spawned = host.level.m_6443_(Mob.class, new AABB(anchor, anchor).m_82400_(8), mob -> true);
        try {
            // Only one entity type, the jockey's, may be in the box; a rider zombie left in the
            // level would add a second entry.
            assertEquals(List.of(JockeyZombie.TYPE), spawned.stream().map(Mob::m_6095_).toList(), "the rider came along");
            assertTrue(spawned.get(0).m_20197_().isEmpty());
        } finally {
            spawned.forEach(Mob::m_146870_);
        }
    }

    @Test
    void recruitedTemplateUnitGetsTheTemplateScaleOnServerAndClient() {
        TestHost.floor(-6, 6, 224, 236, false);
        Vec3 anchor = new Vec3(0.5, 64, 230.5);
        assertTrue(TemplateSpawner.spawnRecruitment(host.level, anchor, host.player.m_20148_(), giant(2.0), false,
                host.player.m_20148_()));
        List<Mob> spawned = host.level.m_6443_(Mob.class, new AABB(anchor, anchor).m_82400_(8), mob -> true);
        try {
            assertEquals(1, spawned.size(), spawned.toString());
            Mob unit = spawned.get(0);
            assertEquals(EntityType.f_20501_, unit.m_6095_());
            assertEquals(2.0, ScaleRuntime.get(unit));
            // Scaled width is the type's base width doubled; for a zombie that is 0.6 × 2 = 1.2,
            // within 1e-4.
            assertEquals(EntityType.f_20501_.m_20680_().f_20377_ * 2, unit.m_20205_(), 1e-4, "the scaled width");

            // The client's copy as the add-entity packet makes it; the scale packet waits for it (PendingUnitSync).
            Mob seen = EntityType.f_20501_.m_20615_(host.client.f_91073_);
            // The copy takes the server unit's UUID and is added under the server's entity id, so
            // a packet addressed to that id finds it.
            seen.m_20084_(unit.m_20148_());
            host.client.f_91073_.m_104627_(unit.m_19879_(), seen);
            // Before the client ticks, the copy has the default scale of 1.0, so the 2.0 seen
            // afterwards must have come by packet.
            assertEquals(1.0, ScaleRuntime.get(seen));
            // One client tick delivers the waiting scale packet now that an entity with that id
            // exists.
            host.client.m_91398_();
            assertEquals(2.0, ScaleRuntime.get(seen), "the client's copy, from the ScalePacket");
            // The client copy's width then matches the server's scaled width.
            assertEquals(unit.m_20205_(), seen.m_20205_(), 1e-4);
        } finally {
            // The hand-added client copy is removed by id as well, so it does not linger in the
            // client level for later tests.
            spawned.forEach(mob -> host.client.f_91073_.m_171642_(mob.m_19879_(), Entity.RemovalReason.DISCARDED));
            spawned.forEach(Mob::m_146870_);
        }
    }

    @Test
    void templateHorseWithDefaultTameModeKeepsItsOwnUntamedState() {
        TestHost.floor(-6, 6, 240, 252, false);
        Vec3 anchor = new Vec3(0.5, 64, 246.5);
        // The horse id is in the hundred_years_war namespace, so that entity type must be
        // registered on the test host for this spawn to succeed.
        assertTrue(TemplateSpawner.spawnRecruitment(host.level, anchor, host.player.m_20148_(),
                template(EntitySpec.defaults("hundred_years_war:hyw_horse")), false, host.player.m_20148_()));
        List<AbstractHorse> spawned = host.level.m_6443_(AbstractHorse.class, new AABB(anchor, anchor).m_82400_(8), mob -> true);
        try {
            assertEquals(1, spawned.size(), spawned.toString());
            assertFalse(spawned.get(0).m_30614_(), "tame mode DEFAULT keeps the horse untamed");
        } finally {
            spawned.forEach(Mob::m_146870_);
        }
    }
}
