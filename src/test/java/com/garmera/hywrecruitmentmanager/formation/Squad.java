package com.garmera.hywrecruitmentmanager.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** Zombies on a stone floor in the formation area (x in [-20,0]), enlisted and selected through the mod's commands. */
final class Squad implements AutoCloseable {
    private final ExampleHost host;
    /**
     * Every zombie spawned here, so close() can release and remove them all.
     */
    final List<Zombie> units = new ArrayList<>();

    Squad(ExampleHost host) {
        this.host = host;
        // Every squad uses the same floor at x -20 to 0, z -10 to 10, and starts from an empty
        // selection.
        TestHost.floor(-20, 0, -10, 10, false);
        host.run("/hyrmselect clear");
    }

    /** A plain zombie standing at x, 64, z. */
    Zombie spawn(double x, double z) {
        return spawn(new Zombie(EntityType.f_20501_, host.level), x, z);
    }

    Zombie spawn(Zombie zombie, double x, double z) {
        zombie.m_6034_(x, 64, z);
        host.level.m_7967_(zombie);
        units.add(zombie);
        return zombie;
    }

    /** A zombie at x, 64, z enlisted for the player and added to the player's selection. */
    Zombie enlist(double x, double z) {
        return enlist(spawn(x, z));
    }

    Zombie enlist(Zombie zombie) {
        List<String> out = host.run("/hyrm unit enlist " + zombie.m_20148_() + " Player melee_infantry english");
        // An exact reply check, so a failed enlist stops the test here rather than later.
        assertEquals(List.of("entity.minecraft.zombie enlisted for Player (melee_infantry, faction english, rank normal)"), out);
        host.run("/hyrmselect add " + zombie.m_20148_());
        return zombie;
    }

    @Override
    public void close() {
        host.run("/hyrmselect clear");
        // Reselects every unit so the clear reaches all their formations, whatever the test left
        // selected.
        units.forEach(zombie -> host.run("/hyrmselect add " + zombie.m_20148_()));
        host.run("/hyrmform clear");
        host.run("/hyrmselect clear");
        units.forEach(Zombie::m_146870_);
        // One more run so the removals are processed before the next test.
        host.run("");
    }
}
