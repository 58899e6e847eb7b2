// Stand-in for the Hundred Years War mod's BaseCombatEntity (not the real class): a pathfinding mob with plain unit state (orders, strategy, modes, formation data), no AI of its own.
package ydmsama.hundred_years_war.main.entity.entities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.action.AttackAction;
import ydmsama.hundred_years_war.main.entity.action.CancelAction;
import ydmsama.hundred_years_war.main.entity.action.DismountAction;
import ydmsama.hundred_years_war.main.entity.action.HoldAction;
import ydmsama.hundred_years_war.main.entity.action.PatrolAction;
import ydmsama.hundred_years_war.main.entity.action.ShieldModeAction;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.entity.utils.BetterCombatState;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.utils.BetterCombatIntegration;
import ydmsama.hundred_years_war.main.utils.EpicFightIntegration;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public abstract class BaseCombatEntity extends PathfinderMob implements BaseCombatSupport {
    private static final UUID RANGED_USING_ITEM_SPEED_MODIFIER_UUID =
            UUID.fromString("5c0e4a8e-3b7a-4f7e-9d1c-2a6b8f4e1d30");
    private static final String INTRINSIC_MARKER = "HywIntrinsic";

    private UUID ownerUUID;
    private BlockPos homePosition;
    private boolean requiresSupply = true;
    private int equipment;
    private Item scrollType;
    private AttackStrategy attackStrategy = AttackStrategy.FREE_FIGHT;
    private ShieldUseMode shieldUseMode = ShieldUseMode.AUTO;
    private LivingEntity hywTarget;
    private boolean forceAttackTarget;
    private boolean holding;
    private boolean commandHold;
    private BlockPos commandHomePosition;
    private BlockPos combatAlertReturnPosition;
    private final List<BlockPos> patrolPoints = new ArrayList<>();
    private final List<Goal> goalQueue = new ArrayList<>();
    private LivingEntity followTarget;
    private Entity followVehicleTarget;
    private UUID formationUUID;
    private UUID formationGroupId;
    private UUID combinedFormationId;
    private String formationType = "tight";
    private Float idleFacingDirection;
    private BlockPos moveCommandTarget;
    private int level;
    private float attackReach = 2.5F;
    private final BetterCombatState betterCombatState = new BetterCombatState();
    private final Map<EquipmentSlot, ItemStack> intrinsicEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> suspendedExternalEquipment = new EnumMap<>(EquipmentSlot.class);

    protected BaseCombatEntity(EntityType<? extends BaseCombatEntity> type, Level level) {
        super(type, level);
    }

    // Owner, home, supply (BaseCombatSupport)

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    @Override
    public void m_30586_(UUID owner) {
        this.ownerUUID = owner;
    }

    @Override
    public BlockPos getHomePosition() {
        return homePosition;
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public boolean requiresSupply() {
        return requiresSupply;
    }

    @Override
    public void setRequiresSupply(boolean requiresSupply) {
        this.requiresSupply = requiresSupply;
    }

    @Override
    public int getEquipment() {
        return equipment;
    }

    @Override
    public void setEquipment(int tier) {
        this.equipment = tier;
    }

    @Override
    public Item getScrollType() {
        return scrollType;
    }

    public void setScrollType(Item scrollType) {
        this.scrollType = scrollType;
    }

    /** The outcome of a hit against a blocking unit: the damage left and whether a shield took it. */
    public record DefensiveDamageResult(float amount, boolean blockedWithShield) {
    }

    // Strategy, target and modes

    public AttackStrategy getAttackStrategy() {
        return attackStrategy;
    }

    public void setAttackStrategy(AttackStrategy attackStrategy) {
        this.attackStrategy = attackStrategy == null ? AttackStrategy.FREE_FIGHT : attackStrategy;
    }

    public LivingEntity getHywTarget() {
        return hywTarget;
    }

    public void setHywTarget(LivingEntity target) {
        this.hywTarget = target;
    }

    public boolean isForceAttackTarget() {
        return forceAttackTarget;
    }

    public void setForceAttackTarget(boolean forceAttackTarget) {
        this.forceAttackTarget = forceAttackTarget;
    }

    public ShieldUseMode getShieldUseMode() {
        return shieldUseMode;
    }

    public void setShieldUseMode(ShieldUseMode mode) {
        this.shieldUseMode = mode == null ? ShieldUseMode.AUTO : mode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public BetterCombatState getBetterCombatState() {
        return betterCombatState;
    }

    public boolean usingBetterCombat() {
        return BetterCombatIntegration.isModLoaded();
    }

    public boolean usingEpicFight() {
        return EpicFightIntegration.isActivated();
    }

    // Orders

    public boolean isHolding() {
        return holding;
    }

    public void setHolding(boolean holding) {
        this.holding = holding;
    }

    public boolean commandHold() {
        return commandHold;
    }

    public void setCommandHold(boolean commandHold) {
        this.commandHold = commandHold;
    }

    public BlockPos getCommandHomePosition() {
        return commandHomePosition;
    }

    public void setCommandHomePosition(BlockPos position) {
        this.commandHomePosition = position;
        setHomePosition(position);
    }

    public List<BlockPos> getPatrolPoints() {
        return patrolPoints;
    }

    public void clearPatrolPoints() {
        patrolPoints.clear();
    }

    /** Commanded goals run one after the other; the queue holds those not finished yet. */
    public List<Goal> getGoalQueue() {
        return goalQueue;
    }

    public void addCustomGoal(int priority, Goal goal) {
        goalQueue.add(goal);
    }

    public void clearCommandedGoals() {
        goalQueue.clear();
        moveCommandTarget = null;
    }

    public void clearNonPatrolCommandedGoals() {
        goalQueue.clear();
    }

    public BlockPos getMoveCommandTarget() {
        return moveCommandTarget;
    }

    public void setMoveCommandTarget(BlockPos target) {
        this.moveCommandTarget = target;
    }

    public void clearMoveCommandState() {
        moveCommandTarget = null;
    }

    public void setFollowTarget(LivingEntity target) {
        this.followTarget = target;
        if (target != null) {
            this.followVehicleTarget = null;
        }
    }

    public void setFollowVehicleTarget(Entity target) {
        this.followVehicleTarget = target;
        if (target != null) {
            this.followTarget = null;
        }
    }

    public Entity getActiveFollowTargetEntity() {
        return followTarget != null ? followTarget : followVehicleTarget;
    }

    public void clearFollowTargets() {
        followTarget = null;
        followVehicleTarget = null;
    }

    public void leaveVehicleAction() {
        if (m_20159_()) {
            m_8127_();
        }
    }

    public boolean hasCombatAlertReturnPosition() {
        return combatAlertReturnPosition != null;
    }

    public BlockPos getCombatAlertReturnPosition() {
        return combatAlertReturnPosition;
    }

    public void setCombatAlertReturnPosition(BlockPos position) {
        this.combatAlertReturnPosition = position;
    }

    // Facing and formations

    public void setIdleFacingDirection(float yaw) {
        this.idleFacingDirection = yaw;
    }

    public Float getIdleFacingDirection() {
        return idleFacingDirection;
    }

    public void clearIdleFacingDirection() {
        idleFacingDirection = null;
    }

    public UUID getFormationUUID() {
        return formationUUID;
    }

    public void setFormationUUID(UUID formationUUID) {
        this.formationUUID = formationUUID;
    }

    public UUID getFormationGroupId() {
        return formationGroupId;
    }

    public void setFormationGroupId(UUID formationGroupId) {
        this.formationGroupId = formationGroupId;
    }

    public void clearFormationGroup() {
        formationGroupId = null;
    }

    public UUID getCombinedFormationId() {
        return combinedFormationId;
    }

    public void setCombinedFormationId(UUID combinedFormationId) {
        this.combinedFormationId = combinedFormationId;
    }

    public void clearCombinedFormation() {
        combinedFormationId = null;
    }

    public String getFormationType() {
        return formationType;
    }

    public void setFormationType(String formationType) {
        this.formationType = formationType;
    }

    /** Spacing kept to neighbours of the same formation, in blocks. */
    public double getSameFormationDesiredDistance() {
        return 1.0D;
    }

    // Combat

    public float getAttackReach() {
        return attackReach;
    }

    public void setAttackReach(float attackReach) {
        this.attackReach = attackReach;
    }

    public boolean isTargetWithinAttackRange(LivingEntity target) {
        double reach = getAttackReach();
        return target != null && m_20280_(target) <= reach * reach;
    }

    public boolean isValidTarget(LivingEntity target) {
        return target != null && target != this && target.m_6084_()
                && !ServerRelationHelper.isRelationProtected(this, target);
    }

    public boolean canFireAtTarget(LivingEntity target) {
        return isValidTarget(target) && m_142582_(target);
    }

    public boolean canExecuteCrewDependentLogic() {
        return m_6084_();
    }

    /** True for a siege engine with neither owner nor crew. */
    public boolean isNeutralUncrewedSiegeWeapon() {
        return false;
    }

    public double getAutoCombatMinDistance() {
        return 0.0D;
    }

    public double getAutoCombatRetreatStopDistance() {
        return 0.0D;
    }

    public int getBaseAttackAnimationTime() {
        return 20;
    }

    public int getAttackDamageTickDelay() {
        return 10;
    }

    protected int getMinimumAttackLeadTime() {
        return 5;
    }

    public int getAttackCoolDownDuration() {
        return Math.max(getBaseAttackAnimationTime(), getAttackDamageTickDelay() + getMinimumAttackLeadTime());
    }

    /** Applies a hit against this unit's guard; a raised shield takes the whole hit. */
    public DefensiveDamageResult applyBlockedDamage(DamageSource source, float amount, boolean shieldBlock,
            boolean refreshBlockPose) {
        return shieldBlock ? new DefensiveDamageResult(0.0F, true) : new DefensiveDamageResult(amount, false);
    }

    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>();
        actions.add(new AttackAction());
        actions.add(new HoldAction());
        actions.add(new CancelAction());
        actions.add(new PatrolAction());
        if (this instanceof UseShield) {
            actions.add(new ShieldModeAction(shieldUseMode.getId()));
        }
        if (m_20159_()) {
            actions.add(new DismountAction());
        }
        return actions;
    }

    // Seats: a vehicle with several (MultiSeatVehicle) seats each passenger as it gets on, and frees the seat as it leaves

    @Override
    protected void m_20348_(Entity passenger) {
        if (this instanceof MultiSeatVehicle vehicle) {
            vehicle.assignSeat(passenger);
        }
        super.m_20348_(passenger);
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (this instanceof MultiSeatVehicle vehicle) {
            vehicle.releaseSeat(passenger);
        }
    }

    // Equipment the unit was born with, kept apart from gear handed to it

    protected ItemStack getIntrinsicEquipment(EquipmentSlot slot) {
        return intrinsicEquipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void setIntrinsicEquipment(EquipmentSlot slot, ItemStack stack) {
        ItemStack marked = stack.m_41777_();
        if (!marked.m_41619_()) {
            marked.m_41784_().m_128379_(INTRINSIC_MARKER, true);
        }
        intrinsicEquipment.put(slot, marked);
    }

    protected ItemStack getSuspendedExternalEquipment(EquipmentSlot slot) {
        return suspendedExternalEquipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void setSuspendedExternalEquipment(EquipmentSlot slot, ItemStack stack) {
        suspendedExternalEquipment.put(slot, stack);
    }

    protected ItemStack clearIntrinsicMarker(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        if (copy.m_41782_()) {
            copy.m_41783_().m_128473_(INTRINSIC_MARKER);
        }
        return copy;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
        if (homePosition != null) {
            tag.m_128356_("HywHome", homePosition.m_121878_());
        }
        tag.m_128379_("HywRequiresSupply", requiresSupply);
        tag.m_128405_("HywEquipment", equipment);
        tag.m_128359_("HywAttackStrategy", attackStrategy.getId());
        tag.m_128405_("HywShieldMode", shieldUseMode.getId());
        tag.m_128405_("HywLevel", level);
        tag.m_128379_("HywHolding", holding);
        tag.m_128379_("HywCommandHold", commandHold);
        tag.m_128359_("HywFormationType", formationType);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        homePosition = tag.m_128441_("HywHome") ? BlockPos.m_122022_(tag.m_128454_("HywHome")) : null;
        requiresSupply = !tag.m_128441_("HywRequiresSupply") || tag.m_128471_("HywRequiresSupply");
        equipment = tag.m_128451_("HywEquipment");
        if (tag.m_128441_("HywAttackStrategy")) {
            attackStrategy = AttackStrategy.fromId(tag.m_128461_("HywAttackStrategy"));
        }
        shieldUseMode = ShieldUseMode.fromId(tag.m_128451_("HywShieldMode"));
        level = tag.m_128451_("HywLevel");
        holding = tag.m_128471_("HywHolding");
        commandHold = tag.m_128471_("HywCommandHold");
        if (tag.m_128441_("HywFormationType")) {
            formationType = tag.m_128461_("HywFormationType");
        }
    }
}
