package com.garmera.hywrecruitmentmanager.mounts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * The mounts area (x 60..80): zombie soldiers and HYW horses spawned there, enlisted for the player and selected
 * through the mod's own commands, and discarded after each test.
 */
final class MountField {
    /**
     * One host is shared by every test, so units must be discarded and the selection cleared after
     * each.
     */
    private final ExampleHost host = TestHost.get();
    private final List<Mob> spawned = new ArrayList<>();

    ExampleHost host() {
        return host;
    }

    Zombie zombie(double x, double z) {
        return spawn(new Zombie(EntityType.f_20501_, host.level), x, z);
    }

    HywHorseEntity horse(double x, double z) {
        return spawn(HywEntityRegistry.HYW_HORSE.get().m_20615_(host.level), x, z);
    }

    <T extends Mob> T spawn(T mob, double x, double z) {
        // Every spawn stands at y 64.
        mob.m_6034_(x, 64.0, z);
        host.level.m_7967_(mob);
        // Recorded so that clear() discards the mob even if the test fails partway.
        spawned.add(mob);
        return mob;
    }

    /** Enlists the mob for the player with /hyrm unit enlist. */
    <T extends Mob> T owned(T mob, String category) {
        List<String> out = host.run("/hyrm unit enlist " + mob.m_20148_() + " Player " + category + " english");
        // If enlisting is refused, the test fails with the whole command output.
        assertTrue(out.get(0).contains("enlisted for Player"), out.toString());
        return mob;
    }

    /** Makes the unit the player's whole selection with /hyrmselect replace. */
    void select(Mob unit) {
        List<String> out = host.run("/hyrmselect replace " + unit.m_20148_());
        // A selection of exactly one unit is expected, with the reply worded "1 units selected".
        assertTrue(out.get(0).startsWith("1 units selected"), out.toString());
    }

    /** Discards everything spawned here and clears the selection. */
    void clear() {
        // Only mobs that went through spawn() are discarded here.
        spawned.forEach(Mob::m_146870_);
        spawned.clear();
        host.run("/hyrmselect clear");
    }
}
