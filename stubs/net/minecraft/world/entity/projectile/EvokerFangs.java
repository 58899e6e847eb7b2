// Stand-in for Minecraft's EvokerFangs (not the real class): after a delay, bites living entities it overlaps once.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private boolean sentSpikeEvent;
    private int lifeTicks = 22;
    private LivingEntity owner;
    private UUID ownerUUID;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRotRadians, int warmupDelay,
            LivingEntity owner) {
        this(EntityType.f_20569_, level);
        this.warmupDelayTicks = warmupDelay;
        assignOwner(owner);
        m_146922_((float) Math.toDegrees(yRotRadians));
        m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() {
    }

    private void assignOwner(LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    public LivingEntity m_19749_() {
        if (owner == null && ownerUUID != null && m_9236_() instanceof ServerLevel server
                && server.m_8791_(ownerUUID) instanceof LivingEntity living) {
            owner = living;
        }
        return owner;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        warmupDelayTicks = tag.m_128451_("Warmup");
        if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Warmup", warmupDelayTicks);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Minecraft's fangs count down their life and show the bite on the client after the spike
        // event; this stub does nothing on the client.
        if (m_9236_().f_46443_) return;
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8) {
                for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class,
                        m_20191_().m_82377_(0.2D, 0.0D, 0.2D))) {
                    bite(target);
                }
            }
            if (!sentSpikeEvent) {
                m_9236_().m_7605_(this, (byte) 4);
                sentSpikeEvent = true;
            }
            if (--lifeTicks < 0) m_146870_();
        }
    }

    private void bite(LivingEntity target) {
        LivingEntity caster = m_19749_();
        // Minecraft's fangs also spare invulnerable targets; this stub bites any living target
        // other than the caster.
        if (!target.m_6084_() || target == caster) return;
        if (caster == null) {
            target.m_6469_(m_269291_().m_269425_(), 6.0F);
        } else if (!caster.m_7307_(target)) {
            target.m_6469_(m_269291_().m_269104_(this, caster), 6.0F);
        }
    }
}
