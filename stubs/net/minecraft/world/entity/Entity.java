// Stand-in for Minecraft's Entity (not the real class): plain state, no physics.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.network.NetworkHooks;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    public float f_19859_;
    public float f_19860_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float maxUpStep;

    private boolean onGround;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean f_19811_;
    public int f_19797_;
    public int f_19802_;
    public float f_19789_;

    private Entity.RemovalReason removalReason;
    private ImmutableList<Entity> f_19823_ = ImmutableList.of();
    private Entity vehicle;
    private CompoundTag persistentData;
    private boolean addedToWorld;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private Pose pose = Pose.STANDING;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean wasTouchingWater;
    private boolean wasInLava;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        // Fixed at 85% of the type's height here; Minecraft asks the overridable eye-height method
        // for the standing pose.
        this.eyeHeight = dimensions.f_20378_ * 0.85F;
        this.f_19804_ = new SynchedEntityData(this);
        // No EntityConstructing event is posted and no capabilities are gathered, unlike Forge's
        // constructor.
        m_8097_();
        m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // identity

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public String m_20149_() {
        return uuid.toString();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public RandomSource m_217043_() {
        return random;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public boolean m_20310_(int level) {
        return false;
    }

    // position and motion

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double m_20227_(double scale) {
        return position.f_82480_ + m_20206_() * scale;
    }

    public double m_20188_() {
        return position.f_82480_ + eyeHeight;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    public BlockPos m_20183_() {
        return blockPosition;
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(dimensions.m_20393_(x, y, z));
    }

    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.m_274561_(x, y, z);
        }
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_20219_(Vec3 pos) {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, m_146908_(), m_146909_());
    }

    public void m_6021_(double x, double y, double z) {
        // Moves on either side and leaves passengers where they are; Minecraft teleports only in a
        // server level, then moves the passengers along.
        m_7678_(x, y, z, m_146908_(), m_146909_());
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public void m_7334_(Entity other) {
        // Pushability is not checked here; Minecraft moves each side only if it is pushable and
        // not carrying passengers.
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_();
        double dz = other.m_20189_() - m_20189_();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double length = Math.sqrt(max);
        dx = dx / length * Math.min(1.0, 1.0 / length) * 0.05;
        dz = dz / length * Math.min(1.0, 1.0 / length) * 0.05;
        if (!m_20160_()) m_5997_(-dx, 0.0, -dz);
        if (!other.m_20160_()) other.m_5997_(dx, 0.0, dz);
    }

    public void m_6478_(MoverType mover, Vec3 motion) {
        if (f_19794_) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            return;
        }
        // No collision resolution: if the whole moved box collides, the entity stays put and only
        // the collision flags change, where Minecraft moves as far as each axis allows and can
        // step up; block effects and fall damage are also absent.
        AABB moved = bb.m_82383_(motion);
        if (level != null && !level.m_45756_(this, moved)) {
            f_19862_ = motion.f_82479_ != 0.0 || motion.f_82481_ != 0.0;
            f_19863_ = motion.f_82480_ != 0.0;
            if (motion.f_82480_ < 0.0) onGround = true;
            return;
        }
        f_19862_ = false;
        f_19863_ = false;
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        if (motion.f_82480_ != 0.0) onGround = false;
    }

    protected void m_20101_() {
    }

    public boolean m_20229_(double dx, double dy, double dz) {
        // Liquid is not checked here; Minecraft's test also fails when the moved box holds any
        // liquid.
        return level == null || level.m_45756_(this, bb.m_82386_(dx, dy, dz));
    }

    public double m_20270_(Entity other) {
        return Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.m_20182_());
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public double m_20238_(Vec3 pos) {
        return position.m_82557_(pos);
    }

    // rotation

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        // Here the value is taken modulo 360 and clamped to -90..90, so 120 and 450 both become 90
        // and -100 becomes -90; Minecraft's setter stores any finite value unchanged.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public Vec3 m_20154_() {
        return Vec3.m_82498_(m_146909_(), m_146908_());
    }

    // dimensions

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        this.bb = box;
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public void m_6210_() {
        EntityDimensions old = dimensions;
        EntityDimensions fresh = m_6972_(pose);
        float freshEye = fresh.f_20378_ * 0.85F;
        EntityEvent.Size event = new EntityEvent.Size(this, pose, old, fresh, eyeHeight, freshEye);
        MinecraftForge.EVENT_BUS.post(event);
        dimensions = event.getNewSize();
        eyeHeight = event.getNewEyeHeight();
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    public float m_6143_() {
        return 0.0F;
    }

    public float m_274421_() {
        return maxUpStep;
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    public float getStepHeight() {
        return m_274421_();
    }

    // life cycle

    public boolean m_6084_() {
        return !m_213877_();
    }

    public final boolean m_213877_() {
        return removalReason != null;
    }

    public Entity.RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(Entity.RemovalReason reason) {
        m_142467_(reason);
    }

    public final void m_146870_() {
        m_142687_(Entity.RemovalReason.DISCARDED);
    }

    public final void m_142467_(Entity.RemovalReason reason) {
        boolean tracked = removalReason == null && level != null && level.m_142646_().m_142694_(m_20148_()) == this;
        if (removalReason == null) removalReason = reason;
        // Here passengers are ejected only when the reason destroys the entity, and any vehicle is
        // always left; Minecraft does the reverse, always ejecting passengers and leaving the
        // vehicle only on a destroying reason.
        if (removalReason.m_146965_()) m_20153_();
        if (vehicle != null) m_8127_();
        // Its level stops tracking it, as Forge tells with the leave event.
        if (tracked) {
            onRemovedFromWorld();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        }
    }

    protected void unsetRemoved() {
        removalReason = null;
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void onAddedToWorld() {
        addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    public void m_8119_() {
        m_6075_();
    }

    public void m_6075_() {
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        f_19790_ = f_19854_;
        f_19791_ = f_19855_;
        f_19792_ = f_19856_;
        if (level != null) {
            wasTouchingWater = level.m_6425_(blockPosition).m_205070_(FluidTags.f_13131_);
            wasInLava = level.m_6425_(blockPosition).m_205070_(FluidTags.f_13132_);
        }
        // Fire only counts down here and never hurts; Minecraft's base tick also burns every 20
        // ticks, sets fire in lava and handles freezing and falling out of the world.
        if (remainingFireTicks > 0) {
            remainingFireTicks = wasTouchingWater ? 0 : remainingFireTicks - 1;
        }
        if (f_19802_ > 0) f_19802_--;
        f_19797_++;
    }

    // passengers and vehicle

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !f_19823_.isEmpty();
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return f_19823_;
    }

    public Entity m_146895_() {
        return f_19823_.isEmpty() ? null : f_19823_.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20363_(Entity passenger) {
        return f_19823_.contains(passenger);
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.m_20159_()) root = root.m_20202_();
        return root;
    }

    public Stream<Entity> m_20199_() {
        return Stream.concat(Stream.of(this), f_19823_.stream().flatMap(Entity::m_20199_));
    }

    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    public boolean m_20329_(Entity vehicle) {
        return m_7998_(vehicle, false);
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity up = vehicle.vehicle; up != null; up = up.vehicle) {
            if (up == this) return false;
        }
        if (!force && !vehicle.m_7310_(this)) return false;
        EntityMountEvent event = new EntityMountEvent(this, vehicle, level, true);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        if (m_20159_()) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle == null) return;
        Entity old = vehicle;
        EntityMountEvent event = new EntityMountEvent(this, old, level, false);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.vehicle = null;
        old.m_20351_(this);
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(f_19823_)) passenger.m_8127_();
    }

    protected void m_20348_(Entity passenger) {
        List<Entity> list = new ArrayList<>(f_19823_);
        // Always appended with no check that the passenger already names this entity as its
        // vehicle; Minecraft throws in that case and, on a server, puts a player first unless a
        // player already leads.
        list.add(passenger);
        f_19823_ = ImmutableList.copyOf(list);
        m_7332_(passenger);
    }

    protected void m_20351_(Entity passenger) {
        List<Entity> list = new ArrayList<>(f_19823_);
        list.remove(passenger);
        f_19823_ = ImmutableList.copyOf(list);
    }

    protected boolean m_7310_(Entity passenger) {
        return f_19823_.isEmpty();
    }

    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        double y = m_20186_() + m_6048_() + passenger.m_6049_();
        move.m_20372_(passenger, m_20185_(), y, m_20189_());
    }

    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    public double m_6049_() {
        return 0.0;
    }

    // state flags

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20069_() {
        return wasTouchingWater;
    }

    public boolean m_20072_() {
        return m_20069_();
    }

    public boolean m_20077_() {
        return wasInLava;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_6069_() {
        return pose == Pose.SWIMMING;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !m_20365_(other);
    }

    public boolean m_6109_() {
        return level != null && !level.f_46443_;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20301_(int airSupply) {
        this.airSupply = airSupply;
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void m_20254_(int seconds) {
        if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int m_6056_() {
        return 3;
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    // names, teams, tags

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public String m_6302_() {
        return m_20149_();
    }

    public Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    public boolean m_7307_(Entity other) {
        return m_20031_(other.m_5647_());
    }

    public boolean m_20031_(Team team) {
        Team own = m_5647_();
        return own != null && own.m_83536_(team);
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // damage and interaction

    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6673_(source)) f_19864_ = true;
        return false;
    }

    public boolean m_6673_(DamageSource source) {
        // An invulnerable entity resists every source here, and fire and fall immunity are
        // ignored; Minecraft lets through sources tagged to bypass invulnerability and creative
        // players, and also shields fire-immune types from fire.
        return m_213877_() || invulnerable;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_7822_(byte event) {
    }

    // Plays at its position, through its level.
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        // Plays even when the entity is silent; Minecraft's playSound skips silent entities.
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    // items

    public Iterable<ItemStack> m_6168_() {
        return Collections.emptyList();
    }

    public Iterable<ItemStack> m_6167_() {
        return Collections.emptyList();
    }

    public SlotAccess m_141942_(int slot) {
        return new SlotAccess() {
            @Override
            public ItemStack m_142196_() {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_142104_(ItemStack stack) {
                return false;
            }
        };
    }

    public ItemEntity m_19983_(ItemStack stack) {
        return m_19984_(stack, 0.0F);
    }

    public ItemEntity m_19984_(ItemStack stack, float yOffset) {
        // No default pickup delay is set and Forge's drop capture is skipped; the item goes
        // straight into the level.
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        level.m_7967_(item);
        return item;
    }

    // Forge additions

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return new PartEntity<?>[0];
    }

    public boolean canBeRiddenUnderFluidType(FluidType fluid, Entity rider) {
        return true;
    }

    // saving

    public boolean m_20086_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public String m_20078_() {
        ResourceLocation key = EntityType.m_20613_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(new DoubleTag(m_20185_()));
        pos.add(new DoubleTag(m_20186_()));
        pos.add(new DoubleTag(m_20189_()));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(new DoubleTag(deltaMovement.f_82479_));
        motion.add(new DoubleTag(deltaMovement.f_82480_));
        motion.add(new DoubleTag(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(new FloatTag(yRot));
        rotation.add(new FloatTag(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // Written as a plain string and read back as a literal, losing style and translations;
        // Minecraft stores the component as JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (ticksFrozen > 0) tag.m_128405_("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String name : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(name));
            tag.m_128365_("Tags", list);
        }
        // Silent, Glowing, HasVisualFire, PortalCooldown and ForgeCaps are neither written nor
        // read here, unlike Minecraft with Forge.
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        if (m_20160_()) {
            ListTag list = new ListTag();
            for (Entity passenger : f_19823_) {
                CompoundTag saved = new CompoundTag();
                if (passenger.m_20086_(saved)) list.add(saved);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (motion.size() == 3) {
            // Motion is kept as stored; Minecraft zeroes any component whose size exceeds 10.
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (pos.size() == 3) {
            // Without exactly three Pos entries the position stays as it was here; Minecraft reads
            // missing entries as 0 and rejects positions that are not finite.
            m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2),
                    rotation.size() == 2 ? rotation.m_128775_(0) : yRot,
                    rotation.size() == 2 ? rotation.m_128775_(1) : xRot);
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128448_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        noGravity = tag.m_128471_("NoGravity");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + uuid + " at " + position + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }
}
