/*
 * Tests exercise the unit editor end to end: opening it with /hyrmeditor, saving templates through
 * EditorNetwork, refused saves, enchanted equipment on spawned units, saving again after a delete
 * from the saved units list, and input checks on the attack sound form. Most checks read the
 * server's reply through lastMessage and compare the TemplateStore's revision and contents before
 * and after. Screens are closed and the two-tick turn is waited out before and after each test.
 * Tests that save the guard remove it and purge its trash entry in finally, so the shared store
 * returns to its earlier contents.
 */
package com.garmera.hywrecruitmentmanager.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.client.AttackSoundScreen;
import com.garmera.hywrecruitmentmanager.editor.client.ClientEditor;
import com.garmera.hywrecruitmentmanager.editor.client.SoundSelectionScreen;
import com.garmera.hywrecruitmentmanager.editor.client.UnitEditorScreen;
import com.garmera.hywrecruitmentmanager.editor.data.AttackSoundSpec;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditorNetworkTest {
    /**
     * Id of the one template these tests save and then clean up.
     */
    private static final String GUARD = "hyw_recruitment_manager:teditor_guard";
    private final ExampleHost host = TestHost.get();

    private static UnitTemplate guard(String faction) {
        // Only the faction varies, so the same template can hit the unknown-faction refusal with
        // vikings.
        return new UnitTemplate(GUARD, "Guard", UnitCategory.MELEE_INFANTRY, faction,
                EntitySpec.defaults("minecraft:zombie"), null, SeatSpec.AUTO,
                List.of(new CostOption("Arrows", List.of(new CostOption.ItemCost("minecraft:arrow", 3)))), 5, 10,
                UnitRank.NORMAL, null);
    }

    /** The editor takes one operation per player every two server ticks. */
    private void settle() {
        host.run("");
        host.run("");
    }

    /** The client's latest chat line, once the client has handled what the server sent it. */
    private String lastMessage() {
        // The client handles pending packets first, otherwise the server's reply would not yet be
        // in the chat list. An empty chat yields an empty string.
        host.client.m_91398_();
        List<Component> messages = host.client.f_91074_.messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /** Presses the button with this label on the client's open screen. */
    private void press(String label) {
        // TestHost.widget fails when no button's label text equals this one exactly.
        TestHost.widget(Button.class, button -> button.m_6035_().getString().equals(label)).m_5691_();
    }

    @BeforeEach
    @AfterEach
    void closeScreens() {
        // Closing any screen and settling before and after every test stops one test's open editor
        // or pending operation from blocking the next.
        host.client.m_91152_(null);
        settle();
    }

    @Test
    void hyrmeditorOpensTheEditorWithTheCatalog() {
        TemplateStore store = TemplateStore.get(host.server);
        // The command's output names the opened screen, and the client snapshot must then mirror
        // the server store.
        List<String> out = host.run("/hyrmeditor");

        assertTrue(out.contains("screen: UnitEditorScreen"), out.toString());
        assertInstanceOf(UnitEditorScreen.class, host.client.f_91080_);
        ClientEditor.Snapshot catalog = ClientEditor.snapshot();
        assertEquals(store.revision(), catalog.revision());
        assertTrue(catalog.mayEdit());
        assertTrue(catalog.factions().stream().map(FactionDefinition::id).toList().containsAll(List.of("english", "french")),
                catalog.factions().toString());
        assertEquals(store.templates(), catalog.templates());
        // The sample configs give three imports, one per unit, and they must equal what the server
        // catalog computes.
        assertEquals(3, catalog.imports().size(), "one import per unit of the sample configs");
        assertEquals(NativeTemplateCatalog.imports(host.server), catalog.imports());
    }

    @Test
    void savedTemplateIsStoredAndShownInTheNextCatalog() {
        TemplateStore store = TemplateStore.get(host.server);
        long revision = store.revision();
        UnitTemplate guard = guard("english");
        try {
            // Sent at the store's current revision, so the save is accepted and the revision rises
            // by exactly one.
            EditorNetwork.save(revision, guard);

            assertEquals("Saved. Recruitment catalogue updated.", lastMessage());
            assertEquals(Optional.of(guard), store.find(GUARD));
            assertEquals(revision + 1, ClientEditor.snapshot().revision());
            assertTrue(ClientEditor.snapshot().templates().contains(guard));
            // Loading through FactionLibrary confirms that the save also reached the library, not
            // just the in-memory store.
            assertEquals(Optional.of(guard), FactionLibrary.configured().load().find(GUARD), "written to the library");
        } finally {
            // Remove then purge, so the store and its trash return to their earlier contents even
            // when an assertion failed.
            store.find(GUARD).ifPresent(saved -> {
                store.remove(store.revision(), GUARD);
                store.purgeTrash(store.revision(), TrashedUnit.key(saved, null));
            });
        }
    }

    @Test
    void aTemplatesEnchantedShieldIsSavedAndItsSpawnedUnitHoldsIt() {
        TemplateStore store = TemplateStore.get(host.server);
        JsonObject json = TemplateCodec.GSON.toJsonTree(guard("english")).getAsJsonObject();
        JsonObject spec = json.getAsJsonObject("unit");
        // The template is edited as JSON: default equipment off, a shield in the offhand, and an
        // enchantments map keyed first by slot, then by enchantment id.
        spec.addProperty("defaultEquipment", false);
        spec.getAsJsonObject("equipment").addProperty("offhand", "minecraft:shield");
        JsonObject shield = new JsonObject();
        shield.addProperty("minecraft:unbreaking", 3);
        spec.add("enchantments", new JsonObject());
        spec.getAsJsonObject("enchantments").add("offhand", shield);
        // Starts as an empty list so that finally has something to iterate even if spawning never
        // happened.
        List<Mob> spawned = List.of();
        try {
            EditorNetwork.save(store.revision(), TemplateCodec.parse(json.toString()));
            assertEquals("Saved. Recruitment catalogue updated.", lastMessage());
            TestHost.floor(-4, 4, 280, 288, false);
            Vec3 anchor = new Vec3(0.5, 64, 284.5);
            assertTrue(TemplateSpawner.spawnRecruitment(host.level, anchor, host.player.m_20148_(),
                    store.find(GUARD).orElseThrow(), false, host.player.m_20148_()));
            spawned = host.level.m_6443_(Mob.class, new AABB(anchor, anchor).m_82400_(4), mob -> true);
            // The first mob near the anchor is taken as the spawned guard.
            ItemStack held = spawned.get(0).m_21206_();
            assertTrue(held.m_150930_(Items.f_42740_), held.toString());
            // Enchantments are keyed by registry id so the result can be compared exactly with the
            // JSON input; unbreaking at level 3, and nothing else, must survive.
            Map<String, Integer> levels = new HashMap<>();
            EnchantmentHelper.m_44831_(held).forEach((enchantment, level) ->
                    levels.put(ForgeRegistries.ENCHANTMENTS.getKey(enchantment).toString(), level));
            assertEquals(Map.of("minecraft:unbreaking", 3), levels);
        } finally {
            spawned.forEach(Mob::m_146870_);
            store.find(GUARD).ifPresent(saved -> {
                store.remove(store.revision(), GUARD);
                store.purgeTrash(store.revision(), TrashedUnit.key(saved, null));
            });
        }
    }

    @Test
    void rejectedSavesChangeNothing() {
        TemplateStore store = TemplateStore.get(host.server);
        long revision = store.revision();

        // A revision one ahead of the store's is refused as a stale catalog.
        EditorNetwork.save(revision + 1, guard("english"));
        assertEquals("Catalog changed; refresh before saving", lastMessage());
        // An immediate second save is refused because the previous operation still holds the
        // player's two-tick turn.
        EditorNetwork.save(revision, guard("english"));
        assertEquals("An operation is in progress. Try again shortly.", lastMessage());
        // Every later case settles first, so its refusal comes from its own input and not from the
        // rate limit.
        settle();
        // JSON cut off before its closing brace is refused, and the parser's End of input text is
        // passed on to the player.
        EditorNetwork.receive(host.player, new EditorNetwork.Command(1, revision, "{\"id\": \"" + GUARD + "\""));
        assertTrue(lastMessage().contains("End of input"), lastMessage());
        settle();
        EditorNetwork.save(revision, guard("vikings"));
        assertEquals("Create the faction first.", lastMessage());
        settle();
        // Op level 0 must deny editing. finally restores level 4 so that later tests can still
        // edit.
        host.server.m_6846_().op(host.player.m_36316_(), 0);
        try {
            EditorNetwork.save(revision, guard("english"));
            assertEquals("OP 2 permission is required to edit units and factions.", lastMessage());
        } finally {
            host.server.m_6846_().op(host.player.m_36316_(), 4);
        }

        // After all these refusals the revision is unchanged and no guard was stored.
        assertEquals(revision, store.revision());
        assertEquals(Optional.empty(), store.find(GUARD));
    }

    @Test
    void afterDeletingInSavedUnitsTheEditorStillSaves() {
        TemplateStore store = TemplateStore.get(host.server);
        // Trash contents before the test, so cleanup purges only the entries this test created.
        List<TrashedUnit> trash = store.trash();
        EditorNetwork.save(store.revision(), guard("english"));
        settle();
        try {
            host.run("/hyrmeditor");
            // Opens Saved units, filters the list down to the guard and clicks its row.
            press("Saved units");
            TestHost.widget(EditBox.class, box -> true).m_94144_("teditor_guard");
            TestHost.widget(Button.class, row -> row.m_6035_().getString().startsWith("Guard")).m_5691_();
            // Reopens the list and deletes that same guard.
            press("Saved units");
            TestHost.widget(EditBox.class, box -> true).m_94144_("teditor_guard");
            press("Select all");
            press("Delete (1)");
            // The confirm button's label reads gui.yes on this host.
            press("gui.yes");
            settle();
            press("Back");
            // Save and then Apply from the editor must write the loaded guard back, even though it
            // was deleted in between.
            press("Save");
            press("Apply");
            settle();

            assertTrue(store.find(GUARD).isPresent(), "the loaded guard saved again");
        } finally {
            store.find(GUARD).ifPresent(saved -> store.remove(store.revision(), GUARD));
            // Purges only trash entries that were absent before this test.
            for (TrashedUnit trashed : store.trash()) if (!trash.contains(trashed)) store.purgeTrash(store.revision(), trashed.key());
        }
    }

    @Test
    void anUnreadableVolumeStopsTheSoundChoiceOnItsFormInsteadOfThrowing() {
        // The form has no parent and its callback ignores the chosen spec; only which screen is
        // open afterwards is checked.
        host.client.m_91152_(new AttackSoundScreen(null, AttackSoundSpec.DEFAULT, spec -> { }));
        EditBox volume = TestHost.widget(EditBox.class, box -> true);
        // With an empty volume, pressing Silent must keep the form open rather than throw. A
        // volume of 1 lets it move on to the sound selection screen.
        volume.m_94144_("");
        press("Silent");
        assertInstanceOf(AttackSoundScreen.class, host.client.f_91080_);

        volume.m_94144_("1");
        press("Silent");
        assertInstanceOf(SoundSelectionScreen.class, host.client.f_91080_);
    }
}
