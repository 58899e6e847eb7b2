// Stand-in for Minecraft's LivingEntity (not the real class): health, attributes, effects, equipment; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/**
 * Keeps health, attributes, effects and equipment, and passes damage through Forge's attack,
 * shield, hurt and damage events around an armor cut; unlike Minecraft's LivingEntity it has no
 * movement physics, skips protection enchantments, Resistance and absorption, rolls no loot table,
 * jumps a fixed 0.42 with no Jump Boost, ends item use without finishing the item, ignores the
 * broadcast flag of a swing, swaps equipment attribute modifiers as soon as a slot is set rather
 * than on the next tick, and saves armor and hand items itself where Minecraft's Mob does.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>(List.of());
    private float health;
    private boolean dead;
    private float speed;
    private float lastHurt;
    private boolean autoSpinAttack;
    private BlockPos sleepingPos;

    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;

    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private int useItemDuration;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    protected boolean f_20899_;
    protected int f_20903_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20920_;
    public float f_20921_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22301_(type)
                ? DefaultAttributes.m_22297_(type) : m_21183_().m_22265_();
        this.attributes = new AttributeMap(supplier);
        this.health = m_21233_();
        m_274367_(0.6F);
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.f_41583_);
        f_20883_ = f_20885_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    @Override
    protected void m_8097_() {
    }

    // health

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Mth.m_14036_(health, 0.0F, m_21233_());
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    // Projectiles and the cross-hair meet it until it is removed.
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    public int m_21230_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        return armor == null ? 0 : Mth.m_14107_(armor.m_22135_());
    }

    // attributes

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    // effects

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public final boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            return true;
        }
        return old.m_19558_(effect);
    }

    public boolean m_7301_(MobEffectInstance effect) {
        return m_5801_();
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance active = activeEffects.get(effect);
        if (active == null || MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, active))) return false;
        return activeEffects.remove(effect) != null;
    }

    public boolean m_21219_() {
        if (m_9236_().f_46443_ || activeEffects.isEmpty()) return false;
        boolean removed = false;
        for (MobEffect effect : List.copyOf(activeEffects.keySet())) removed |= m_21195_(effect);
        return removed;
    }

    public boolean m_5801_() {
        return true;
    }

    public boolean m_21222_() {
        return m_6336_() == MobType.f_21641_;
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    // equipment

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
        if (old != null && !old.m_41619_()) attributes.m_22161_(old.m_41638_(slot));
        if (stack != null && !stack.m_41619_()) attributes.m_22178_(stack.m_41638_(slot));
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.MAINHAND), m_6844_(EquipmentSlot.OFFHAND));
    }

    @Override
    public Iterable<ItemStack> m_6167_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS),
                m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    @Override
    public SlotAccess m_141942_(int index) {
        EquipmentSlot slot = index == 98 ? EquipmentSlot.MAINHAND
                : index == 99 ? EquipmentSlot.OFFHAND
                : index >= 100 && index <= 103 ? EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, index - 100)
                : null;
        if (slot == null) return super.m_141942_(index);
        return new SlotAccess() {
            @Override
            public ItemStack m_142196_() {
                return m_6844_(slot);
            }

            @Override
            public boolean m_142104_(ItemStack stack) {
                m_8061_(slot, stack);
                return true;
            }
        };
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public boolean m_21055_(Item item) {
        return m_21093_(stack -> stack.m_150930_(item));
    }

    public boolean m_21093_(Predicate<ItemStack> test) {
        return test.test(m_21205_()) || test.test(m_21206_());
    }

    public void m_21166_(EquipmentSlot slot) {
        m_9236_().m_7605_(this, (byte) (47 + slot.ordinal()));
    }

    public void m_21190_(InteractionHand hand) {
        m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_6298_(ItemStack weapon) {
        return ItemStack.f_41583_;
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // using items

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public InteractionHand m_7655_() {
        return usedHand;
    }

    public int m_21252_() {
        return m_6117_() ? useItemDuration - useItemRemaining : 0;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        useItemDuration = stack.m_41779_();
        useItemRemaining = useItemDuration;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
        useItemDuration = 0;
    }

    public boolean m_21254_() {
        return m_6117_() && useItem.m_41780_() == UseAnim.BLOCK && m_21252_() >= 5;
    }

    public boolean m_21209_() {
        return autoSpinAttack;
    }

    // combat memory

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = f_19797_;
    }

    public Entity m_21214_() {
        return lastHurtMob;
    }

    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity ? target : null;
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (from.m_82557_(to) > 128.0 * 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    public void m_21011_(InteractionHand hand, boolean broadcast) {
        if (!f_20911_ || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public void m_147240_(double strength, double dx, double dz) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(dx, 0.0, dz).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    // damage

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (amount > 0.0F && m_21275_(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                if (amount <= 0.0F) return false;
            }
        }
        Entity attacker = source.m_7639_();
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            f_20917_ = 10;
            f_20916_ = 10;
            m_6475_(source, amount);
        }
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    // A raised shield blocks a hit that comes from in front of the entity.
    public boolean m_21275_(DamageSource source) {
        Entity from = source.m_7640_();
        if (from == null || !m_21254_()) return false;
        Vec3 look = m_20154_();
        Vec3 toSource = from.m_20182_().m_82546_(m_20182_());
        return look.f_82479_ * toSource.f_82479_ + look.f_82481_ * toSource.f_82481_ > 0.0;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        float armor = m_21230_();
        float toughness = (float) (m_21051_(Attributes.f_22285_) == null ? 0.0 : m_21133_(Attributes.f_22285_));
        float reduction = Mth.m_14036_(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        amount = amount * (1.0F - reduction / 25.0F);
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount > 0.0F) m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        m_20124_(Pose.DYING);
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    // No loot tables here: the drops are what the listeners put in the list. Experience falls only for a player's kill.
    protected void m_6668_(DamageSource source) {
        Player killer = source.m_7639_() instanceof Player player ? player : null;
        if (killer != null) {
            LivingExperienceDropEvent experience = new LivingExperienceDropEvent(this, killer, m_213860_());
            if (!MinecraftForge.EVENT_BUS.post(experience) && experience.getDroppedExperience() > 0) {
                m_9236_().m_7967_(new ExperienceOrb(m_9236_(), m_20185_(), m_20186_(), m_20189_(),
                        experience.getDroppedExperience()));
            }
        }
        List<ItemEntity> drops = new ArrayList<>();
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, killer != null))) {
            drops.forEach(m_9236_()::m_7967_);
        }
    }

    public int m_213860_() {
        return 0;
    }

    protected int calculateFallDamage(float fallDistance, float damageMultiplier) {
        return Mth.m_14167_((fallDistance - 3.0F) * damageMultiplier);
    }

    // movement inputs

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    protected void jumpFromGround() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, 0.42, motion.f_82481_);
        f_19812_ = true;
    }

    public boolean m_6147_() {
        return false;
    }

    public void m_267651_(boolean flying) {
        double dx = m_20185_() - f_19854_;
        double dy = flying ? m_20186_() - f_19855_ : 0.0;
        double dz = m_20189_() - f_19856_;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
        f_267362_.m_267771_(Math.min(distance, 1.0F));
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        f_20883_ = yBodyRot;
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(sleepingPos);
    }

    public void m_5796_() {
        sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    public boolean m_6162_() {
        return false;
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    // ticking

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (m_6117_()) {
            if (m_21120_(usedHand) != useItem) m_5810_();
            else if (--useItemRemaining <= 0) m_5810_();
        }
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20913_ = 0;
            f_20911_ = false;
        }
        f_20921_ = f_20911_ ? f_20913_ / 6.0F : 0.0F;
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) m_6153_();
    }

    public void m_8107_() {
        if (!m_9236_().f_46443_) {
            m_21217_();
            m_6140_();
        }
    }

    protected void m_6140_() {
    }

    protected void m_21217_() {
        activeEffects.values().removeIf(effect -> {
            if (effect.m_19552_(this, () -> { })) return false;
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect));
            return true;
        });
    }

    protected void m_6153_() {
        if (++f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    // saving

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
        ListTag armor = new ListTag();
        for (ItemStack stack : m_6167_()) armor.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("ArmorItems", armor);
        ListTag hands = new ListTag();
        for (ItemStack stack : m_6168_()) hands.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", hands);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (effect != null) activeEffects.put(effect.m_19544_(), effect);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        ListTag armor = tag.m_128437_("ArmorItems", 10);
        for (int i = 0; i < armor.size() && i < 4; i++) {
            m_8061_(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, i), ItemStack.m_41712_(armor.m_128728_(i)));
        }
        ListTag hands = tag.m_128437_("HandItems", 10);
        for (int i = 0; i < hands.size() && i < 2; i++) {
            m_8061_(EquipmentSlot.m_20744_(EquipmentSlot.Type.HAND, i), ItemStack.m_41712_(hands.m_128728_(i)));
        }
    }
}
