/*
 * Turns an entity's random-spawn settings into one concrete, fixed specification by weighted
 * draws, and checks those settings before use. The two resolve entry points first pick a package
 * or rank (a rank draw overrides a package draw), then resolveValues draws equipment, skin,
 * sounds, scale, attributes, effects, features and other sets, all funnelled into a single
 * reflective record copy through replace. The template form also rolls a mount or no mount and
 * resolves that mount on its own. Each draw uses the given RandomSource in a fixed order, so the
 * same seed and settings give the same result. The apply methods push the recorded name and
 * variant onto a live Mob, and validate creates each reachable entity type in a Level to check it.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime.random;

import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SpawnEffect;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Resolver and preset helpers for random-spawn settings. */
public final class RandomSpawnResolver {
    private RandomSpawnResolver() {
    }

    /**
     * Returns the source itself when its settings are already resolved or inactive, so calling
     * this again on its own output draws nothing new; packages are drawn first and ranks second,
     * so with both enabled the rank's unit wins and the package draw only uses up random numbers.
     */
    public static EntitySpec resolve(EntitySpec source, RandomSource random) {
        RandomSpawnSpec config = source.randomSpawn();
        if (config.resolved() || !config.active()) {
            return source;
        }
        EntitySpec unit = source;
        String packageName = "";
        if (config.packagesEnabled() && !config.packages().isEmpty()) {
            RandomSpawnSpec.SpawnPackage chosen = choose(config.packages(), random);
            unit = chosen.unit();
            packageName = chosen.name();
        }
        if (config.ranksEnabled() && !config.ranks().isEmpty()) {
            RandomSpawnSpec.SpawnPackage chosen = choose(config.ranks(), random);
            unit = chosen.unit();
            packageName = chosen.name();
        }
        return resolveValues(unit, config, random, packageName);
    }

    /** Resolves a template together with any nested mount. */
    public static UnitTemplate resolve(UnitTemplate template, RandomSource random) {
        RandomSpawnSpec config = template.unit().randomSpawn();
        EntitySpec unit = template.unit();
        EntitySpec mount = template.mount();
        UnitRank rank = template.rank();
        String packageName = "";
        boolean noMount = false;
        RandomSpawnSpec.SpawnPackage selectedPackage = null;
        if (config.active()) {
            if (config.packagesEnabled() && !config.packages().isEmpty()) {
                selectedPackage = choose(config.packages(), random);
            }
            if (config.ranksEnabled() && !config.ranks().isEmpty()) {
                selectedPackage = choose(config.ranks(), random);
            }
            if (selectedPackage != null) {
                unit = selectedPackage.unit();
                mount = selectedPackage.mount();
                rank = selectedPackage.rank();
                packageName = selectedPackage.name();
            }
            if (config.mountsEnabled()) {
                // Mount roll over one range made of the no-mount weight and then each mount
                // weight; e.g. no-mount 1 and mounts weighted 2 and 1 give a total of 4, and a
                // roll of 2.5 fails the no-mount test, drops to 1.5 and lands in the first mount
                // because 1.5 - 2 is negative.
                double totalWeight = config.noMountWeight() + config.mounts().stream()
                    .mapToDouble(RandomSpawnSpec.Weighted::weight).sum();
                // With a zero total, no roll happens and the mount from the package or template
                // stays.
                if (totalWeight > 0.0D) {
                    double roll = random.m_188500_() * totalWeight;
                    noMount = roll < config.noMountWeight();
                    if (!noMount) {
                        roll -= config.noMountWeight();
                        mount = chooseAt(config.mounts(), roll);
                    } else {
                        mount = null;
                    }
                }
            }
            unit = resolveValues(unit, config, random, packageName);
            // Without a mount, the unit's behavior is copied with allowJockeys off.
            if (noMount) {
                EntityBehavior behavior = replace(unit.behavior(), Map.of("allowJockeys", false));
                unit = replace(unit, Map.of("behavior", behavior));
            }
        }
        // Runs even when the random settings are inactive, so a template's own mount still gets
        // its own random settings applied.
        if (mount != null) {
            mount = resolve(mount, random);
        }
        // Each of category, rideable, siegeOperator and seat comes from the chosen package only
        // where that package sets it (non-null), and from the template otherwise.
        UnitCategory category = selectedPackage == null || selectedPackage.category() == null
            ? template.category() : selectedPackage.category();
        boolean rideable = selectedPackage == null || selectedPackage.rideable() == null
            ? template.rideable() : selectedPackage.rideable();
        boolean siegeOperator = selectedPackage == null || selectedPackage.siegeOperator() == null
            ? template.siegeOperator() : selectedPackage.siegeOperator();
        // The template's native source is kept only while the entity type and category still match
        // the template; a package that swaps either drops it to null.
        NativeSource source = unit.entityType().equals(template.unit().entityType())
            && category == template.category() ? template.source() : null;
        SeatSpec seat = selectedPackage == null || selectedPackage.seat() == null
            ? template.seat() : selectedPackage.seat();
        // Any seat setting is reset to AUTO once there is no mount to sit on.
        if (mount == null) {
            seat = SeatSpec.AUTO;
        }
        return new UnitTemplate(template.id(), template.name(), category, template.faction(),
            unit, mount, seat, template.costs(), template.xpCost(), template.timeSeconds(), rank,
            source, rideable, siegeOperator, template.familyId(), template.level(),
            template.purposes(), template.scrollAppearance(), template.birthHealth());
    }

