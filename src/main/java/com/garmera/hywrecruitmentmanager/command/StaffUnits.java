/*
 * Lets a player order, through a command staff held in either hand, the units listed on that
 * staff, and change which units the staff lists. Both methods first find the held staff whose
 * ItemUUID tag matches the given id, and they work only on that stack's tag. `render` rewrites the
 * single order kept in the tag, but only when at least one listed entity is a unit the player may
 * control. `edit` rebuilds the TeamEntityUUIDs list. When `include` is set, it also pulls in the
 * unit's formation and checks each member the same way before adding it.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.item.CommandStaffItem;

public final class StaffUnits {
    /**
     * Returns false, leaving the tag as it was, if there is no player, no matching staff or no
     * controllable unit. The three order keys are always cleared before a new one is written.
     * Modes other than 1 and 2, or a missing point or target, leave the staff with no order at
     * all.
     */
    public static boolean render(ServerPlayer player, StaffRenderFields fields, int mode) {
        if (player == null) return false;
        ItemStack staff = ItemStack.f_41583_;
        // The first held stack whose ItemUUID equals the staff id wins. If neither matches, staff
        // stays the empty stack and the check below fails.
        for (var stack : List.of(player.m_21205_(), player.m_21206_())) if (stack.m_41720_() instanceof CommandStaffItem && stack.m_41782_() && stack.m_41783_().m_128403_("ItemUUID") && stack.m_41783_().m_128342_("ItemUUID").equals(fields.hyrmStaff())) {
            staff = stack;
            break;
        }
        if (staff.m_41619_()) return false;
        var tag = staff.m_41784_();
        // 8 is the string tag type
        var uuids = tag.m_128437_("TeamEntityUUIDs", 8);
        boolean authorized = false;
        // A single entry the player can control is enough to authorize the whole order. Entries
        // that are not valid UUID strings throw in UUID.fromString and are skipped, so one bad
        // entry does not stop the scan.
        for (int i = 0; i < uuids.size(); i++) try {
            if (player.m_284548_().m_8791_(UUID.fromString(uuids.m_128778_(i))) instanceof Mob mob && !(mob instanceof BaseCombatEntity) && UnitService.resolve(mob).map(unit -> unit.canControl(player.m_20148_())).orElse(false)) {
                authorized = true;
                break;
            }
        } catch (IllegalArgumentException ignored) {
        }
        if (!authorized) return false;
        tag.m_128473_("TargetBlockPos");
        tag.m_128473_("AttackMoveBlockPos");
        tag.m_128473_("AttackTargetEntity");
        if (mode == 1 && fields.hyrmPoint() != null) {
            var pos = fields.hyrmPoint();
            var marker = new CompoundTag();
            marker.m_128405_("X", pos.m_123341_());
            marker.m_128405_("Y", pos.m_123342_());
            marker.m_128405_("Z", pos.m_123343_());
            // Priority 3 stores the point as an attack-move. Any other priority stores it as a
            // plain target, so mode 1 with priority 1 writes TargetBlockPos only.
            tag.m_128365_(fields.hyrmPriority() == 3 ? "AttackMoveBlockPos" : "TargetBlockPos", marker);
        }
        if (mode == 2 && fields.hyrmTarget() != null) tag.m_128362_("AttackTargetEntity", fields.hyrmTarget());
        // Flags the inventory so the changed staff tag is picked up.
        player.m_150109_().m_6596_();
        return true;
    }

    /**
     * With include false only unitId is removed. With include true unitId and its formation
     * members are moved to the end of the list. For example, list [A,B,C], unitId B, formation
     * {D,A} gives ids [B,D,A] and the result [A,C,B,D]. A is not added again because it is already
     * present.
     */
    public static void edit(ServerPlayer player, UUID staffId, UUID unitId, boolean include) {
        if (player == null || !player.m_6084_()) return;
        ItemStack staff = ItemStack.f_41583_;
        for (var stack : List.of(player.m_21205_(), player.m_21206_())) if (stack.m_41720_() instanceof CommandStaffItem && stack.m_41782_() && stack.m_41783_().m_128403_("ItemUUID") && stack.m_41783_().m_128342_("ItemUUID").equals(staffId)) {
            staff = stack;
            break;
        }
        if (staff.m_41619_() || !(player.m_284548_().m_8791_(unitId) instanceof Mob mob)) return;
        // Insertion order keeps unitId first, so it is tried before its formation members.
        var ids = new LinkedHashSet<UUID>();
        ids.add(unitId);
        if (include) ids.addAll(FormationService.members(mob));
        // A BaseCombatEntity is handled only together with formation members. A removal always
        // leaves ids at size 1, so such an entity is never removed here.
        if (mob instanceof BaseCombatEntity && ids.size() == 1) return;
        if (include && (!mob.m_6084_() || mob.m_20280_(player) > 40_000 || !UnitService.resolve(mob).map(unit -> unit.canControl(player.m_20148_())).orElse(false))) return;
        var tag = staff.m_41784_();
        var original = tag.m_128437_("TeamEntityUUIDs", 8);
        var next = new ListTag();
        // Drops every copy of unitId, so a unit that is re-added ends up after the existing
        // entries.
        for (int index = 0; index < original.size(); index++) if (!original.m_128778_(index).equals(unitId.toString())) next.add(StringTag.m_129297_(original.m_128778_(index)));
        if (include) {
            var present = new HashSet<String>();
            for (int index = 0; index < next.size(); index++) present.add(next.m_128778_(index));
            for (var memberId : ids) {
                // the staff holds at most 256 entries
                if (next.size() >= 256) break;
                // Each member is checked on its own, and any that fail are skipped silently.
                // present.add runs last, so a rejected candidate never takes up a slot in the set.
                if (player.m_284548_().m_8791_(memberId) instanceof Mob candidate && candidate.m_6084_() && candidate.m_20280_(player) <= 40_000 && UnitService.resolve(candidate).map(unit -> unit.canControl(player.m_20148_())).orElse(false) && present.add(memberId.toString())) next.add(StringTag.m_129297_(memberId.toString()));
            }
        }
        tag.m_128365_("TeamEntityUUIDs", next);
        player.m_150109_().m_6596_();
        player.m_5661_(Component.m_237115_("message.hundred_years_war.command_staff.entity_" + (include ? "added" : "removed")), true);
    }

    /**
     * Static-only helper; never instantiated.
     */
    private StaffUnits() {
    }
}
