package com.garmera.hywrecruitmentmanager.editor.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Finds a clear ground position for a scroll deployment. */
public final class NativeScrollPlacement {
    private NativeScrollPlacement() {
    }

    /**
     * Built without suppression or a stack trace, so throwing it is cheap.
     */
    public static final class NoRoom extends RuntimeException {
        private NoRoom() {
            super("No clear scroll deployment position", null, false, false);
        }
    }

    /** Throws NoRoom when a mob finds no clear ground; other entities use the block centre. */
    public static Vec3 find(LivingEntity entity, BlockPos near) {
        if (entity instanceof Mob mob) {
            // The predicate accepts every position, so only findGround decides.
            Vec3 position = ManagedScrolls.findGround(
                    mob, net.minecraft.world.phys.Vec3.m_82539_(near), feet -> true);
            if (position == null) throw new NoRoom();
            return position;
        }
        return net.minecraft.world.phys.Vec3.m_82539_(near);
    }
}