    /**
     * Builds a map of record component names to new values and makes a single copy of the unit
     * through replace at the end; components absent from the map keep their values, and the
     * random-spawn snapshot is always written.
     */
    private static EntitySpec resolveValues(EntitySpec unit, RandomSpawnSpec config, RandomSource random,
            String packageName) {
        LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
        // Runs only if at least one equipment source can yield a value: a whole set, or a slot
        // pool that is not empty.
        if (config.equipmentEnabled()
            && (!config.equipmentSets().isEmpty()
                || config.equipment().values().stream().anyMatch(pool -> !pool.isEmpty()))) {
            LinkedHashMap<String, String> equipment = new LinkedHashMap<>(unit.equipment());
            HashSet<String> changedSlots = new HashSet<>();
            // A chosen set replaces every slot, including slots the set leaves out, and marks all
            // standard slots as changed; per-slot pools then override single slots on top of it.
            if (!config.equipmentSets().isEmpty()) {
                equipment.clear();
                equipment.putAll(choose(config.equipmentSets(), random).equipment());
                changedSlots.addAll(EntitySpec.SLOTS);
            }
            // Slots are visited in sorted order so the sequence of random draws does not depend on
            // the map's iteration order.
            for (String slot : new TreeSet<>(config.equipment().keySet())) {
                List<RandomSpawnSpec.Weighted<String>> pool = config.equipment().get(slot);
                if (!pool.isEmpty()) {
                    equipment.put(slot, choose(pool, random));
                    changedSlots.add(slot);
                }
            }
            changed.put("equipment", equipment);
            changed.put("defaultEquipment", false);
            // Only the hands that were actually redrawn are copied into the loadout, under a
            // "melee" or "ranged" prefix chosen by the loadout mode; e.g. a new mainhand in MELEE
            // mode writes meleeMain and leaves the off-hand field alone, and an empty hand is
            // written as minecraft:air.
            if (unit.loadouts().enabled()) {
                String slotPrefix = unit.loadouts().mode() == LoadoutSpec.Mode.MELEE ? "melee" : "ranged";
                LinkedHashMap<String, Object> loadouts = new LinkedHashMap<>();
                if (changedSlots.contains("mainhand")) {
                    loadouts.put(slotPrefix + "Main", equipment.getOrDefault("mainhand", "minecraft:air"));
                }
                if (changedSlots.contains("offhand")) {
                    loadouts.put(slotPrefix + "Off", equipment.getOrDefault("offhand", "minecraft:air"));
                }
                if (!loadouts.isEmpty()) {
                    changed.put("loadouts", replace(unit.loadouts(), loadouts));
                }
            }
        }
        // Entity types blocked from skins also skip the sound draw, since sounds are tied to the
        // chosen skin.
        if (!SkinSpec.blockedType(unit.entityType())) {
            SkinSpec chosenSkin = null;
            if (config.skinsEnabled() && !config.skins().isEmpty()) {
                // Skins are picked with the list size as the bound, without weights.
                chosenSkin = config.skins().get(random.m_188503_(config.skins().size()));
                changed.put("skin", chosenSkin);
            }
            if (config.soundsEnabled() && !config.soundPools().isEmpty()) {
                // A sound pool linked to the chosen skin takes priority; with no skin or no linked
                // pool, one is picked from all pools with the same unweighted draw.
                RandomSpawnSpec.SoundPool pool = chosenSkin == null ? null : config.soundPoolFor(chosenSkin);
                if (pool == null) {
                    pool = config.soundPools().get(random.m_188503_(config.soundPools().size()));
                }
                changed.put("sounds", pool.sounds());
            }
        }
        if (config.scale().enabled()) {
            changed.put("scale", sample(config.scale(), random));
        }
        if (!config.attributes().isEmpty()) {
            // Starts from the unit's own attributes, so fixed values without an enabled range
            // survive; ranges are applied in sorted key order for stable draws.
            LinkedHashMap<String, Double> attributes = new LinkedHashMap<>(unit.attributes());
            for (String attribute : new TreeSet<>(config.attributes().keySet())) {
                RandomSpawnSpec.Range range = config.attributes().get(attribute);
                if (range.enabled()) {
                    attributes.put(attribute, sample(range, random));
                }
            }
            changed.put("attributes", attributes);
        }
        if (config.effectsEnabled()) {
            LinkedHashMap<String, SpawnEffect> effects = new LinkedHashMap<>();
            // Existing effects are keyed by effect id, so a randomly chosen effect with the same
            // id replaces the fixed one instead of adding a duplicate.
            unit.effects().forEach(effect -> effects.put(effect.effect(), effect));
            // The number of effects is drawn between effectMin and effectMax, then that many
            // distinct choices are taken by weight; level and duration are each drawn in their own
            // min..max range.
            for (RandomSpawnSpec.EffectChoice chosen : subset(config.effects(),
                    count(config.effectMin(), config.effectMax(), random), random)) {
                effects.put(chosen.id(), new SpawnEffect(chosen.id(),
                    count(chosen.minLevel(), chosen.maxLevel(), random),
                    count(chosen.minSeconds(), chosen.maxSeconds(), random), chosen.infinite()));
            }
            changed.put("effects", List.copyOf(effects.values()));
        }
        if (config.featuresEnabled()) {
            // Every listed feature counts as allowed and only the drawn subset as selected; both
            // sets go to the unit's existing features, whose select method combines them.
            HashSet<CombatFeaturesSpec.Type> allowed = new HashSet<>();
            config.features().forEach(choice -> allowed.add(CombatFeaturesSpec.Type.valueOf(choice.value())));
            HashSet<CombatFeaturesSpec.Type> selected = new HashSet<>();
            subset(config.features(), count(config.featureMin(), config.featureMax(), random), random)
                .forEach(id -> selected.add(CombatFeaturesSpec.Type.valueOf(id)));
            changed.put("features", unit.features().select(allowed, selected));
        }
        if (config.projectilesEnabled() && !config.projectileSets().isEmpty()) {
            changed.put("abilities", choose(config.projectileSets(), random));
        }
        if (config.mageEnabled() && !config.mageSets().isEmpty()) {
            changed.put("mage", choose(config.mageSets(), random));
        }
        if (config.strategiesEnabled() && !config.strategies().isEmpty()) {
            // The spawn strategy sits two records deep, so the extensions record is copied first
            // and then placed into a copy of the behavior.
            BehaviorExtensions behavior = replace(unit.behavior().extensions(),
                Map.of("spawnStrategy", choose(config.strategies(), random)));
            changed.put("behavior", replace(unit.behavior(), Map.of("extensions", behavior)));
        }
        // Without an enabled, non-empty pool, the name and variant chosen earlier on the unit are
        // carried forward rather than cleared.
        String name = config.namesEnabled() && !config.names().isEmpty()
            ? choose(config.names(), random) : unit.randomSpawn().chosenName();
        String variant = config.variantsEnabled() && !config.variants().isEmpty()
            ? choose(config.variants(), random) : unit.randomSpawn().chosenVariant();
        changed.put("randomSpawn", config.snapshot(name, variant, packageName));
        return replace(unit, changed);
    }

