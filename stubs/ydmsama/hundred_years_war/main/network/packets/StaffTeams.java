// Stand-in helper for the Hundred Years War mod's command staff packets (not a real class): the team kept in a staff's "TeamEntityUUIDs" tag.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.item.CommandStaffItem;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

final class StaffTeams {
    private StaffTeams() {
    }

    /** The staff with this id in the player's hands. */
    static Optional<ItemStack> staff(ServerPlayer player, UUID staffId) {
        for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
            if (stack.m_41720_() instanceof CommandStaffItem && stack.m_41782_()
                    && stack.m_41783_().m_128403_("ItemUUID") && stack.m_41783_().m_128342_("ItemUUID").equals(staffId)) {
                return Optional.of(stack);
            }
        }
        return Optional.empty();
    }

    /** The loaded HYW units of the staff's team that the player controls. */
    static List<BaseCombatEntity> units(ServerPlayer player, UUID staffId) {
        List<BaseCombatEntity> units = new ArrayList<>();
        staff(player, staffId).ifPresent(stack -> {
            ListTag ids = stack.m_41784_().m_128437_("TeamEntityUUIDs", 8);
            for (int i = 0; i < ids.size(); i++) {
                try {
                    if (player.m_284548_().m_8791_(UUID.fromString(ids.m_128778_(i))) instanceof BaseCombatEntity unit
                            && ServerRelationHelper.hasControlOver(player, unit)) {
                        units.add(unit);
                    }
                } catch (IllegalArgumentException malformed) {
                    // skip ids that are not UUIDs
                }
            }
        });
        return units;
    }

    static void edit(ServerPlayer player, UUID staffId, UUID unitId, boolean adding) {
        staff(player, staffId).ifPresent(stack -> {
            ListTag original = stack.m_41784_().m_128437_("TeamEntityUUIDs", 8);
            ListTag next = new ListTag();
            for (int i = 0; i < original.size(); i++) {
                if (!original.m_128778_(i).equals(unitId.toString())) {
                    next.add(StringTag.m_129297_(original.m_128778_(i)));
                }
            }
            if (adding && player.m_284548_().m_8791_(unitId) != null
                    && ServerRelationHelper.hasControlOver(player, player.m_284548_().m_8791_(unitId))) {
                next.add(StringTag.m_129297_(unitId.toString()));
            }
            stack.m_41784_().m_128365_("TeamEntityUUIDs", next);
        });
    }
}
