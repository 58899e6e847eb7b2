// Stand-in for Minecraft's LookControl (not the real class): stores where the mob wants to look and turns its head there.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_24940_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 position) {
        m_24946_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        double y = entity instanceof LivingEntity ? entity.m_20188_()
                : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D;
        m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24946_(double x, double y, double z) {
        // Fixed limits of 10 and 40 are used here; Minecraft asks the mob for its own head turn
        // speed and pitch limit.
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        f_24938_ = yMaxRotSpeed;
        f_24939_ = xMaxRotAngle;
        f_24940_ = 2;
    }

    /**
     * Unlike Minecraft, pitch is not reset at the start of the tick and the head is not clamped to
     * the body afterwards.
     */
    public void m_8128_() {
        if (f_24940_ > 0) {
            f_24940_--;
            double dx = f_24941_ - f_24937_.m_20185_();
            double dy = f_24942_ - f_24937_.m_20188_();
            double dz = f_24943_ - f_24937_.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5D || Math.abs(dz) > 1.0E-5D) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, yaw, f_24938_);
            }
            if (Math.abs(dy) > 1.0E-5D || horizontal > 1.0E-5D) {
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
                f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), pitch, f_24939_));
            }
        } else {
            f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, f_24937_.f_20883_, 10.0F);
        }
    }

    protected float rotateTowards(float from, float to, float maxStep) {
        float delta = to - from;
        while (delta < -180.0F) delta += 360.0F;
        while (delta >= 180.0F) delta -= 360.0F;
        return from + Math.max(-maxStep, Math.min(maxStep, delta));
    }
}