    /**
     * Equal bounds return min without drawing, which keeps one random number out of the sequence;
     * otherwise min plus the span scaled by the draw.
     */
    public static double sample(RandomSpawnSpec.Range range, RandomSource random) {
        return range.min() == range.max() ? range.min()
            : range.min() + (range.max() - range.min()) * random.m_188500_();
    }

    public static int count(int minimum, int maximum, RandomSource random) {
        // Equal bounds return minimum without drawing; otherwise the bound passed is the span plus
        // one, e.g. 2 and 5 pass 4, so results are offsets from minimum.
        return minimum == maximum ? minimum : minimum + random.m_188503_(maximum - minimum + 1);
    }

    /**
     * Draws a point across the summed weights and hands it to chooseAt; an empty pool is rejected
     * up front.
     */
    public static <T> T choose(List<RandomSpawnSpec.Weighted<T>> pool, RandomSource random) {
        if (pool.isEmpty()) {
            throw new IllegalArgumentException("Cannot draw from an empty pool");
        }
        return chooseAt(pool, random.m_188500_() * pool.stream()
            .mapToDouble(RandomSpawnSpec.Weighted::weight).sum());
    }

    /**
     * Subtracts each weight in list order and returns the first entry that takes the roll below
     * zero; e.g. weights 3 and 1 with roll 3.2 skip the first (0.2 left) and return the second.
     * Falling off the end, which the roll at exactly the total can cause, returns the last entry.
     */
    private static <T> T chooseAt(List<RandomSpawnSpec.Weighted<T>> pool, double roll) {
        for (RandomSpawnSpec.Weighted<T> entry : pool) {
            roll -= entry.weight();
            if (roll < 0.0D) {
                return entry.value();
            }
        }
        return pool.get(pool.size() - 1).value();
    }

