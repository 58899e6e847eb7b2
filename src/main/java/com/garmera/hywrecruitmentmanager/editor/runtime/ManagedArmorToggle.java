/*
 * Lets a controlling player take a recruited mob's armor off and put it back with one interaction.
 * The removed pieces are kept under KEY in the mob's persistent data. tryToggle checks the player,
 * the mob and control, then either stows all worn armor or re-equips the stowed pieces into empty
 * slots. It then re-captures ManagedEquipment so the new state is the one that gets enforced, and
 * publishes through ScaleRuntime. When the level's client flag is set, hasStowedArmor reads a
 * separate boolean that accept writes instead of the stash compound.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

public final class ManagedArmorToggle {
    /**
     * Public so ManagedEquipment.inherit can copy the stash onto a replacement mob.
     */
    public static final String KEY = "hyw_recruitment_manager:stowed_armor";
    private static final String CLIENT_KEY = "hyw_recruitment_manager:has_stowed_armor";

    private ManagedArmorToggle() {
    }

    public static boolean hasStowedArmor(Mob mob) {
        if (mob.m_9236_().f_46443_) {
            return mob.getPersistentData().m_128471_(CLIENT_KEY);
        }
        // A missing or empty stash compound counts as nothing stowed.
        return !mob.getPersistentData().m_128469_(KEY).m_128456_();
    }

    public static void accept(Mob mob, boolean stowed) {
        mob.getPersistentData().m_128379_(CLIENT_KEY, stowed);
    }

    /**
     * True when anything is stowed or any armor is worn, so tryToggle can proceed both to stow and
     * to restore.
     */
    public static boolean hasArmor(Mob mob) {
        if (hasStowedArmor(mob)) return true;
        // 401 is the body armor slot access index
        if (TemplateAppearance.supportsBody(mob)
            && !mob.m_141942_(401).m_142196_().m_41619_()) {
            return true;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && !mob.m_6844_(slot).m_41619_()) return true;
        }
        return false;
    }

    public static boolean tryToggle(ServerPlayer player, Mob mob) {
        // BaseCombatEntity mobs are rejected outright. The chain below also requires the unit key
        // on the mob, equipment changes enabled in config, no riding link between the two and the
        // mob within the player's reach.
        if (player == null || mob == null || mob instanceof BaseCombatEntity) return false;
        if (!mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
            || !player.m_6084_()
            || player.m_5833_()
            || !player.m_6144_()
            || !player.m_21205_().m_41619_()
            || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
            || !mob.m_6084_()
            || mob.m_213877_()
            || EntityInteractionTargets.riding(player, mob)
            || !EntityInteractionTargets.withinReach(player, mob)) {
            return false;
        }
        if (UnitService.resolve(mob).isEmpty()) return false;

        Optional<UUID> owner = HywEntityBridge.inspect(mob).ownerUUID();
        // A player controls the mob through the creative control-all setting, or by being the
        // owner, or by holding a CONTROL relation with the owner. A mob without an owner UUID
        // passes only through the creative path.
        boolean control = (player.m_7500_() && CreativeModeSettings.canControlAllUnits(player))
            || owner.filter(value -> value.equals(player.m_20148_())
            || RelationSystem.getRelation(value, player.m_20148_()) == RelationSystem.RelationType.CONTROL).isPresent();
        if (!control || !hasArmor(mob)) return false;

        // The stash is edited as a copy and written back only after something actually moved.
        CompoundTag stowed = mob.getPersistentData().m_128469_(KEY).m_6426_();
        boolean changed = false;
        // An empty stash means stow. Any stowed entry means restore, even if some armor has been
        // put on again since.
        if (stowed.m_128456_()) {
            if (TemplateAppearance.supportsBody(mob)) {
                ItemStack body = mob.m_141942_(401).m_142196_().m_41777_();
                // Body armor counts as stowed only if clearing its slot succeeds. Once body armor
                // is stowed, the CHEST slot is skipped below.
                if (!body.m_41619_() && mob.m_141942_(401).m_142104_(ItemStack.f_41583_)) {
                    stowed.m_128365_("body", body.m_41739_(new CompoundTag()));
                    changed = true;
                }
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.m_20743_() != EquipmentSlot.Type.ARMOR
                    || (slot == EquipmentSlot.CHEST && stowed.m_128441_("body"))) {
                    continue;
                }
                ItemStack armor = mob.m_6844_(slot);
                if (armor.m_41619_()) continue;
                // The piece is serialised before the slot is cleared and kept only if the equip
                // call reports success, so a refused clear records nothing.
                CompoundTag saved = armor.m_41739_(new CompoundTag());
                if (NativeEquipmentSlots.equip(mob, slot, ItemStack.f_41583_)) {
                    stowed.m_128365_(slot.m_20751_(), saved);
                    changed = true;
                }
            }
        } else {
            // Restore fills only empty slots. A piece whose slot is occupied stays stowed, for
            // example a helmet when the mob now wears one. The key then remains, and the next
            // toggle tries to restore again.
            if (stowed.m_128425_("body", 10)
                && mob.m_141942_(401).m_142196_().m_41619_()
                && mob.m_141942_(401).m_142104_(
                ItemStack.m_41712_(stowed.m_128469_("body")))) {
                stowed.m_128473_("body");
                changed = true;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.m_20743_() != EquipmentSlot.Type.ARMOR || !stowed.m_128425_(slot.m_20751_(), 10)
                    || !mob.m_6844_(slot).m_41619_()) {
                    continue;
                }
                if (NativeEquipmentSlots.equip(mob, slot, ItemStack.m_41712_(
                    stowed.m_128469_(slot.m_20751_())))) {
                    stowed.m_128473_(slot.m_20751_());
                    changed = true;
                }
            }
        }
        if (!changed) return false;

        if (stowed.m_128456_()) {
            mob.getPersistentData().m_128473_(KEY);
        } else {
            mob.getPersistentData().m_128365_(KEY, stowed);
        }
        // enabled is true only when the stash ended up empty, which means a full restore. Stowing
        // or a partial restore shows the red "disabled" message instead.
        boolean enabled = stowed.m_128456_();
        // Re-capturing makes the current armor the snapshot, so ManagedEquipment.tick does not
        // equip the stowed pieces again.
        ManagedEquipment.capture(mob);
        player.m_5661_(Component.m_237115_(enabled
            ? "message.hundred_years_war.default_equipment_enabled"
            : "message.hundred_years_war.default_equipment_disabled")
            .m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        ScaleRuntime.publish(mob);
        return true;
    }
}
