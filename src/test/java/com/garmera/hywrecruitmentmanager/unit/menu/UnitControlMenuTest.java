/*
 * Drives the unit control menu as a player would. Interaction is a Forge EntityInteract event
 * posted for the host player, and a canceled event counts as the menu taking the interaction. The
 * screen then appears on the client after host.run("") and is worked by finding its widgets with
 * child. Each test moves the player to x 108.5 with an empty hand and clears the client screen;
 * afterwards it restores the screen, the hand and the saved start position, because the host and
 * player are shared with other tests. Units are zombies placed along x at y 64 and z 0.5, some
 * enlisted through TestHost.enlist, and each test discards them in a finally block.
 */
package com.garmera.hywrecruitmentmanager.unit.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.unit.menu.client.UnitControlScreen;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnitControlMenuTest {
    private final ExampleHost host = TestHost.get();
    private Vec3 playerStart;

    @BeforeEach
    void standNextToTheUnits() {
        TestHost.floor(104, 120, -4, 4, false);
        // The start position is saved here so goBack can return the shared player to it.
        playerStart = host.player.m_20182_();
        // From x 108.5, units at 109.5 to 111.5 are one to three blocks away; the one at 119.5 is
        // eleven blocks away and serves as out of reach.
        host.player.m_6021_(108.5, 64, 0.5);
        // The hand starts empty because a held item stops the menu from opening.
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Passing null to m_91152_ before and after each test keeps one test's screen from being
        // seen by the next, since tests read the client's f_91080_.
        host.client.m_91152_(null);
    }

    @AfterEach
    void goBack() {
        host.client.m_91152_(null);
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        host.player.m_6021_(playerStart.f_82479_, playerStart.f_82480_, playerStart.f_82481_);
    }

    private Mob zombie(double x, boolean enlist) {
        Mob mob = EntityType.f_20501_.m_20615_(host.level);
        mob.m_6034_(x, 64, 0.5);
        host.level.m_7967_(mob);
        if (enlist) {
            TestHost.enlist(mob);
        }
        return mob;
    }

    /** The client's copy of the unit, as the server's add-entity packet would make it (the stand-ins track nothing). */
    private Mob seenByClient(Mob mob) {
        Mob copy = EntityType.f_20501_.m_20615_(host.client.f_91073_);
        // The copy gets the server mob's UUID and is added to the client level under the server
        // mob's numeric id, so both sides match by id and UUID.
        copy.m_20084_(mob.m_20148_());
        host.client.f_91073_.m_104627_(mob.m_19879_(), copy);
        return copy;
    }

    private boolean interact(Mob mob) {
        PlayerInteractEvent.EntityInteract event =
                new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, mob);
        MinecraftForge.EVENT_BUS.post(event);
        // Whether any listener canceled the event; the tests use this as "the menu took the
        // interaction".
        return event.isCanceled();
    }

    private static <T> T child(UnitControlScreen screen, Class<T> type, String label) {
        for (GuiEventListener child : screen.m_6702_()) {
            // A null label accepts the first widget of the type, which is how the single EditBox
            // is found. Otherwise the widget must be a Button whose message starts with the label.
            if (type.isInstance(child) && (label == null
                    || child instanceof Button button && button.m_6035_().getString().startsWith(label)))
                return type.cast(child);
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + label + " on the unit control screen");
    }

    @Test
    void ownerInteractionOpensTheMenuWhoseActionsChangeTheUnit() {
        Mob mob = zombie(110.5, true);
        Mob seen = seenByClient(mob);
        try {
            assertTrue(interact(mob));
            host.run("");
            // The screen is only checked after the run, not straight after the interaction.
            UnitControlScreen screen = assertInstanceOf(UnitControlScreen.class, host.client.f_91080_);

            child(screen, EditBox.class, null).m_94144_("Sir Reginald");
            // Apply must rename the server-side mob, not just the client copy.
            child(screen, Button.class, "Apply").m_5691_();
            assertEquals("Sir Reginald", mob.m_7770_().getString());

            CombatStance before = CombatService.stance(mob);
            child(screen, Button.class, "Strategy").m_5691_();
            CombatStance[] stances = CombatStance.values();
            // Strategy moves the unit to the next CombatStance in declaration order and wraps, so
            // the last stance goes back to the first.
            assertEquals(stances[(before.ordinal() + 1) % stances.length], CombatService.stance(mob));
            // The name typed earlier must still be in the box after the Strategy click.
            assertEquals("Sir Reginald", child(screen, EditBox.class, null).m_94155_());
        } finally {
            mob.m_146870_();
            seen.m_146870_();
        }
    }

    @Test
    void menuOpensOnlyForAnEligibleUnitWithTheMenuOn() {
        // Four zombies: one not enlisted, one too far, one whose template turns the menu off, and
        // one that qualifies.
        Mob stranger = zombie(110.5, false);
        Mob far = zombie(119.5, true);
        Mob menuOff = zombie(111.5, true);
        Mob unit = zombie(109.5, true);
        try {
            JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
            spec.getAsJsonObject("behavior").addProperty("interactionMenu", false);
            NativeTemplateSettings.mark(menuOff, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));

            assertFalse(interact(stranger), "not a managed unit");
            assertFalse(interact(far), "out of reach");
            assertFalse(interact(menuOff), "interaction menu off");
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42412_));
            assertFalse(interact(unit), "item in hand");
            // None of the refused interactions may have opened a screen.
            assertNull(host.client.f_91080_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The same unit opens the menu once the hand is empty again.
            assertTrue(interact(unit), "empty hand");
        } finally {
            for (Mob mob : List.of(stranger, far, menuOff, unit)) mob.m_146870_();
        }
    }
}
