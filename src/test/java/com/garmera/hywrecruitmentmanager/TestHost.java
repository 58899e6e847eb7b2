package com.garmera.hywrecruitmentmanager;

import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** The mod started once per test JVM, as the example starts it, on the example's sample recruitment configs. */
public final class TestHost {
    /**
     * There is one host per test JVM. Every test shares its server, client, level and player, so
     * tests use separate areas and remove what they spawn.
     */
    private static ExampleHost host;

    private TestHost() {
    }

    /**
     * Synchronized so that concurrent callers still start a single host.
     */
    public static synchronized ExampleHost get() {
        if (host == null) {
            try {
                host = ExampleHost.start(Path.of("example/recruitment"), Files.createTempDirectory("hyrm-test"));
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
        return host;
    }

    /** Lays a stone floor at y = 63 over x0..x1, z0..z1 of the server's level, and of the client's when asked. */
    public static void floor(int x0, int x1, int z0, int z1, boolean client) {
        ExampleHost host = get();
        // The client's level gets the floor too when a test needs the client to see it, for
        // example to pick blocks from the camera.
        for (Level level : client ? List.<Level>of(host.level, host.client.f_91073_) : List.<Level>of(host.level)) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /** Enlists the mob for the player as an english melee_infantry unit through /hyrm unit enlist. */
    public static <T extends Mob> T enlist(T mob) {
        // The command's output must confirm the enlistment, or the calling test fails here.
        List<String> out = get().run("/hyrm unit enlist " + mob.m_20148_() + " Player melee_infantry english");
        assertTrue(out.toString().contains("enlisted for Player"), out.toString());
        return mob;
    }

    /** The first widget of this type on the client's open screen that the test accepts. */
    public static <T> T widget(Class<T> type, Predicate<? super T> test) {
        for (GuiEventListener child : get().client.f_91080_.m_6702_()) {
            // Children are searched in the screen's order, so the first match wins.
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
        }
        throw new AssertionError("No such " + type.getSimpleName() + " on " + get().client.f_91080_);
    }
}
