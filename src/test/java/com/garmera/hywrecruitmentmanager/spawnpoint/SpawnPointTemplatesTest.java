/*
 * Tests choosing a saved unit template for a HYW spawn point and spawning from it. Before each
 * test, a creative player is set beside a spawn point block at POS, with its block entity, a
 * server menu and a client SpawnPointScreen. After each test, the screen, menu, block, game mode
 * and position are restored. The first test sends a choice over SpawnPointNetwork, checks the new
 * entry and its stored template, then spawns from a placeholder and checks the returned mob. The
 * second test checks each way SpawnPointTemplates.choose refuses, and that a refused network
 * choice stores nothing on the point.
 */
package com.garmera.hywrecruitmentmanager.spawnpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.spawnpoint.client.SpawnSavedUnitsScreen;

import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.screen.SpawnPointScreen;
import ydmsama.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import ydmsama.hundred_years_war.main.spawn.SpawnPointScreenHandler;

class SpawnPointTemplatesTest {
    /**
     * The same position is used for the placed block, the block entity, the menu and every
     * request, so a change must be made everywhere at once.
     */
    private static final BlockPos POS = new BlockPos(3, 63, 175);
    private final ExampleHost host = TestHost.get();
    /**
     * Both fields are rebuilt before every test, so no test sees another's spawn entries.
     */
    private SpawnPointBlockEntity point;
    private SpawnPointScreen pointScreen;

    /** A creative op standing next to an open spawn point on this area's strip. */
    @BeforeEach
    void openSpawnPoint() {
        host.player.m_6021_(0.5, 64, 175.5);
        host.player.m_143403_(GameType.CREATIVE);
        host.level.m_7731_(POS, Blocks.f_50069_.m_49966_(), 3);
        point = new SpawnPointBlockEntity(null, POS, Blocks.f_50069_.m_49966_());
        host.level.m_151523_(point);
        SpawnPointScreenHandler menu = new SpawnPointScreenHandler(null, 1, point, POS);
        // The second test replaces this with the value leave() also restores, which is how it
        // makes the point count as closed.
        host.player.f_36096_ = menu;
        pointScreen = new SpawnPointScreen(menu, host.client.f_91074_.m_150109_(), Component.m_237113_("Spawn point"));
        host.run("");
        host.run("");
    }

    @AfterEach
    void leave() {
        host.client.m_91152_(null);
        host.player.f_36096_ = host.player.f_36095_;
        host.level.m_7731_(POS, Blocks.f_50016_.m_49966_(), 3);
        host.player.m_143403_(GameType.SURVIVAL);
        host.player.m_6021_(0, 0, 0);
        host.run("");
    }

    /**
     * Takes the first imported template with no mount that is usable for FACTION, whatever unit it
     * is; orElseThrow fails the test if none qualifies.
     */
    private static UnitTemplate longbowman() {
        return NativeTemplateCatalog.imports(TestHost.get().server).stream()
                .filter(t -> t.mount() == null && t.usedFor(TemplatePurpose.FACTION)).findFirst().orElseThrow();
    }

