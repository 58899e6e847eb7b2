// Stand-in for Minecraft's Mob (not the real class): AI holders (goals, navigation, controls), target, flags.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Holds two goal selectors, navigation, sensing and look, move and jump controls, and ticks them
 * in each server AI step; unlike Minecraft's Mob, its melee hit adds no enchantment damage or fire
 * and does not slow the attacker, its experience reward ignores equipment, nothing despawns it, so
 * the persistence flag has no effect, and it saves only the persistence, handedness and NoAI flags
 * itself, with no loot pickup, drop chances or leash.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_;
    public final GoalSelector f_21346_;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new HashMap<>();
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;
    private MobSpawnType spawnType;
    protected int f_21364_;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            SpawnGroupData spawnData, CompoundTag spawnTag) {
        this.spawnType = spawnType;
        AttributeInstance followRange = m_21051_(Attributes.f_22277_);
        if (followRange != null) {
            double bonus = (random.m_188500_() - random.m_188500_()) * 0.11485;
            followRange.m_22125_(new AttributeModifier("Random spawn bonus", bonus, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        leftHanded = random.m_188501_() < 0.05F;
        return spawnData;
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    @Override
    public int m_213860_() {
        return f_21364_;
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    // AI holders

    public PathNavigation m_21573_() {
        return navigation;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public JumpControl m_21569_() {
        return jumpControl;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    @Override
    protected final void m_6140_() {
        sensing.m_26789_();
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        navigation.m_7638_();
        m_8024_();
        moveControl.m_8126_();
        lookControl.m_8128_();
        jumpControl.m_8124_();
    }

    protected void m_8024_() {
    }

    // target

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    public boolean m_5912_() {
        return aggressive;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    @Override
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            double knockback = m_21204_().m_22171_(Attributes.f_22282_) ? m_21133_(Attributes.f_22282_) : 0.0;
            if (knockback > 0.0 && target instanceof LivingEntity living) {
                double angle = Math.toRadians(m_146908_());
                living.m_147240_(knockback * 0.5, Math.sin(angle), -Math.cos(angle));
            }
            m_21335_(target);
        }
        return hurt;
    }

    public boolean m_5886_(ProjectileWeaponItem weapon) {
        return false;
    }

    // movement inputs

    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    public void m_21567_(float yya) {
        this.f_20901_ = yya;
    }

    public void m_21570_(float xxa) {
        this.f_20900_ = xxa;
    }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    public float m_21439_(BlockPathTypes type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.m_77124_();
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public void m_21446_(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    @Override
    public LivingEntity m_6688_() {
        return !m_21525_() && m_146895_() instanceof Mob mob ? mob : null;
    }

    // flags

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    @Override
    public HumanoidArm m_5737_() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void m_6863_(boolean baby) {
    }

    // saving

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        leftHanded = tag.m_128471_("LeftHanded");
        noAi = tag.m_128471_("NoAI");
    }
}
