// Stand-in for Minecraft's EnderDragon (not the real class): a multipart flying boss with a head part and a position trail.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.PartEntity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

// HYW mixes its relation-owner marker into every mob.
public class EnderDragon extends Mob implements Enemy, RelationOwnerMarkedEntity {
    public final double[][] f_31092_ = new double[64][3];
    public int f_31093_ = -1;
    private final EnderDragonPart[] subEntities;
    public final EnderDragonPart f_31080_;
    private final EnderDragonPart body;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_31080_ = new EnderDragonPart(this, "head");
        this.body = new EnderDragonPart(this, "body");
        // Minecraft's dragon has eight parts; this stub has only a head and a body.
        this.subEntities = new EnderDragonPart[] {f_31080_, body};
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return subEntities;
    }

    @Override
    public void m_8107_() {
        if (f_31093_ < 0) {
            for (double[] entry : f_31092_) {
                entry[0] = m_146908_();
                entry[1] = m_20186_();
            }
        }
        if (++f_31093_ == f_31092_.length) f_31093_ = 0;
        f_31092_[f_31093_][0] = m_146908_();
        f_31092_[f_31093_][1] = m_20186_();
        super.m_8107_();
        double yaw = Math.toRadians(m_146908_());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        f_31080_.m_6034_(m_20185_() + forwardX * 6.5D, m_20186_() + 1.0D, m_20189_() + forwardZ * 6.5D);
        body.m_6034_(m_20185_() - forwardX * 0.5D, m_20186_(), m_20189_() - forwardZ * 0.5D);
    }

    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        // Minecraft's dragon also lets its current phase change the damage and drops hits under
        // 0.01; this stub only reduces hits that miss the head.
        return m_31161_(source, part == f_31080_ ? amount : amount / 4.0F + Math.min(amount, 1.0F));
    }

    protected boolean m_31161_(DamageSource source, float amount) {
        return super.m_6469_(source, amount);
    }
}
