// Stand-in for Minecraft's EntityType (not the real class): factory, category, size and flags of an entity kind.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds a fixed set of entity kinds, each built by the Builder and registered in the Forge entity
 * registry when the class loads, and turns entity NBT back into entities through the registered
 * kind's factory.
 */
public class EntityType<T extends Entity> {
    /**
     * Unlike Minecraft, this kind is not fire-immune and keeps the default tracking range 5 and
     * update interval 3, where Minecraft uses 10 and Integer.MAX_VALUE.
     */
    public static final EntityType<AreaEffectCloud> f_20476_ = register("area_effect_cloud",
            EntityType.Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC)
                    .m_20699_(6.0F, 0.5F));
    public static final EntityType<Arrow> f_20548_ = register("arrow",
            EntityType.Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20));
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand",
            EntityType.Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC)
                    .m_20699_(0.5F, 1.975F).m_20702_(10));
    public static final EntityType<DragonFireball> f_20561_ = register("dragon_fireball",
            EntityType.Builder.<DragonFireball>m_20704_(DragonFireball::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10));
    public static final EntityType<ThrownEgg> f_20483_ = register("egg",
            EntityType.Builder.<ThrownEgg>m_20704_(ThrownEgg::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
    public static final EntityType<ThrownEnderpearl> f_20484_ = register("ender_pearl",
            EntityType.Builder.<ThrownEnderpearl>m_20704_(ThrownEnderpearl::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
    public static final EntityType<EvokerFangs> f_20569_ = register("evoker_fangs",
            EntityType.Builder.<EvokerFangs>m_20704_(EvokerFangs::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.8F).m_20702_(6).m_20717_(2));
    public static final EntityType<ThrownPotion> f_20486_ = register("potion",
            EntityType.Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
    public static final EntityType<SmallFireball> f_20527_ = register("small_fireball",
            EntityType.Builder.<SmallFireball>m_20704_(SmallFireball::new, MobCategory.MISC)
                    .m_20699_(0.3125F, 0.3125F).m_20702_(4).m_20717_(10));
    public static final EntityType<Snowball> f_20477_ = register("snowball",
            EntityType.Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
    /**
     * Minecraft gives experience orbs tracking range 6 and update interval 20; here they keep the
     * defaults 5 and 3.
     */
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb",
            EntityType.Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F));
    /**
     * Minecraft gives items tracking range 6 and update interval 20; here they keep the defaults 5
     * and 3.
     */
    public static final EntityType<ItemEntity> f_20461_ = register("item",
            EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F));
    /**
     * Minecraft gives lightning tracking range 16 and update interval Integer.MAX_VALUE; here it
     * keeps the defaults 5 and 3.
     */
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt",
            EntityType.Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC)
                    .m_20716_().m_20699_(0.0F, 0.0F));
    /**
     * Minecraft gives the player tracking range 32 and update interval 2; here it keeps the
     * defaults 5 and 3.
     */
    public static final EntityType<Player> f_20532_ = register("player",
            EntityType.Builder.<Player>m_20710_(MobCategory.MISC)
                    .m_20716_().m_20698_().m_20699_(0.6F, 1.8F));
    /**
     * Minecraft gives zombies tracking range 8; here they keep the default 5.
     */
    public static final EntityType<Zombie> f_20501_ = register("zombie",
            EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F));

    private final EntityType.EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final EntityDimensions dimensions;
    private final String id;
    private String descriptionId;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    public EntityType(EntityType.EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
            EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        if (ForgeRegistries.ENTITY_TYPES.getValues().contains(type)) return ForgeRegistries.ENTITY_TYPES.getKey(type);
        return type.id == null ? null : ResourceLocation.m_135820_(type.id);
    }

    public static Optional<EntityType<?>> m_20632_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) return Optional.empty();
        return Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(id));
    }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * A RuntimeException thrown while creating or loading an entity propagates out of here,
     * whereas Minecraft catches it, logs a warning and treats that entity as absent.
     */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        Entity entity = m_20642_(tag, level).map(onLoaded).orElse(null);
        if (entity == null) return null;
        if (tag.m_128425_("Passengers", 9)) {
            ListTag passengers = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < passengers.size(); i++) {
                Entity passenger = m_20645_(passengers.m_128728_(i), level, onLoaded);
                if (passenger != null) passenger.m_7998_(entity, true);
            }
        }
        return entity;
    }

    /**
     * The tags set is never filled, so this always returns false in this stub, unlike Minecraft,
     * which answers from the entity type tags that are loaded.
     */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20584_() {
        return serialize;
    }

    public boolean m_20654_() {
        return summon;
    }

    public int m_20681_() {
        return clientTrackingRange;
    }

    public int m_20682_() {
        return updateInterval;
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            descriptionId = key == null ? "entity.unregistered_sadface"
                    : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        return m_20675_();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityType.EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityType.EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> factory, MobCategory category) {
            return new EntityType.Builder<>(factory, category);
        }

        public static <T extends Entity> EntityType.Builder<T> m_20710_(MobCategory category) {
            return new EntityType.Builder<>((type, level) -> null, category);
        }

        public EntityType.Builder<T> m_20699_(float width, float height) {
            dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public EntityType.Builder<T> m_20698_() {
            summon = false;
            return this;
        }

        public EntityType.Builder<T> m_20716_() {
            serialize = false;
            return this;
        }


        public EntityType.Builder<T> m_20702_(int range) {
            clientTrackingRange = range;
            return this;
        }

        public EntityType.Builder<T> m_20717_(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, serialize, summon, dimensions,
                    clientTrackingRange, updateInterval, id);
        }
    }
}
