// Stand-in for the Hundred Years War mod's CommandPickSanitizer (not the real class): drops command picks that are out of reach or outside the world.
package ydmsama.hundred_years_war.client.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CommandPickSanitizer {
    private static final double WORLD_LIMIT = 30_000_000.0D;

    private CommandPickSanitizer() {
    }

    /** Finite, inside the world border distance, and within maxDistance of the camera. */
    public static boolean isCommandPositionValid(Vec3 position, double maxDistance) {
        if (position == null || !Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_) || Math.abs(position.f_82479_) > WORLD_LIMIT
                || Math.abs(position.f_82481_) > WORLD_LIMIT) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = mc.f_91063_ == null ? null : mc.f_91063_.m_109153_().m_90583_();
        return eye == null || eye.m_82557_(position) <= maxDistance * maxDistance;
    }

    /** The hit itself when it is a usable command pick, else a miss at the same place. */
    public static HitResult sanitizeCommandHitResult(HitResult hit, double maxDistance) {
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS || isCommandPositionValid(hit.m_82450_(), maxDistance)) {
            return hit;
        }
        return BlockHitResult.m_82426_(hit.m_82450_(), Direction.UP,
                BlockPos.m_274446_(hit.m_82450_()));
    }

    /** A block pick from eye to end that ignores hits behind the player. */
    public static BlockHitResult sanitizeBlockHitResult(Level level, Entity viewer, Vec3 eye, Vec3 end, BlockHitResult hit) {
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            return hit;
        }
        Vec3 look = end.m_82546_(eye);
        Vec3 toHit = hit.m_82450_().m_82546_(eye);
        if (look.m_82526_(toHit) < 0.0D || toHit.m_82556_() > look.m_82556_() + 1.0E-6D) {
            return BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274446_(end));
        }
        return hit;
    }
}