    /**
     * Weighted draw without replacement: after each pick every entry with an equal value is
     * removed, so the result holds distinct values; e.g. count 2 from A:5, B:1, C:1 picks one
     * value by weight, then draws again from the two left.
     */
    public static <T> List<T> subset(List<RandomSpawnSpec.Weighted<T>> pool, int count, RandomSource random) {
        // The count is checked against the number of entries, so asking for more than the pool
        // holds, or a negative number, fails before any draw.
        if (count < 0 || count > pool.size()) {
            throw new IllegalArgumentException("Selected count exceeds pool size");
        }
        ArrayList<RandomSpawnSpec.Weighted<T>> remaining = new ArrayList<>(pool);
        ArrayList<T> selected = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            T value = choose(remaining, random);
            selected.add(value);
            remaining.removeIf(entry -> entry.value().equals(value));
        }
        return List.copyOf(selected);
    }

    /**
     * The variant, if one was recorded, is applied before the name.
     */
    public static void applyChosen(Mob mob, EntitySpec unit) {
        if (!unit.randomSpawn().chosenVariant().isEmpty()) {
            NaturalVariants.apply(mob, unit.randomSpawn().chosenVariant());
        }
        applyChosenName(mob, unit);
    }

    /** Applies only the chosen natural variant. */
    public static void applyChosenVariant(Mob mob, RandomSpawnSpec randomSpawn) {
        if (!randomSpawn.chosenVariant().isEmpty()) {
            NaturalVariants.apply(mob, randomSpawn.chosenVariant());
        }
    }

    /** Applies only the chosen custom name. */
    public static void applyChosenName(Mob mob, EntitySpec unit) {
        String name = unit.randomSpawn().chosenName();
        if (!name.isEmpty()) {
            mob.m_6593_(Component.m_237113_(name));
        }
    }

    /**
     * Replaces the unit's random-spawn settings with RandomSpawnSpec.DEFAULT and keeps every other
     * field.
     */
    public static EntitySpec preset(EntitySpec unit) {
        return unit.withRandomSpawn(RandomSpawnSpec.DEFAULT);
    }

    /**
     * Does nothing for inactive settings; otherwise every unit a spawn could produce (the base
     * unit plus each package and rank unit when those are enabled) is created in the level as a
     * probe and checked, and each failure is an IllegalArgumentException.
     */
    public static void validate(Level level, EntitySpec unit) {
        RandomSpawnSpec config = unit.randomSpawn();
        if (!config.active()) return;
        ArrayList<EntitySpec> reachable = new ArrayList<>();
        reachable.add(unit);
        if (config.packagesEnabled()) config.packages().forEach(p -> reachable.add(p.value().unit()));
        if (config.ranksEnabled()) config.ranks().forEach(r -> reachable.add(r.value().unit()));
        for (EntitySpec candidate : reachable) {
            ResourceLocation type = new ResourceLocation(candidate.entityType());
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(type)) {
                throw new IllegalArgumentException("Random package is not a registered mob: " + type);
            }
            // Creating a probe is what proves the type yields a Mob; a registered type that builds
            // a non-Mob entity is rejected with the same message.
            Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(type).m_20615_(level);
            if (!(entity instanceof Mob mob)) {
                throw new IllegalArgumentException("Random package is not a registered mob: " + type);
            }
            try {
                for (Map.Entry<String, RandomSpawnSpec.Range> attribute : config.attributes().entrySet()) {
                    if (!attribute.getValue().enabled()) continue;
                    Attribute attributeType = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(attribute.getKey()));
                    RandomSpawnSpec.Range range = attribute.getValue();
                    // An attribute passes only if it is registered, present on this mob, and the
                    // attribute's own bound check gives back both range ends unchanged, matching
                    // the "native bounds" message.
                    if (attributeType == null || mob.m_21051_(attributeType) == null
                            || attributeType.m_6740_(range.min()) != range.min()
                            || attributeType.m_6740_(range.max()) != range.max()) {
                        throw new IllegalArgumentException("Random attribute is unsupported or outside its "
                            + "native bounds: " + attribute.getKey() + " on " + type);
                    }
                }
                if (config.variantsEnabled()) {
                    for (RandomSpawnSpec.Weighted<String> variant : config.variants()) {
                        if (NaturalVariants.choices(mob).stream()
                                .noneMatch(choice -> choice.id().equals(variant.value()))) {
                            throw new IllegalArgumentException("Unsupported natural variant "
                                + variant.value() + " on " + type);
                        }
                    }
                }
                if (config.effectsEnabled()) {
                    HashSet<String> effects = new HashSet<>();
                    candidate.effects().forEach(effect -> effects.add(effect.effect()));
                    config.effects().forEach(effect -> effects.add(effect.value().id()));
                    // The cap counts distinct effect ids across the candidate's fixed effects and
                    // every listed random effect, so the check covers the worst case where all of
                    // them are drawn.
                    if (effects.size() > 64) {
                        throw new IllegalArgumentException("Combined fixed and random effects exceed 64 "
                            + "different effects");
                    }
                }
            } finally {
                mob.m_146870_();
            }
        }
        if (config.equipmentEnabled()) {
            // Each equipment string is passed to ItemStackSelection.decode and the result
            // discarded, so any exception decode raises surfaces here instead of at spawn time.
            config.equipment().values().forEach(pool -> pool.forEach(item -> ItemStackSelection.decode(item.value())));
            config.equipmentSets().forEach(set -> set.value().equipment().values().forEach(ItemStackSelection::decode));
        }
        if (config.effectsEnabled()) {
            config.effects().forEach(effect -> {
                if (!ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation(effect.value().id()))) {
                    throw new IllegalArgumentException("Unknown random spawn effect: " + effect.value().id());
                }
            });
        }
        if (config.mountsEnabled()) {
            // Each mount, package unit and package mount is built with TemplateAppearance.create
            // and then given m_146870_; only whether creation succeeds matters.
            config.mounts().forEach(mount -> TemplateAppearance.create(level, mount.value()).m_146870_());
        }
        if (config.packagesEnabled()) {
            config.packages().forEach(pkg -> {
                TemplateAppearance.create(level, pkg.value().unit()).m_146870_();
                if (pkg.value().mount() != null) {
                    TemplateAppearance.create(level, pkg.value().mount()).m_146870_();
                }
            });
        }
        if (config.ranksEnabled()) {
            config.ranks().forEach(rank -> {
                TemplateAppearance.create(level, rank.value().unit()).m_146870_();
                if (rank.value().mount() != null) {
                    TemplateAppearance.create(level, rank.value().mount()).m_146870_();
                }
            });
        }
    }

    /**
     * Copies a record with some components replaced by name, by reading every other component
     * through its accessor and calling the canonical constructor; the map values must match the
     * component types, and the cast to T is unchecked.
     */
    public static <T> T replace(T original, Map<String, ?> changed) {
        try {
            RecordComponent[] components = original.getClass().getRecordComponents();
            // A null component array means the object is not a record, which ends the copy.
            if (components == null) throw new IllegalArgumentException("Not a settings record");
            Class<?>[] types = new Class<?>[components.length];
            Object[] values = new Object[components.length];
            HashSet<String> names = new HashSet<>();
            for (int index = 0; index < components.length; index++) {
                names.add(components[index].getName());
                types[index] = components[index].getType();
                values[index] = changed.containsKey(components[index].getName())
                    ? changed.get(components[index].getName())
                    : components[index].getAccessor().invoke(original);
            }
            // Checked after all values are gathered: any key that names no component fails the
            // whole copy, so a misspelled field cannot be silently ignored.
            if (!names.containsAll(changed.keySet())) throw new IllegalArgumentException("Unknown setting fields");
            return (T) original.getClass().getDeclaredConstructor(types).newInstance(values);
        } catch (InvocationTargetException exception) {
            // Runtime exceptions thrown by the record constructor or an accessor are rethrown as
            // they are, so a record's own validation errors reach the caller unchanged.
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalArgumentException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot copy settings", exception);
        }
    }
}