    @Test
    void chosenTemplateIsStoredOnThePointAndUsedWhenItSpawns() {
        UnitTemplate template = longbowman();
        // Index -1 asks for a new entry: after the request the point holds exactly one, while
        // index 0 on the empty point is refused as an invalid entry in the second test.
        host.client.m_91152_(new SpawnSavedUnitsScreen(pointScreen, -1));
        // The revision must equal the store's current one; the second test shows that revision + 1
        // is refused as a stale list.
        SpawnPointNetwork.send(new SpawnPointNetwork.Request(POS, -1, TemplateStore.get(host.server).revision(),
                template.id(), false));
        host.run("");
        // The client only goes back to the parent screen when the reply reports success, so this
        // also proves the request was accepted.
        assertSame(pointScreen, host.client.f_91080_, "a successful reply returns to the spawn point screen");

        List<SpawnPointBlockEntity.SpawnEntry> entries = point.getSpawnEntries();
        assertEquals(1, entries.size());
        SpawnPointBlockEntity.SpawnEntry entry = entries.get(0);
        // The entry's entity id is a saved/ id in the mod's namespace, and SpawnPointTemplates.get
        // maps it back to the stored template.
        assertTrue(entry.entityId().toString().startsWith("hyw_recruitment_manager:saved/"), entry.toString());
        UnitTemplate stored = SpawnPointTemplates.get(point, entry.entityId());
        assertNotNull(stored);
        assertEquals(template.id(), stored.id());
        assertEquals(template.unit(), stored.unit());

        // HYW's performSpawn makes a placeholder above the block and hands it to the mod (ManagedSpawnPointMixin).
        Entity placeholder = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(stored.unit().entityType()))
                .m_20615_(host.level);
        placeholder.m_7678_(3.5, 64, 175.5, 90.0F, 0.0F);
        // The returned mob must be live in the level and keep the placeholder's type from the
        // template, its position and its yaw of 90, and the point must gain the OWNER tag.
        Mob mob = SpawnPointTemplates.spawn(point, entry, placeholder);
        try {
            assertNotNull(mob);
            assertSame(mob, host.level.m_8791_(mob.m_20148_()));
            assertEquals(stored.unit().entityType(), ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString());
            assertEquals(placeholder.m_20182_(), mob.m_20182_());
            assertEquals(90.0F, mob.m_146908_());
            assertTrue(point.getPersistentData().m_128403_(SpawnPointTemplates.OWNER));
        } finally {
            if (mob != null) mob.m_20201_().m_20199_().toList().forEach(Entity::m_146870_);
        }
    }

    @Test
    void choicesFromAStaleListAClosedPointOrANonCreativePlayerAreRejected() {
        UnitTemplate template = longbowman();
        long revision = TemplateStore.get(host.server).revision();
        // Each refusal is checked by its message, so changing the wording in SpawnPointTemplates
        // breaks these asserts.
        assertEquals("The spawn point or unit list changed. Reopen Saved units.", assertThrows(IllegalArgumentException.class,
                () -> SpawnPointTemplates.choose(host.player, point, -1, revision + 1, template.id(), false)).getMessage());
        assertEquals("Invalid spawn entry.", assertThrows(IllegalArgumentException.class,
                () -> SpawnPointTemplates.choose(host.player, point, 0, revision, template.id(), false)).getMessage());
        // An unknown template id fails as NoSuchElementException rather than
        // IllegalArgumentException.
        assertThrows(NoSuchElementException.class,
                () -> SpawnPointTemplates.choose(host.player, point, -1, revision, "hyw_recruitment_manager:missing", false));
        // Creative mode is restored right after, so in the network check below only the closed
        // menu can cause the refusal.
        host.player.m_143403_(GameType.SURVIVAL);
        assertThrows(IllegalArgumentException.class,
                () -> SpawnPointTemplates.choose(host.player, point, -1, revision, template.id(), false));
        host.player.m_143403_(GameType.CREATIVE);

        host.player.f_36096_ = host.player.f_36095_;
        host.client.m_91152_(new SpawnSavedUnitsScreen(pointScreen, -1));
        SpawnPointNetwork.send(new SpawnPointNetwork.Request(POS, -1, revision, template.id(), false));
        host.run("");
        // In contrast with the first test, a refused reply leaves the saved-units screen open.
        assertInstanceOf(SpawnSavedUnitsScreen.class, host.client.f_91080_, "a refused choice keeps the list open");

        // None of the refused attempts left a trace: the point has no entries, no template for an
        // unrelated id, and an empty KEY tag.
        assertEquals(List.of(), point.getSpawnEntries());
        assertNull(SpawnPointTemplates.get(point, new ResourceLocation("hundred_years_war:archer")));
        assertTrue(point.getPersistentData().m_128469_(SpawnPointTemplates.KEY).m_128456_());
    }
}
