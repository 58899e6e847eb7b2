/*
 * Drives the custom skin flow end to end on the shared test host. A zombie is spawned near the
 * player, a CustomSkinScreen is built on the client's copy of it, and the Apply button is pressed;
 * then the server's queued tasks run and the client ticks once, so the request and its answer are
 * both handled. Setup moves the player into the test area and waits out the per-player request
 * limit. Teardown removes every spawned mob from the client and server levels and puts the player
 * back. One test follows an accepted skin to the unit, the screen's saver and the drawn texture;
 * the other checks refusals for a unit not enlisted and for one out of reach.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinScreen;
import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinTextures;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomSkinTest {
    private final ExampleHost host = TestHost.get();
    /**
     * Every mob made by zombie is kept here so clear() can remove it from both levels, whether the
     * test passed or not.
     */
    private final List<Mob> spawned = new ArrayList<>();
    /**
     * Where the player stood before the test, put back in clear() so later tests on the shared
     * host start from the same place.
     */
    private Vec3 playerStart;

    @BeforeEach
    void standInTheArea() {
        playerStart = host.player.m_20182_();
        host.player.m_6021_(0.5, 64, 210.5);
        host.client.m_91152_(null);
        // Each test sends skin requests, so without this wait a request from the previous test
        // could still count against the limit and get this test's request refused.
        waitOutTheRequestLimit();
    }

    /** The server takes one skin request per player every 5 ticks. */
    private void waitOutTheRequestLimit() {
        for (int tick = 0; tick < 5; tick++) host.run("");
    }

    @AfterEach
    void clear() {
        host.client.m_91152_(null);
        // Client copies are removed by entity id first, because the mobs in the list are the
        // server's objects.
        spawned.forEach(mob -> host.client.f_91073_.m_171642_(mob.m_19879_(), Entity.RemovalReason.DISCARDED));
        spawned.forEach(Mob::m_146870_);
        host.player.m_6021_(playerStart.f_82479_, playerStart.f_82480_, playerStart.f_82481_);
        // One tick so the removals and the move are processed before the next test.
        host.run("");
    }

    private static SkinSpec skin() {
        try {
            // A 64 by 64 image with one diagonal of pixels set is written as PNG, then as Base64
            // text, to form the skin payload. The only checked exception from writing to memory is
            // IOException, rethrown unchecked.
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 64; x++) image.setRGB(x, x, 0xFF8040C0);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", png);
            return new SkinSpec("knight.png", Base64.getEncoder().encodeToString(png.toByteArray()));
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /**
     * The player stands at x 0.5 on the row z 210.5, so x 2.5 puts a mob two blocks away and x
     * 16.5 sixteen blocks away; the second test uses the latter as out of reach. `enlist` decides
     * whether the player may control the mob.
     */
    private Mob zombie(double x, boolean enlist) {
        Mob mob = EntityType.f_20501_.m_20615_(host.level);
        mob.m_6034_(x, 64, 210.5);
        host.level.m_7967_(mob);
        spawned.add(mob);
        if (enlist) {
            TestHost.enlist(mob);
        }
        return mob;
    }

    /** Opens the appearance screen for the client's copy of the unit and presses Apply. */
    private CustomSkinScreen apply(Mob mob, SkinSpec skin, AtomicReference<SkinSpec> saved) {
        // One tick first, so the client has the new mob and can look it up by its entity id.
        host.run("");
        Mob seen = (Mob) host.client.f_91073_.m_6815_(mob.m_19879_());
        // The screen is built on the client's copy but carries the server mob's UUID, and the
        // AtomicReference's set method is the callback that records what the screen saves.
        CustomSkinScreen screen = new CustomSkinScreen(null, seen, skin, saved::set, mob.m_20148_());
        host.client.m_91152_(screen);
        // Apply is found by its label among the screen's children; orElseThrow fails the test if
        // no such button exists.
        Button apply = (Button) screen.m_6702_().stream()
                .filter(child -> child instanceof Button button && button.m_6035_().getString().equals("Apply"))
                .findFirst().orElseThrow();
        apply.m_5691_();
        // The server's queued packet tasks, then one client tick.
        host.server.m_18699_();
        host.client.m_91398_();
        return screen;
    }

    @Test
    void appliedSkinIsStoredOnTheUnitAndTheScreenReturns() {
        Mob mob = zombie(2.5, true);
        SkinSpec skin = skin();
        AtomicReference<SkinSpec> saved = new AtomicReference<>();

        apply(mob, skin, saved);

        // On the server the skin is read from the unit itself.
        assertEquals(skin, CustomSkinRuntime.skin(mob));
        assertEquals(skin, saved.get(), "the screen saved the accepted skin");
        // No current screen means it closed back to its parent, which was passed as null.
        assertNull(host.client.f_91080_, "the screen went back to its parent");
        Mob seen = (Mob) host.client.f_91073_.m_6815_(mob.m_19879_());
        assertEquals(skin, CustomSkinRuntime.skin(seen), "the client's copy, from the published unit settings");
        // LivingEntityRenderer.getRenderType's injector (ClientCustomSkinFadeMixin) draws the copy with this texture.
        ResourceLocation drawn = CustomSkinTextures.texture(seen);
        assertNotNull(drawn);
        assertEquals(CustomSkinTextures.texture(skin), drawn);
    }

    @Test
    void skinRequestsForUnitsThePlayerMayNotControlAreRefused() {
        SkinSpec skin = skin();
        AtomicReference<SkinSpec> saved = new AtomicReference<>();

        Mob stranger = zombie(2.5, false);
        CustomSkinScreen screen = apply(stranger, skin, saved);
        // A unit the player did not enlist keeps SkinSpec.DEFAULT.
        assertEquals(SkinSpec.DEFAULT, CustomSkinRuntime.skin(stranger));
        assertInstanceOf(CustomSkinScreen.class, host.client.f_91080_, "the screen stays open with the reason");
        assertEquals(screen, host.client.f_91080_);

        // The first request still counts against the 5 tick limit; without this wait the second
        // one could be refused for its rate instead of its distance, and the assertion would pass
        // for the wrong reason.
        waitOutTheRequestLimit();
        Mob far = zombie(16.5, true);
        apply(far, skin, saved);
        assertEquals(SkinSpec.DEFAULT, CustomSkinRuntime.skin(far), "out of reach");
        // Neither refused request reached the saver, so saved is still null.
        assertNull(saved.get());
    }
}
