// Stand-in for the Hundred Years War mod's free camera entity (not the real class): an invisible camera body that picks what lies under the view.
package ydmsama.hundred_years_war.client.freecam;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.puppets.IPuppet;

public class FreeCamera extends Entity {
    public FreeCamera(Level level) {
        super(EntityType.f_20532_, level);
    }

    /** The unit-length view direction from the camera's yaw and pitch. */
    public Vec3 lookDirection() {
        double yaw = Math.toRadians(m_146908_());
        double pitch = Math.toRadians(m_146909_());
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The nearest block (and, when asked, entity) along the view within distance. */
    public HitResult camPick(double distance, float partialTicks, boolean includeFluids, boolean includeEntities) {
        Vec3 eye = m_146892_();
        Vec3 end = eye.m_82549_(lookDirection().m_82490_(distance));
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
        if (!includeEntities) {
            return block;
        }
        double reachSqr = block.m_6662_() == HitResult.Type.MISS ? distance * distance : eye.m_82557_(block.m_82450_());
        EntityHitResult entity = pickEntity(eye, end, reachSqr, false);
        return entity != null ? entity : block;
    }

    /** Like camPick with entities, but a puppet unit on the line wins over anything nearer. */
    public HitResult camPickPrioritizePuppet(double distance, float partialTicks) {
        Vec3 eye = m_146892_();
        Vec3 end = eye.m_82549_(lookDirection().m_82490_(distance));
        EntityHitResult puppet = pickEntity(eye, end, distance * distance, true);
        return puppet != null ? puppet : camPick(distance, partialTicks, false, true);
    }

    private EntityHitResult pickEntity(Vec3 eye, Vec3 end, double reachSqr, boolean puppetsOnly) {
        Entity found = null;
        Vec3 foundAt = null;
        double nearest = reachSqr;
        for (Entity candidate : m_9236_().m_45933_(this, new AABB(eye, end).m_82400_(1.0D))) {
            if (!candidate.m_6087_() || puppetsOnly && !(candidate instanceof IPuppet)) {
                continue;
            }
            Vec3 hit = candidate.m_20191_().m_82400_(0.3D).m_82371_(eye, end).orElse(null);
            if (hit != null && eye.m_82557_(hit) < nearest) {
                nearest = eye.m_82557_(hit);
                found = candidate;
                foundAt = hit;
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
