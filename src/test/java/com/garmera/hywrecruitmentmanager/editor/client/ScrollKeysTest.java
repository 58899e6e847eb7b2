/*
 * Tests drive two scroll key bindings through the host's key command. One key opens
 * ScrollCountScreen, whose apply sets the scroll count on both server and client. The other offers
 * the held scroll's unit on ScrollSaveScreen and saves it as a template, then opens the editor.
 * The scroll is put in the main hand of both the client player and the server player so that both
 * sides see the same item. Before and after each test the screen is closed, the hand emptied, the
 * count reset to 1 on both sides, and two runs let these settle.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScrollBatch;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;
import ydmsama.hundred_years_war.main.registry.HywItemRegistry;

class ScrollKeysTest {
    /**
     * Host command that presses the scroll count key.
     */
    private static final String SCROLL_COUNT = "key key.hyw_recruitment_manager.scroll_count";
    private final ExampleHost host = TestHost.get();

    private void hold(ItemStack stack) {
        host.client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Both the client and the server player hold the stack, so the two sides agree on what is
        // held.
        host.player.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
    }

    private static <T> T child(Screen screen, Class<T> type, String label) {
        for (GuiEventListener child : screen.m_6702_()) {
            // A null label matches the first child of the type. With a label, only Buttons whose
            // text equals it match.
            if (type.isInstance(child) && (label == null
                    || child instanceof Button button && button.m_6035_().getString().equals(label)))
                return type.cast(child);
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + label + " on " + screen);
    }

    @BeforeEach
    @AfterEach
    void reset() {
        host.client.m_91152_(null);
        hold(ItemStack.f_41583_);
        // The count goes back to 1 on the server and on the client.
        ScrollBatch.set(host.player, 1);
        ScrollCountClient.accept(1);
        host.run("");
        host.run("");
    }

    @Test
    void scrollCountKeyOpensTheScreenWhoseApplySetsTheCount() {
        hold(new ItemStack(HywItemRegistry.SCROLL_MILITIA.get()));
        List<String> out = host.run(SCROLL_COUNT);
        assertTrue(out.contains("screen: ScrollCountScreen"), out.toString());

        Screen screen = host.client.f_91080_;
        // Entering 12 followed by a key press submits the screen. One run is then enough for the
        // server count and the client's copy to both read 12 and for the screen to close.
        child(screen, EditBox.class, null).m_94144_("12");
        screen.m_7933_(257, 0, 0);
        host.run("");

        assertEquals(12, ScrollBatch.count(host.player));
        assertEquals(12, ScrollCountClient.count());
        assertNull(host.client.f_91080_);
    }

    @Test
    void scrollCountNeedsAHeldScrollAndACountFrom1To256() {
        // With an empty hand the key opens nothing.
        assertFalse(host.run(SCROLL_COUNT).contains("screen: ScrollCountScreen"), "no scroll held");
        assertNull(host.client.f_91080_);

        hold(new ItemStack(HywItemRegistry.SCROLL_MILITIA.get()));
        host.run(SCROLL_COUNT);
        ScrollCountScreen screen = assertInstanceOf(ScrollCountScreen.class, host.client.f_91080_);
        // 0 and 257 fall just outside 1 to 256, and empty text cannot be read as a count. apply
        // must refuse each one, leaving the count at 1 and the screen open.
        for (String refused : List.of("0", "257", "")) {
            child(screen, EditBox.class, null).m_94144_(refused);
            assertFalse(screen.apply(), refused);
        }
        assertEquals(1, ScrollBatch.count(host.player));
        assertEquals(screen, host.client.f_91080_);
    }

    @Test
    void saveScrollUnitKeyOffersTheHeldUnitAndApplySavesIt() {
        TemplateStore store = TemplateStore.get(host.server);
        // The militia is placed at x = 112.5 and enlisted to the player in the english faction
        // before its data goes on the scroll.
        Mob militia = HywEntityRegistry.MILITIA.get().m_20615_(host.level);
        militia.m_6034_(112.5, 64, 0.5);
        host.level.m_7967_(militia);
        List<UnitTemplate> before = store.templates();
        try {
            List<String> enlisted = host.run("/hyrm unit enlist " + militia.m_20148_() + " Player ranged_infantry english");
            assertTrue(enlisted.toString().contains("enlisted"), enlisted.toString());
            ItemStack scroll = new ItemStack(HywItemRegistry.SCROLL_MILITIA.get());
            // The scroll carries the militia's saved entity data under EntityData, which is the
            // unit the save key then offers.
            scroll.m_41784_().m_128365_("EntityData", militia.m_20240_(new CompoundTag()));
            hold(scroll);

            host.run("key key.hyw_recruitment_manager.save_scroll_unit");
            // The offer screen only appears after one more run following the key press.
            List<String> out = host.run("");
            assertTrue(out.contains("screen: ScrollSaveScreen"), out.toString());
            ScrollSaveScreen offer = (ScrollSaveScreen) host.client.f_91080_;
            host.run("");
            host.run("");
            child(offer, Button.class, "Apply").m_5691_();
            host.run("");

            // If the editor did not open, the offer screen's message explains why.
            assertInstanceOf(UnitEditorScreen.class, host.client.f_91080_, () -> offer.message);
            // New templates are found by comparing against the list taken before the test, and
            // exactly one is expected.
            List<UnitTemplate> saved = store.templates().stream().filter(t -> !before.contains(t)).toList();
            assertEquals(1, saved.size(), saved.toString());
            assertEquals("english", saved.get(0).faction());
            // The saved name is the scroll item's translation key, exactly as stored.
            assertEquals("item.hundred_years_war.scroll_militia", saved.get(0).name());
            assertEquals("hundred_years_war:militia", saved.get(0).unit().entityType());
            assertTrue(ClientEditor.snapshot().templates().contains(saved.get(0)));
        } finally {
            militia.m_146870_();
            // Every template not present before the test is removed and then purged from the
            // trash.
            for (UnitTemplate saved : store.templates()) {
                if (before.contains(saved)) continue;
                store.remove(store.revision(), saved.id());
                store.purgeTrash(store.revision(), TrashedUnit.key(saved, null));
            }
        }
    }
}
