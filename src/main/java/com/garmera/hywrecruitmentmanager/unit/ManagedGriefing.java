/*
 * Refuses block changes caused by a managed unit whose behavior has mobGriefing off. A managed
 * unit is a mob carrying the unit persistent key, reached directly, through a projectile, or as
 * the current ManagedSpawnContext mob. denySet lets through open or close toggles that the
 * behavior permits or that door navigation owns. commandBreak marks one position, plus a door's
 * other half, on the current thread so its own break passes. Two handlers clear an explosion's
 * block list or cancel falling block spawns.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedDoorNavigation;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedIronPassages;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Blocks block changes by managed units whose behavior disallows mob griefing. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedGriefing {
    /**
     * companion is null unless the broken block is a door whose other half is the same block.
     */
    private record CommandBreak(Level level, BlockPos pos, BlockPos companion) {}

    /** Set only while {@link #commandBreak} is breaking a block. */
    private static final ThreadLocal<CommandBreak> COMMAND = new ThreadLocal<>();

    private ManagedGriefing() {
    }

    public static boolean denied(Entity entity) {
        if (entity instanceof Projectile projectile) {
            // A projectile is judged by the entity m_19749_ returns for it, not by itself.
            entity = projectile.m_19749_();
        }
        // A null or non-mob entity fails the pattern match, so denied(null) is false.
        return entity instanceof Mob mob
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && !NativeTemplateSettings.behavior(mob).mobGriefing();
    }

    public static boolean denyChange(Level level, BlockPos pos, Entity explicitSource) {
        if (level.f_46443_) {
            return false;
        }
        // A permit matches only the same level instance and either its stored position or the
        // door's other half. A null companion never matches, because equals(null) is false.
        CommandBreak permit = COMMAND.get();
        if (permit != null && permit.level() == level
                && (permit.pos().equals(pos) || pos.equals(permit.companion()))) {
            return false;
        }
        return denied(explicitSource) || denied(ManagedSpawnContext.current());
    }

    public static boolean denySet(Level level, BlockPos pos, BlockState next) {
        // denySet passes no explicit source, so it depends on the current ManagedSpawnContext mob
        // only.
        if (!denyChange(level, pos, null)) {
            return false;
        }
        BlockState previous = level.m_8055_(pos);
        // Setting a block to the state it already has is never refused.
        if (previous.equals(next)) {
            return false;
        }
        // This matches a change that flips only f_61446_ on the same block. For example, a gate
        // going from false to true counts as opening, and any other property change falls through
        // to a refusal.
        if (previous.m_60734_() == next.m_60734_()
                && previous.m_61138_(BlockStateProperties.f_61446_)
                && next.equals(previous.m_61124_(BlockStateProperties.f_61446_,
                        next.m_61143_(BlockStateProperties.f_61446_)))) {
            boolean opening = next.m_61143_(BlockStateProperties.f_61446_);
            // A closing that iron passage or door navigation logic has claimed is allowed,
            // whatever the behavior says.
            if (!opening && (ManagedIronPassages.closingOwned(level, pos)
                    || ManagedDoorNavigation.closingOwned(level, pos, previous))) {
                return false;
            }
            Mob mob = ManagedSpawnContext.current();
            if (mob != null) {
                EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
                // Iron doors and iron trapdoors follow their own behavior settings, separate from
                // ordinary doors and trapdoors.
                if ((previous.m_60734_() instanceof DoorBlock && (ManagedIronPassages.ironDoor(previous)
                                ? behavior.openIronDoors() : behavior.openDoors()))
                        || (previous.m_60734_() instanceof FenceGateBlock && behavior.openFenceGates())
                        || (previous.m_60734_() instanceof TrapDoorBlock && (ManagedIronPassages.ironTrapdoor(previous)
                                ? behavior.openIronTrapdoors() : behavior.openTrapdoors()))) {
                    return false;
                }
            }
        }
        // Every other change made under a denied mob is refused.
        return true;
    }

    /** Breaks a block, letting the change (and a door's other half) past the griefing check. */
    public static boolean commandBreak(ServerLevel level, BlockPos pos, boolean drops, Mob source) {
        // The previous permit is saved so nested command breaks restore it in the finally block
        // instead of clearing it.
        CommandBreak previous = COMMAND.get();
        BlockState state = level.m_8055_(pos);
        // The door's half chooses whether the companion is the position from m_7494_ or from
        // m_7495_.
        BlockPos companion = state.m_60734_() instanceof DoorBlock
                ? state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_()
                : null;
        if (companion != null && level.m_8055_(companion).m_60734_() != state.m_60734_()) {
            companion = null;
        }
        // The stored position comes from m_7949_, which the later equals check in denyChange
        // compares against.
        COMMAND.set(new CommandBreak(level, pos.m_7949_(), companion));
        try {
            return level.m_46953_(pos, drops, source);
        } finally {
            if (previous == null) {
                COMMAND.remove();
            } else {
                COMMAND.set(previous);
            }
        }
    }

    /**
     * Running at LOWEST priority, after other listeners, it clears only the affected blocks.
     * Entities are still hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        if (denied(explosion.m_253049_()) || denied(explosion.m_252906_())) {
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void terrainDebris(EntityJoinLevelEvent event) {
        // Only new falling blocks, not ones loaded from disk, are cancelled, and only on a level
        // where m_5776_ is false while a denied mob is current.
        if (!event.getLevel().m_5776_() && !event.loadedFromDisk()
                && event.getEntity() instanceof FallingBlockEntity
                && denied(ManagedSpawnContext.current())) {
            event.setCanceled(true);
        }
    }
}
