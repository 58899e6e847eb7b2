package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** The combat area's ground (x 20..40) and the units and targets its tests place on it. */
final class CombatField {
    /**
     * Every entity spawned here is recorded so discardAll can remove it; entities created
     * elsewhere are not tracked.
     */
    private static final List<Entity> SPAWNED = new ArrayList<>();

    private CombatField() {
    }

    /** The shared host, with a stone floor under the combat area and nothing selected. */
    static ExampleHost host() {
        ExampleHost host = TestHost.get();
        // Floor from x 20 to 40 and z -8 to 8; the tests' distant targets at z 300 lie off it.
        TestHost.floor(20, 40, -8, 8, false);
        host.run("/hyrmselect clear");
        return host;
    }

    static <T extends Mob> T spawn(EntityType<T> type, double x, double z) {
        T mob = type.m_20615_(TestHost.get().level);
        mob.m_6034_(x, 64, z);
        TestHost.get().level.m_7967_(mob);
        SPAWNED.add(mob);
        return mob;
    }

    static Zombie zombie(double x, double z) {
        return spawn(EntityType.f_20501_, x, z);
    }

    /** A HYW militia soldier of that owner (null: nobody's). */
    static MilitiaEntity militia(double x, double z, UUID owner) {
        MilitiaEntity militia = HywEntityRegistry.MILITIA.get().m_20615_(TestHost.get().level);
        // The owner is set before the militia joins the level; a null owner leaves it nobody's.
        militia.m_30586_(owner);
        militia.m_6034_(x, 64, z);
        TestHost.get().level.m_7967_(militia);
        SPAWNED.add(militia);
        return militia;
    }

    /** A zombie enlisted for the player through the mod's own command. */
    static Zombie unit(double x, double z) {
        return TestHost.enlist(zombie(x, z));
    }

    /** Selects exactly these units through the mod's own command. */
    static void select(Entity... units) {
        // Clearing first makes the selection exactly the given units.
        TestHost.get().run("/hyrmselect clear");
        for (Entity unit : units) TestHost.get().run("/hyrmselect add " + unit.m_20148_());
    }

    /** The /hyrmcombat status row of a unit. */
    static String row(Entity unit, String stance, int orders, Entity target) {
        return unit.m_20148_() + ": stance " + stance + ", " + orders + " orders, target "
                + (target == null ? "-" : target.m_20148_().toString());
    }

    static void discardAll() {
        SPAWNED.forEach(Entity::m_146870_);
        SPAWNED.clear();
        // The selection is cleared too, so the next test starts with nothing selected.
        TestHost.get().run("/hyrmselect clear");
    }
}
