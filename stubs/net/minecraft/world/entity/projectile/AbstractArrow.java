// Stand-in for Minecraft's AbstractArrow (not the real class): flies with gravity, hits the first entity or block, sticks in blocks.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    protected boolean f_36703_;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private byte pierceLevel;
    private final Set<Integer> piercedEntities = new HashSet<>();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }

    @Override
    protected void m_8097_() {
    }

    protected abstract ItemStack m_7941_();

    public void m_36781_(double damage) {
        baseDamage = damage;
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36762_(boolean crit) {
        critArrow = crit;
    }

    public void m_36767_(byte level) {
        pierceLevel = level;
    }

    @Override
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        super.m_6686_(x, y, z, velocity, inaccuracy);
        life = 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (shakeTime > 0) shakeTime--;
        if (f_36703_) {
            inGroundTime++;
            // Minecraft's arrow falls again once its block is gone; this stub stays stuck until it
            // despawns after 1200 ticks in the ground.
            if (!m_9236_().f_46443_ && ++life >= 1200) m_146870_();
            return;
        }
        inGroundTime = 0;
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        // Minecraft's arrow also checks hits on the client; here only the server does.
        if (!f_19794_ && !m_9236_().f_46443_) {
            BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            Vec3 end = block.m_6662_() == HitResult.Type.MISS ? to : block.m_82450_();
            EntityHitResult entity = ProjectileUtil.m_37304_(m_9236_(), this, from, end,
                    m_20191_().m_82369_(motion).m_82400_(1.0D),
                    candidate -> m_5603_(candidate) && !piercedEntities.contains(candidate.m_19879_()));
            HitResult hit = entity != null ? entity : block;
            if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
                m_6532_(hit);
                f_19812_ = true;
            }
            if (m_213877_() || f_36703_) return;
            motion = m_20184_();
        }
        m_6034_(from.f_82479_ + motion.f_82479_, from.f_82480_ + motion.f_82480_, from.f_82481_ + motion.f_82481_);
        m_37283_();
        double drag = m_20069_() ? 0.6D : 0.99D;
        Vec3 next = motion.m_82490_(drag);
        if (!m_20068_() && !f_19794_) next = next.m_82520_(0.0D, -0.05D, 0.0D);
        m_20256_(next);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        double speed = m_20184_().m_82553_();
        int damage = (int) Math.ceil(Math.max(0.0D, Math.min(Integer.MAX_VALUE, speed * baseDamage)));
        if (critArrow) damage += m_217043_().m_188503_(damage / 2 + 2);
        Entity owner = m_19749_();
        // Unlike Minecraft's arrow, a hit here applies no knockback, fire or post-hurt effects.
        boolean hurt = target.m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), damage);
        if (hurt) {
            if (pierceLevel > 0 && piercedEntities.size() < pierceLevel + 1) {
                piercedEntities.add(target.m_19879_());
                if (piercedEntities.size() <= pierceLevel) return;
            }
            m_146870_();
        } else {
            // Minecraft's arrow is also removed, possibly dropping as an item, when this bounce
            // leaves it nearly still; this stub only reverses it at a tenth of the speed.
            m_20256_(m_20184_().m_82490_(-0.1D));
            m_146922_(m_146908_() + 180.0F);
            f_19859_ += 180.0F;
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        Vec3 offset = hit.m_82450_().m_82546_(m_20182_());
        m_20256_(offset);
        Vec3 back = offset.m_82541_().m_82490_(0.05D);
        m_6034_(hit.m_82450_().f_82479_ - back.f_82479_, hit.m_82450_().f_82480_ - back.f_82480_,
                hit.m_82450_().f_82481_ - back.f_82481_);
        f_36703_ = true;
        shakeTime = 7;
        critArrow = false;
        pierceLevel = 0;
        piercedEntities.clear();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("life", life);
        tag.m_128379_("inGround", f_36703_);
        tag.m_128344_("pickup", (byte) f_36705_.ordinal());
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("crit", critArrow);
        tag.m_128344_("PierceLevel", pierceLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        life = tag.m_128451_("life");
        f_36703_ = tag.m_128471_("inGround");
        int pickup = tag.m_128445_("pickup");
        f_36705_ = pickup >= 0 && pickup < Pickup.values().length ? Pickup.values()[pickup] : Pickup.DISALLOWED;
        if (tag.m_128441_("damage")) baseDamage = tag.m_128459_("damage");
        critArrow = tag.m_128471_("crit");
        pierceLevel = tag.m_128445_("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
