package com.garmera.hywrecruitmentmanager.selection;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

/** Units for the selection and movement tests, all inside x in [-60,-40] on a stone floor at y = 63. */
public final class AreaUnits {
    private AreaUnits() {
    }

    /** Lays the floor on the server level and on the client's copy of it, as the client would get the chunk. */
    public static void floor() {
        // z -10 to 10 covers the test units, such as (-45.5, 0.5) and (-47.5, 2.5).
        TestHost.floor(-60, -40, -10, 10, true);
    }

    /** A zombie standing at x, 64, z, not enlisted. */
    public static Zombie spawn(double x, double z) {
        ExampleHost host = TestHost.get();
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        // y 64 is the block above the floor at 63.
        zombie.m_6034_(x, 64, z);
        host.level.m_7967_(zombie);
        return zombie;
    }

    /** A zombie enlisted for the player through /hyrm unit enlist. */
    public static Zombie enlisted(double x, double z) {
        return TestHost.enlist(spawn(x, z));
    }

    /** The client's copy of a server entity, which entity tracking sends on the next tick. */
    public static Entity tracked(Entity server) {
        ExampleHost host = TestHost.get();
        // One tick for tracking to reach the client; the assertion fails if no copy arrived.
        host.run("");
        Entity copy = host.client.f_91073_.m_6815_(server.m_19879_());
        assertNotNull(copy, "the client was not told of " + server);
        return copy;
    }

    /** Where the mob's navigation leads, once its route search has given it a path (at most 20 ticks). */
    public static BlockPos pathTarget(Mob mob) {
        ExampleHost host = TestHost.get();
        // Stops as soon as a path exists, after at most 20 ticks.
        for (int i = 0; i < 20 && mob.m_21573_().m_26570_() == null; i++) {
            host.run("");
        }
        assertNotNull(mob.m_21573_().m_26570_(), "no path");
        return mob.m_21573_().m_26570_().m_77406_();
    }

    public static void discard(Entity... entities) {
        for (Entity entity : entities) {
            entity.m_146870_();
        }
        // Clears the selection so removed units are not left selected for the next test.
        TestHost.get().run("/hyrmselect clear");
    }
}
