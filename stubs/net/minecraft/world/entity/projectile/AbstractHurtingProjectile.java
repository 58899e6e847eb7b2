// Stand-in for Minecraft's AbstractHurtingProjectile (not the real class): a gravity-free shot pushed by a constant power.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y,
            double z, double powerX, double powerY, double powerZ, Level level) {
        this(type, level);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        double length = Math.sqrt(powerX * powerX + powerY * powerY + powerZ * powerZ);
        if (length != 0.0D) {
            f_36813_ = powerX / length * 0.1D;
            f_36814_ = powerY / length * 0.1D;
            f_36815_ = powerZ / length * 0.1D;
        }
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter,
            double powerX, double powerY, double powerZ, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), powerX, powerY, powerZ, level);
        m_5602_(shooter);
        m_146922_(shooter.m_146908_());
        m_146926_(shooter.m_146909_());
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        // Minecraft's version also discards the shot once its owner is removed or its chunk is not
        // loaded, sets it burning, and checks hits on the client too; this stub does none of that.
        if (!m_9236_().f_46443_) {
            Vec3 to = from.m_82549_(motion);
            BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            Vec3 end = block.m_6662_() == HitResult.Type.MISS ? to : block.m_82450_();
            EntityHitResult entity = ProjectileUtil.m_37304_(m_9236_(), this, from, end,
                    m_20191_().m_82369_(motion).m_82400_(1.0D), this::m_5603_);
            HitResult hit = entity != null ? entity : block;
            if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) m_6532_(hit);
            if (m_213877_()) return;
            motion = m_20184_();
        }
        m_6034_(from.f_82479_ + motion.f_82479_, from.f_82480_ + motion.f_82480_, from.f_82481_ + motion.f_82481_);
        m_37283_();
        double inertia = m_20069_() ? 0.8D : 0.95D;
        m_20256_(motion.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(inertia));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft stores the three powers as one list tag named power, so data saved here does
        // not match its format.
        tag.m_128347_("PowerX", f_36813_);
        tag.m_128347_("PowerY", f_36814_);
        tag.m_128347_("PowerZ", f_36815_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_36813_ = tag.m_128459_("PowerX");
        f_36814_ = tag.m_128459_("PowerY");
        f_36815_ = tag.m_128459_("PowerZ");
    }
}
