/*
 * Recalls an enlisted zombie into a managed scroll by posting an entity-interact event with a
 * player flag set around it. It then releases the zombie by calling ManagedScrolls.use directly
 * and checks that the mob that comes back keeps the owner, faction and template tag the unit had.
 * The identity and the template tag are read before the recall so they can be compared afterwards.
 * The finally block discards both mobs, restores the player and replaces any managed scroll left
 * in the inventory, whatever the outcome.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** A unit recalled into a managed scroll and released from it. */
class ManagedScrollsTest {
    private final ExampleHost host = TestHost.get();

    @Test
    void sneakInteractRecallsTheUnitIntoAScrollThatReleasesItWithItsOwnerFactionAndTemplate() {
        // Ground spans x -4 to 4 and z 256 to 264, under both the unit at z 262.5 and the player
        // at z 258.5.
        TestHost.floor(-4, 4, 256, 264, false);
        Vec3 start = host.player.m_20182_();
        Zombie unit = EntityType.f_20501_.m_20615_(host.level);
        unit.m_6034_(0.5, 64, 262.5);
        host.level.m_7967_(unit);
        // Marking gives the zombie the KEY tag whose contents must survive the round trip.
        NativeTemplateSettings.mark(unit, EntitySpec.defaults("minecraft:zombie"));
        TestHost.enlist(unit);
        UnitIdentity identity = UnitService.readIdentity(unit).orElseThrow();
        // Read now, while the original unit still carries the tag.
        var template = unit.getPersistentData().m_128469_(NativeTemplateSettings.KEY).m_6426_();
        // Empty until the release finds something, so the finally block works even if an assertion
        // fails first.
        List<Mob> released = List.of();
        try {
            host.player.m_6021_(0.5, 64, 258.5);
            // The flag is set only for the one posted event, which is what makes this interact a
            // recall; it is cleared again before the release.
            host.player.m_20260_(true);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, unit));
            host.player.m_20260_(false);
            assertTrue(unit.m_213877_(), "the unit went into the scroll");
            assertTrue(UnitRoster.get(host.server).find(unit.m_20148_()).isEmpty(), "it left the roster");
            ItemStack scroll = host.player.m_150109_().f_35974_.stream().filter(ManagedScrolls::isManaged).findFirst()
                    .orElseThrow(() -> new AssertionError("no managed scroll"));

            // ManagedScrollUseMixin hands the scroll's use to ManagedScrolls.use (the stand-ins apply no injectors).
            host.player.m_146926_(45);
            assertTrue(ManagedScrolls.use(host.player, scroll), "released");
            // Exactly one mob passing the filter must be inside the box around the floor area.
            released = host.level.m_6443_(Mob.class, new AABB(0, 60, 256, 1, 68, 265).m_82400_(4), Mob::m_6084_);
            assertEquals(1, released.size(), released.toString());
            Mob back = released.get(0);
            UnitIdentity now = UnitService.readIdentity(back).orElseThrow();
            // Owner and faction are compared as one list, so a failure message shows both pairs.
            assertEquals(List.of(identity.ownerId(), identity.factionId()), List.of(now.ownerId(), now.factionId()));
            assertTrue(UnitRoster.get(host.server).find(back.m_20148_()).isPresent());
            // The released mob carries the unit's template tag.
            assertEquals(template, back.getPersistentData().m_128469_(NativeTemplateSettings.KEY));
            // The release consumed the scroll stack held in the inventory.
            assertTrue(scroll.m_41619_(), "the scroll was used up");
        } finally {
            unit.m_146870_();
            released.forEach(Mob::m_146870_);
            host.player.m_146926_(0);
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Any managed scroll left behind, for example when an assertion fails before the
            // release, is replaced so later tests start without one.
            host.player.m_150109_().f_35974_.replaceAll(stack -> ManagedScrolls.isManaged(stack) ? ItemStack.f_41583_ : stack);
        }
    }
}
