/*
 * Drives the dig feature on a shared client and server host. The digger helper spawns a
 * player-owned militia beside a stone target, edits its template's blockBreaking mode and tiers
 * through the JSON form of EntitySpec, enlists it, and selects its client copy. One test goes
 * through the key and mouse path with the free camera. The other tests send DigNetwork requests
 * directly to check which orders the server refuses and that a block with nowhere to stand beside
 * it is skipped. Each test discards its unit and clears the selection in finally.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.breaking.client.DigKeys;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** The dig keys in the RTS view: a selected digger is sent to break the block the camera picks. */
class DigKeysTest {
    private static final BlockPos TARGET = new BlockPos(3, 64, -190);

    private final ExampleHost host = TestHost.get();

    /** A militia soldier of the player with that block breaking mode (and every tier allowed, or the default tiers), enlisted and selected on the client. */
    private MilitiaEntity digger(String mode, boolean everyTier) throws InterruptedException {
        // The floor covers x -10..10 and z -195..-185, which holds both the unit at z -190.5 and
        // TARGET at z -190.
        TestHost.floor(-10, 10, -195, -185, true);
        // The stone goes on the server level and the client level alike, so the camera pick on the
        // client finds the same block the server is asked to break.
        for (Level level : List.<Level>of(host.level, host.client.f_91073_)) {
            level.m_7731_(TARGET, Blocks.f_50069_.m_49966_(), 3);
        }
        MilitiaEntity unit = HywEntityRegistry.MILITIA.get().m_20615_(host.level);
        unit.m_30586_(host.player.m_20148_());
        unit.m_6034_(0.5, 64, -190.5);
        host.level.m_7967_(unit);
        // The spec is turned into a JsonObject so single fields can be set by name and then parsed
        // back for mark; the key names must match what TemplateCodec writes.
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("hundred_years_war:militia")).getAsJsonObject();
        JsonObject breaking = spec.getAsJsonObject("behavior").getAsJsonObject("blockBreaking");
        breaking.addProperty("mode", mode);
        if (everyTier) {
            // Every entry in tiers is enabled. With everyTier false the default tiers stay, and
            // the second test relies on those to refuse stone.
            for (JsonElement tier : breaking.getAsJsonArray("tiers")) tier.getAsJsonObject().addProperty("enabled", true);
        }
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        TestHost.enlist(unit);
        // One tick lets the client receive the new entity before its copy is looked up by network
        // id.
        host.run("");
        Mob copy = (Mob) host.client.f_91073_.m_6815_(unit.m_19879_());
        assertNotNull(copy, "the client was not told of the unit");
        host.run("/hyrmselect clear");
        ClientSelection.addEntities(List.of(copy));
        // The selection is cleared on the server and filled on the client. This check proves the
        // client's add reached SelectionService and holds this unit alone.
        assertEquals(List.of(unit.m_20148_()), SelectionService.snapshot(host.player).state().selected());
        host.run("");
        Thread.sleep(150);
        return unit;
    }

    /** A key press as HYW's router hands it over, plus what ClientRtsInputMixin adds at its return (no injectors run here). */
    private void press(KeyMapping mapping) {
        // Sends a press (action 1) and then a release (action 0), each passed first to HYW's
        // router and then to NativeRtsActions, in that order.
        for (int action : new int[]{1, 0}) {
            HywInputRouter.routeOwnedEvent(mapping.getKey(), action, 0, true);
            NativeRtsActions.routedKey(mapping.getKey(), action);
        }
    }

    /** A left click as the mouse mixin hands it to the dig selection. */
    private static void click() {
        ClientDigging.mouse(0, 1);
        ClientDigging.mouse(0, 0);
    }

    @Test
    void digKeysSendTheSelectedDiggerToBreakThePickedBlock() throws InterruptedException {
        MilitiaEntity unit = digger("DIG", true);
        Freecam.setEnabled(true);
        try {
            press(DigKeys.MODE);
            // MODE must switch the label to "Blocks"; the finally block toggles it back only while
            // it still reads so, so the mode does not carry into later tests.
            assertEquals("Blocks", ClientDigging.modeLabel());
            press(DigKeys.DIG);
            // Places the camera at (3.5, 70, -189.5), over the centre of TARGET's top face and six
            // blocks above it, with pitch 90 so it looks straight down.
            Freecam.getFreeCamera().m_7678_(3.5, 70, -189.5, 0, 90);
            click();
            click();
            host.run("");
            assertTrue(DigService.active(unit), "the server gave the unit the dig job");
            // Ticks at most 200 times, stopping early once the target block is gone.
            for (int i = 0; i < 200 && !host.level.m_8055_(TARGET).m_60795_(); i++) host.run("");
            assertTrue(host.level.m_8055_(TARGET).m_60795_(), "the block was dug");
        } finally {
            if (ClientDigging.modeLabel().equals("Blocks")) ClientDigging.toggleMode();
            ClientDigging.cancelPreview();
            Freecam.setEnabled(false);
            unit.m_146870_();
            host.run("/hyrmselect clear");
        }
    }

    /** A dig order for the target block as the client sends it, against the given selection revision; one tick. */
    private void send(long revision) {
        // The request holds the level's dimension id, a selection revision and the blocks to dig;
        // one tick lets the server handle it.
        DigNetwork.send(new DigNetwork.Request(host.level.m_46472_().m_135782_(), revision, List.of(TARGET)));
        host.run("");
    }

    private long revision() {
        // Reads the revision of the client's selection as it stands for an order; orElseThrow
        // fails the test if no selection is ready.
        return ClientSelection.readyForOrder(ClientSelection.orderIntent()).orElseThrow().state().revision();
    }

    @Test
    void digOrdersGoOnlyToDiggersAllowedTheBlockOnTheCurrentSelection() throws InterruptedException {
        MilitiaEntity digger = digger("DIG", true);
        try {
            // revision() - 1 names the selection before the current one, so the server must drop
            // the order.
            send(revision() - 1);
            assertFalse(DigService.active(digger), "an order for an outdated selection is dropped");
        } finally {
            digger.m_146870_();
        }
        // The default tiers are used here, so the same stone target is above what this unit may
        // break.
        MilitiaEntity weak = digger("DIG", false);
        try {
            send(revision());
            assertFalse(DigService.active(weak), "stone is above the default tiers");
        } finally {
            weak.m_146870_();
        }
        MilitiaEntity soldier = digger("OFF", true);
        try {
            send(revision());
            assertFalse(DigService.active(soldier), "a unit that does not dig gets no dig job");
            // The target is still stone, so no dig took place at all.
            assertFalse(host.level.m_8055_(TARGET).m_60795_());
        } finally {
            soldier.m_146870_();
            host.run("/hyrmselect clear");
        }
    }

    @Test
    void aBlockWithNowhereToStandBesideItIsSkippedAndTheOthersAreDug() throws InterruptedException {
        // Below the floor with nothing around it, nearer to the digger than the block over its head.
        BlockPos below = new BlockPos(0, 60, -191), above = new BlockPos(0, 67, -190);
        MilitiaEntity digger = digger("DIG", true);
        try {
            // Both blocks are placed on the server level only, because this order skips the client
            // pick and goes straight through DigNetwork.
            for (BlockPos pos : List.of(below, above)) host.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            DigNetwork.send(new DigNetwork.Request(host.level.m_46472_().m_135782_(), revision(), List.of(below, above)));
            // Waits up to 400 ticks for the reachable block. This passes only if the block that
            // cannot be reached does not hold the digger up for good.
            for (int i = 0; i < 400 && !host.level.m_8055_(above).m_60795_(); i++) host.run("");
            assertTrue(host.level.m_8055_(above).m_60795_(), "the block in reach was dug after the other was skipped");
            assertFalse(host.level.m_8055_(below).m_60795_());
        } finally {
            digger.m_146870_();
            // The stone under the floor is reset in finally so it does not remain for later tests
            // on the shared level.
            host.level.m_7731_(below, Blocks.f_50016_.m_49966_(), 3);
            host.run("/hyrmselect clear");
        }
    }
}
