/*
 * Turns a copy of a mob's held item into a thrown projectile. configure seeds it from a throw spec
 * and the stack. Each tick moves it, and on the server it sweeps for entity and block hits and
 * applies drag and gravity. The hit handlers count pierced targets, stick it into blocks, or turn
 * a trident into a falling, spent rebound. Item, style, gravity, scale, stuck and spent are synced
 * entity data so clients can render and predict it, while pierce bookkeeping and damage settings
 * stay on the server and persist through save and load.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

public final class HeldItemProjectile extends Projectile implements ItemSupplier, IEntityAdditionalSpawnData {
    /**
     * These synced fields are read on both sides: the single-item stack shown, the style as an
     * ordinal byte, per-tick gravity, the stuck and spent flags, and the render scale.
     */
    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Byte> STYLE = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> GRAVITY = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> STUCK = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SPENT = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(HeldItemProjectile.class,
        EntityDataSerializers.f_135029_);
    /**
     * pierced holds every entity hit during the whole flight and is saved. frameHits only stops
     * the same entity being found twice within one tick's sweep.
     */
    private final Set<UUID> pierced = new HashSet<>();
    private final Set<UUID> frameHits = new HashSet<>();
    /**
     * Number of extra targets allowed after the first, kept in 0..127.
     */
    private int pierce;
    private int age;
    private int stuckTicks;
    /**
     * Owner network id and UUID received from the spawn packet, used by the client-side owner
     * lookup.
     */
    private int clientOwnerId;
    private UUID clientOwnerUuid;
    private boolean itemDamage;
    private boolean rebound;
    private double itemAttackDamage;

    public HeldItemProjectile(EntityType<? extends HeldItemProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
        f_19804_.m_135372_(STYLE, (byte) HeldItemThrowSpec.Style.SNOWBALL.ordinal());
        f_19804_.m_135372_(GRAVITY, 0.03F);
        f_19804_.m_135372_(STUCK, false);
        f_19804_.m_135372_(SPENT, false);
        f_19804_.m_135372_(SCALE, 1.0F);
    }

    public void configure(ItemStack stack, HeldItemThrowSpec spec, int maxPierce) {
        // Stores a one-item copy of the stack. The stack's attack damage is worked out once here,
        // not on each hit.
        f_19804_.m_135381_(ITEM, stack.m_255036_(1));
        f_19804_.m_135381_(STYLE, (byte) spec.style().ordinal());
        f_19804_.m_135381_(GRAVITY, (float) spec.gravity());
        f_19804_.m_135381_(SCALE, spec.visualScale().floatValue());
        pierce = Math.max(0, Math.min(127, maxPierce));
        itemDamage = spec.useItemAttackDamage();
        rebound = spec.tridentRebound();
        itemAttackDamage = attackDamage(stack);
        m_20242_(false);
    }

    /**
     * Evaluates the stack's main-hand attack-damage modifiers on a detached attribute with base
     * 1.0, so no entity is touched. Each modifier's id is removed before it is added, so a later
     * modifier with the same id replaces the earlier one instead of clashing. Example: one
     * additive +5 modifier gives 6.0. A non-finite result gives 0, and others are clamped to
     * 0..1,000,000.
     */
    public static double attackDamage(ItemStack stack) {
        var attribute = new AttributeInstance(Attributes.f_22281_, ignored -> {
            });
        attribute.m_22100_(1.0D);
        for (AttributeModifier modifier : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
            attribute.m_22120_(modifier.m_22209_());
            attribute.m_22118_(modifier);
        }
        double damage = attribute.m_22135_();
        return Double.isFinite(damage) ? Math.max(0.0D, Math.min(1_000_000.0D, damage)) : 0.0D;
    }

    /**
     * Swaps the caller's configured damage for the precomputed item damage when the spec asked for
     * it.
     */
    public double damageOverride(double configured) {
        return itemDamage ? itemAttackDamage : configured;
    }

    public float visualScale() {
        return f_19804_.m_135370_(SCALE);
    }

    public boolean spent() {
        return f_19804_.m_135370_(SPENT);
    }

    @Override
    public ItemStack m_7846_() {
        return f_19804_.m_135370_(ITEM);
    }

    public HeldItemThrowSpec.Style style() {
        // Ordinal 0, negative bytes and values past the enum length all resolve to SNOWBALL.
        int value = f_19804_.m_135370_(STYLE);
        return value >= 1 && value < HeldItemThrowSpec.Style.values().length
            ? HeldItemThrowSpec.Style.values()[value]
            : HeldItemThrowSpec.Style.SNOWBALL;
    }

    public float gravity() {
        // A spent rebound falls by at least 0.05 per tick, even if configured lower.
        return spent() ? Math.max(0.05F, f_19804_.m_135370_(GRAVITY)) : f_19804_.m_135370_(GRAVITY);
    }

    public boolean stuck() {
        return f_19804_.m_135370_(STUCK);
    }

    public double hitDamage() {
        // A numeric ability-damage entry in persistent data wins. Otherwise arrows deal 4,
        // tridents 8, and other styles nothing.
        return getPersistentData().m_128425_("hyw_recruitment_manager:ability_damage", 99)
            ? getPersistentData().m_128459_("hyw_recruitment_manager:ability_damage")
            : style() == HeldItemThrowSpec.Style.ARROW ? 4.0D
            : style() == HeldItemThrowSpec.Style.TRIDENT ? 8.0D : 0.0D;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // A spent projectile hits nothing, and each entity can be hit at most once per flight.
        return !spent() && !pierced.contains(entity.m_20148_()) && super.m_5603_(entity);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the server the projectile is removed after 600 ticks or once its item is empty.
        if (!m_9236_().f_46443_ && (++age > 600 || m_7846_().m_41619_())) {
            m_146870_();
            return;
        }
        // Any real motion, with squared speed above 1e-6, frees a stuck projectile and restarts
        // its stuck timer.
        if (stuck() && m_20184_().m_82556_() > 0.000001D) {
            f_19804_.m_135381_(STUCK, false);
            stuckTicks = 0;
        }
        if (stuck()) {
            // A stuck projectile stays put and is removed on the server after 100 ticks in place.
            if (!m_9236_().f_46443_ && ++stuckTicks > 100) {
                m_146870_();
            }
            return;
        }
        if (f_19794_) {
            // With physics off it just drifts by its velocity, with no collision, drag or gravity.
            m_146884_(m_20182_().m_82549_(m_20184_()));
            return;
        }

        Vec3 origin = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 nextPosition = origin.m_82549_(motion);
        if (!m_9236_().f_46443_) {
            // Collision is resolved only on the server. The block raycast first shortens the
            // entity sweep, so nothing behind a wall is hit.
            BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(origin, nextPosition,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 sweepEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : nextPosition;
            frameHits.clear();
            // Up to 128 entities can be hit in one tick. Each entity found joins frameHits so the
            // next sweep finds a different one, which is how piercing reaches several targets in
            // one step. The loop also ends when the projectile is removed or sticks.
            for (int index = 0; index < 128 && !m_213877_() && !stuck(); index++) {
                EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, origin, sweepEnd,
                    m_20191_().m_82369_(motion).m_82400_(1.0D), candidate -> !frameHits.contains(candidate.m_20148_())
                        && m_5603_(candidate));
                if (entityHit == null) {
                    break;
                }
                frameHits.add(entityHit.m_82443_().m_20148_());
                // The Forge impact event can cancel a hit. Only hits that are not cancelled are
                // processed.
                if (!ForgeEventFactory.onProjectileImpact(this, entityHit)) {
                    m_6532_(entityHit);
                }
                // Stop sweeping once a hit moved or redirected the projectile.
                if (f_19794_ || !m_20182_().equals(origin) || !m_20184_().equals(motion)) {
                    break;
                }
            }
            if (m_213877_()) {
                return;
            }
            // The block hit applies only if no entity hit moved or redirected the projectile,
            // since the raycast used the old path.
            if (!f_19794_ && m_20182_().equals(origin) && m_20184_().equals(motion)
                    && blockHit.m_6662_() == HitResult.Type.BLOCK
                    && !ForgeEventFactory.onProjectileImpact(this, blockHit)) {
                m_6532_(blockHit);
            }
            if (m_213877_() || stuck()) {
                return;
            }
        }
        if (f_19794_) {
            return;
        }
        // After a rebound, the step continues from the new position and velocity instead of the
        // stale prediction.
        if (!m_20182_().equals(origin) || !m_20184_().equals(motion)) {
            motion = m_20184_();
            nextPosition = m_20182_().m_82549_(motion);
        }

        m_20101_();
        m_37283_();
        m_146884_(nextPosition);
        // Drag is 0.99 in air, 0.8 for snowballs in water and 0.6 for other styles in water.
        // Gravity is then subtracted unless it is off. Example: velocity (1, 0, 0) in air with
        // gravity 0.03 becomes (0.99, -0.03, 0).
        double drag = m_20069_() ? style() == HeldItemThrowSpec.Style.SNOWBALL ? 0.8D : 0.6D : 0.99D;
        m_20256_(motion.m_82490_(drag).m_82520_(0.0D, m_20068_() ? 0.0D : -gravity(), 0.0D));
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().f_46443_) {
            return;
        }
        Entity target = hit.m_82443_();
        // The target is recorded before damage, so it is left out of later sweeps even when no
        // damage is dealt.
        pierced.add(target.m_20148_());
        double configured = hitDamage();
        if (configured > 0.0D) {
            target.m_6469_(m_269291_().m_269390_(this, m_19749_()), (float) configured);
        }
        // The flight ends when pierced.size() > pierce. With pierce 0 the first target ends it,
        // and with pierce 2 the third distinct target does.
        if (pierced.size() > pierce) {
            if (rebound && style() == HeldItemThrowSpec.Style.TRIDENT) {
                // A rebounding trident becomes spent, which blocks further hits. Its velocity is
                // reversed and cut to 1% horizontally and 10% vertically, and the hurt-marked flag
                // pushes the new velocity to clients.
                f_19804_.m_135381_(SPENT, true);
                m_20242_(false);
                m_20256_(m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
                f_19812_ = true;
                m_5496_(SoundEvents.f_12514_, 1.0F, 1.0F);
            } else {
                m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (m_9236_().f_46443_) {
            return;
        }
        // The snowball style breaks on a block. Other styles snap to the impact point, stop and
        // stick.
        if (style() == HeldItemThrowSpec.Style.SNOWBALL) {
            m_146870_();
            return;
        }
        m_146884_(hit.m_82450_());
        m_20256_(Vec3.f_82478_);
        f_19804_.m_135381_(STUCK, true);
        f_19812_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("HeldItem", m_7846_().m_41739_(new CompoundTag()));
        tag.m_128379_("ThrowItemDamage", itemDamage);
        tag.m_128347_("ThrowItemDamageValue", itemAttackDamage);
        tag.m_128379_("ThrowRebound", rebound);
        tag.m_128379_("ThrowSpent", spent());
        tag.m_128350_("ThrowScale", visualScale());
        tag.m_128344_("ThrowStyle", f_19804_.m_135370_(STYLE));
        // Gravity is saved through gravity(), so a spent projectile stores at least 0.05.
        tag.m_128350_("ThrowGravity", gravity());
        tag.m_128379_("ThrowStuck", stuck());
        tag.m_128405_("ThrowPierce", pierce);
        tag.m_128405_("ThrowAge", age);
        tag.m_128405_("ThrowStuckTicks", stuckTicks);
        ListTag hits = new ListTag();
        // UUIDs are written as int-array tags, which matches the type filter used on load.
        for (UUID id : pierced) {
            hits.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("ThrowHits", hits);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded values are checked again. The item is cut to one, gravity that is non-finite or
        // outside 0..1 becomes 0.05, counters cannot go negative, item damage outside 0..1,000,000
        // becomes 0, and a missing scale or one outside 0.1..4 becomes 1.
        f_19804_.m_135381_(ITEM, ItemStack.m_41712_(tag.m_128469_("HeldItem")).m_255036_(1));
        f_19804_.m_135381_(STYLE, tag.m_128445_("ThrowStyle"));
        float loadedGravity = tag.m_128457_("ThrowGravity");
        f_19804_.m_135381_(GRAVITY, Float.isFinite(loadedGravity) && loadedGravity >= 0.0F && loadedGravity <= 1.0F
            ? loadedGravity : 0.05F);
        f_19804_.m_135381_(STUCK, tag.m_128471_("ThrowStuck"));
        pierce = Math.max(0, Math.min(127, tag.m_128451_("ThrowPierce")));
        age = Math.max(0, tag.m_128451_("ThrowAge"));
        stuckTicks = Math.max(0, tag.m_128451_("ThrowStuckTicks"));
        itemDamage = tag.m_128471_("ThrowItemDamage");
        itemAttackDamage = tag.m_128459_("ThrowItemDamageValue");
        if (!Double.isFinite(itemAttackDamage) || itemAttackDamage < 0.0D || itemAttackDamage > 1_000_000.0D) {
            itemAttackDamage = 0.0D;
        }
        rebound = tag.m_128471_("ThrowRebound");
        f_19804_.m_135381_(SPENT, tag.m_128471_("ThrowSpent"));
        float loadedScale = tag.m_128441_("ThrowScale") ? tag.m_128457_("ThrowScale") : 1.0F;
        f_19804_.m_135381_(SCALE, Float.isFinite(loadedScale) && loadedScale >= 0.1D && loadedScale <= 4.0D ? loadedScale : 1.0F);
        pierced.clear();
        // At most 128 int-array entries are read.
        ListTag hits = tag.m_128437_("ThrowHits", 11);
        for (int index = 0; index < Math.min(128, hits.size()); index++) {
            try {
                pierced.add(NbtUtils.m_129233_(hits.get(index)));
            } catch (IllegalArgumentException ignored) {
                // Malformed entries are skipped.
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet carries the extra data written by writeSpawnData.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        Entity owner = m_19749_();
        // Must match the order in readSpawnData: the network id (0 when there is no owner), a
        // presence flag, then the UUID only when present.
        buffer.m_130130_(owner == null ? 0 : owner.m_19879_());
        buffer.writeBoolean(owner != null);
        if (owner != null) {
            buffer.m_130077_(owner.m_20148_());
        }
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        clientOwnerId = buffer.m_130242_();
        clientOwnerUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    @Override
    public Entity m_19749_() {
        // On the client the owner is resolved lazily. The entity with the sent network id is
        // accepted only if its UUID also matches, and it is then stored as the owner.
        Entity owner = super.m_19749_();
        if (owner == null && m_9236_().f_46443_ && clientOwnerUuid != null) {
            Entity candidate = m_9236_().m_6815_(clientOwnerId);
            if (candidate != null && candidate.m_20148_().equals(clientOwnerUuid)) {
                m_5602_(candidate);
                owner = candidate;
            }
        }
        return owner;
    }
}
