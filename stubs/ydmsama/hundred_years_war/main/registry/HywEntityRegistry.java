// Stand-in for the Hundred Years War mod's HywEntityRegistry (not the real class): the HYW entity types and their default attributes.
package ydmsama.hundred_years_war.main.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import ydmsama.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import ydmsama.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.DualFormMountedArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedMatchlockManEntity;
import ydmsama.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import ydmsama.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

public final class HywEntityRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "hundred_years_war");

    public static final RegistryObject<EntityType<MilitiaEntity>> MILITIA =
            unit("militia", MilitiaEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<ArcherEntity>> ARCHER =
            unit("archer", ArcherEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<CrossbowmanEntity>> CROSSBOWMAN =
            unit("crossbowman", CrossbowmanEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<DualFormArcherEntity>> DUAL_FORM_ARCHER =
            unit("dual_form_archer", DualFormArcherEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER =
            unit("siege_engineer", SiegeEngineerEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<DesertRaiderAssassinChiefEntity>> DESERT_RAIDER_ASSASSIN_CHIEF =
            unit("desert_raider_assassin_chief", DesertRaiderAssassinChiefEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<MountedLancerRiderEntity>> MOUNTED_LANCER_RIDER =
            unit("mounted_lancer_rider", MountedLancerRiderEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<MountedArcherRiderEntity>> MOUNTED_ARCHER_RIDER =
            unit("mounted_archer_rider", MountedArcherRiderEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<MountedMatchlockManEntity>> MOUNTED_MATCHLOCK_MAN =
            unit("mounted_matchlock_man", MountedMatchlockManEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<DualFormMountedArcherEntity>> DUAL_FORM_MOUNTED_ARCHER =
            unit("dual_form_mounted_archer", DualFormMountedArcherEntity::new, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<HywHorseEntity>> HYW_HORSE =
            unit("hyw_horse", HywHorseEntity::new, 1.3964844F, 1.6F);
    public static final RegistryObject<EntityType<BatteringRamEntity>> BATTERING_RAM =
            unit("battering_ram", BatteringRamEntity::new, 2.5F, 2.0F);
    public static final RegistryObject<EntityType<SiegeTowerEntity>> SIEGE_TOWER =
            unit("siege_tower", SiegeTowerEntity::new, 3.0F, 8.0F);
    public static final RegistryObject<EntityType<EngineerOperatedSiegeEntity>> SIEGE_ENGINE =
            unit("siege_engine", EngineerOperatedSiegeEntity::new, 2.5F, 2.5F);
    public static final RegistryObject<EntityType<RecruitmentFlagEntity>> RECRUITMENT_FLAG =
            ENTITIES.register("recruitment_flag", () -> EntityType.Builder.<RecruitmentFlagEntity>m_20704_(
                    RecruitmentFlagEntity::new, MobCategory.MISC).m_20699_(0.5F, 2.5F)
                    .m_20712_("hundred_years_war:recruitment_flag"));
    public static final RegistryObject<EntityType<BulletEntity>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder.<BulletEntity>m_20704_(
                    BulletEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F)
                    .m_20712_("hundred_years_war:bullet"));
    public static final RegistryObject<EntityType<ThrowingKnifeEntity>> THROWING_KNIFE =
            ENTITIES.register("throwing_knife", () -> EntityType.Builder.<ThrowingKnifeEntity>m_20704_(
                    ThrowingKnifeEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_("hundred_years_war:throwing_knife"));

    private HywEntityRegistry() {
    }

    private static <T extends Mob> RegistryObject<EntityType<T>> unit(String name, EntityType.EntityFactory<T> factory,
            float width, float height) {
        return ENTITIES.register(name, () -> EntityType.Builder.m_20704_(factory, MobCategory.CREATURE)
                .m_20699_(width, height).m_20712_("hundred_years_war:" + name));
    }

    /** What HYW's own mod constructor does with its mod event bus. */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(HywEntityRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        AttributeSupplier soldier = unitAttributes(20.0D, 0.3D, 3.0D);
        for (RegistryObject<? extends EntityType<? extends Mob>> type : java.util.List.of(MILITIA, ARCHER, CROSSBOWMAN,
                DUAL_FORM_ARCHER, SIEGE_ENGINEER, MOUNTED_LANCER_RIDER, MOUNTED_ARCHER_RIDER, MOUNTED_MATCHLOCK_MAN,
                DUAL_FORM_MOUNTED_ARCHER, RECRUITMENT_FLAG)) {
            event.put(type.get(), soldier);
        }
        event.put(DESERT_RAIDER_ASSASSIN_CHIEF.get(), unitAttributes(120.0D, 0.32D, 8.0D));
        event.put(HYW_HORSE.get(), AbstractHorse.m_30627_().m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.3D).m_22265_());
        AttributeSupplier engine = unitAttributes(100.0D, 0.1D, 0.0D);
        event.put(BATTERING_RAM.get(), engine);
        event.put(SIEGE_TOWER.get(), engine);
        event.put(SIEGE_ENGINE.get(), engine);
    }

    private static AttributeSupplier unitAttributes(double health, double speed, double damage) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, health)
                .m_22268_(Attributes.f_22279_, speed)
                .m_22268_(Attributes.f_22281_, damage)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22266_(HywAttributes.BLOCK_CHANCE.get())
                .m_22266_(HywAttributes.BLOCK_DAMAGE_REDUCTION.get())
                .m_22266_(HywAttributes.RANGED_ATTACK_DAMAGE.get())
                .m_22265_();
    }
}
