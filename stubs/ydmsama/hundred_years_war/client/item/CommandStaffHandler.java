// Stand-in for the Hundred Years War mod's CommandStaffHandler (not the real class): the client's view of the held command staff: its team and the markers to draw.
package ydmsama.hundred_years_war.client.item;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.item.CommandStaffItem;

public class CommandStaffHandler {
    private static final CommandStaffHandler INSTANCE = new CommandStaffHandler();

    private final Set<UUID> teamEntityIds = new LinkedHashSet<>();
    private BlockPos targetBlockPos;
    private BlockPos attackMoveBlockPos;
    private Entity attackTargetEntity;

    public static CommandStaffHandler getInstance() {
        return INSTANCE;
    }

    public Set<UUID> getTeamEntityIds() {
        return teamEntityIds;
    }

    public boolean isEntityInTeam(Entity entity) {
        return entity != null && teamEntityIds.contains(entity.m_20148_());
    }

    /** Reads the team of the staff in the player's main hand. */
    public void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        teamEntityIds.clear();
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack stack = mc.f_91074_.m_21205_();
        if (!(stack.m_41720_() instanceof CommandStaffItem) || !stack.m_41782_()) {
            clearRenderData();
            return;
        }
        ListTag ids = stack.m_41783_().m_128437_("TeamEntityUUIDs", 8);
        for (int i = 0; i < ids.size(); i++) {
            try {
                teamEntityIds.add(UUID.fromString(ids.m_128778_(i)));
            } catch (IllegalArgumentException malformed) {
                // not a UUID: skip it
            }
        }
    }

    public BlockPos getTargetBlockPos() {
        return targetBlockPos;
    }

    public void setTargetBlockPos(BlockPos pos) {
        targetBlockPos = pos;
        attackMoveBlockPos = null;
        attackTargetEntity = null;
    }

    public BlockPos getAttackMoveBlockPos() {
        return attackMoveBlockPos;
    }

    public void setAttackMoveBlockPos(BlockPos pos) {
        attackMoveBlockPos = pos;
        targetBlockPos = null;
        attackTargetEntity = null;
    }

    public Entity getAttackTargetEntity() {
        return attackTargetEntity;
    }

    public void setAttackTargetEntity(Entity entity) {
        attackTargetEntity = entity;
        targetBlockPos = null;
        attackMoveBlockPos = null;
    }

    public void clearRenderData() {
        targetBlockPos = null;
        attackMoveBlockPos = null;
        attackTargetEntity = null;
    }
}
