/*
 * Connects NPC mage casters to the Iron's Spellbooks spell mod, mostly through reflection, so most
 * entry points return an empty list, false, zero or nothing when the mod or one of its classes or
 * methods is missing. catalog() loads the spell registry once and marks which spells an NPC may
 * cast. It also stores the getSpell handle and an id index, which info(), spell() and start() rely
 * on. A cast runs as start, then tick calls while it lasts, then finish or cancel, and both of
 * those clear the caster's armor-stand anchor and reset its casting state. Grounded casts aim at a
 * fixed point by spawning that anchor and rewriting the caster's cast data to target it.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.IForgeRegistry;

import ydmsama.hundred_years_war.main.utils.IronsSpellbooksIntegration;

/** Reflective bridge to Iron's Spellbooks for casting spells from NPC mages. */
public final class MageBridge {
    private MageBridge() {
    }

    /**
     * Both checks must hold; the mod-list test runs first, so the integration's own check is
     * reached only when the mod id is loaded.
     */
    public static boolean available() {
        return ModList.get().isLoaded("irons_spellbooks") && IronsSpellbooksIntegration.isModLoaded();
    }

    /**
     * Uses the fixed slot "mainhand" and the MOB source type, and builds a new entry on each call;
     * start, tick, finish, shouldStop and cancel all pass one to the integration.
     */
    public static IronsSpellbooksIntegration.SpellPoolEntry entry(MageSpec.Spell spell) {
        return new IronsSpellbooksIntegration.SpellPoolEntry(spell.id(), spell.level(), "mainhand", IronsSpellbooksIntegration.SpellSourceType.MOB);
    }

    /**
     * One row per registered spell; name holds the spell's component id string, and reason holds
     * the text chosen in catalog().
     */
    public record Info(String id, String name, ResourceLocation icon, int maxLevel, boolean usable, String reason) { }

    /**
     * Null until a load succeeds; a failed load leaves it null, so the next call retries. It is
     * written after byId, so a reader who sees the cached list through this volatile field also
     * sees the filled index.
     */
    private static volatile List<Info> catalog;
    /**
     * Id lookup for info(); empty until the first successful load.
     */
    private static Map<String, Info> byId = Map.of();

    /** All registered spells sorted by id, with NPC usability; cached after the first successful load. */
    public static List<Info> catalog() {
        // When the mod is absent, an empty list is returned without caching, so a later call can
        // still load.
        if (!available()) return List.of();
        if (catalog != null) return catalog;
        ArrayList<Info> out = new ArrayList<>();
        try {
            Class<?> registryClass = Class.forName("io.redspace.ironsspellbooks.api.registry.SpellRegistry");
            Class<?> spellClass = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            // Stored for spell() before the registry is read, so it can stay set even if a later
            // step fails.
            getSpell = registryClass.getMethod("getSpell", ResourceLocation.class);
            Object registrySupplier = registryClass.getField("REGISTRY").get(null);
            // REGISTRY is a Supplier whose value is cast to a Forge registry so its values can be
            // walked.
            IForgeRegistry<?> registry = (IForgeRegistry<?>) ((java.util.function.Supplier<?>) registrySupplier).get();
            Method getId = spellClass.getMethod("getSpellId");
            Method getMax = spellClass.getMethod("getMaxLevel");
            Method getIcon = spellClass.getMethod("getSpellIconResource");
            Method getName = spellClass.getMethod("getComponentId");
            Method isEnabled = spellClass.getMethod("isEnabled");
            for (Object spell : registry.getValues()) {
                String id = (String) getId.invoke(spell);
                int max = ((Number) getMax.invoke(spell)).intValue();
                ResourceLocation icon = (ResourceLocation) getIcon.invoke(spell);
                String name = (String) getName.invoke(spell);
                boolean enabled = (Boolean) isEnabled.invoke(spell);
                NativeRecastCapability.Support support = NativeRecastCapability.support(spell);
                // A spell is usable only when it is enabled, passes the integration's NPC check at
                // default settings, and has MOB_SAFE support; failing any one of the three turns
                // it off for NPCs.
                boolean usable = enabled
                        && IronsSpellbooksIntegration.isNpcUsableMobSpell(entry(MageSpec.Spell.defaults(id)))
                        && support == NativeRecastCapability.Support.MOB_SAFE;
                // The reason is picked in order: disabled, then PLAYER_ONLY, then UNKNOWN. Any
                // other case, MOB_SAFE included, gets the generic player-context text.
                String reason = !enabled ? "Disabled by the spell mod configuration."
                        : support == NativeRecastCapability.Support.PLAYER_ONLY
                                ? "This spell requires player-only native recast completion, which NPC casters cannot perform."
                                : support == NativeRecastCapability.Support.UNKNOWN
                                ? "Native recast completion could not be verified for this NPC spell."
                                : "This spell requires player-only context and cannot be cast safely by an NPC.";
                out.add(new Info(id, name, icon, max, usable, reason));
            }
            out.sort(Comparator.comparing(Info::id));
            // If two spells share an id, the list keeps both but the index keeps the later one,
            // since put overwrites.
            java.util.HashMap<String, Info> index = new java.util.HashMap<>();
            out.forEach(info -> index.put(info.id(), info));
            byId = Map.copyOf(index);
            catalog = List.copyOf(out);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return List.of();
        }
        return catalog;
    }

    public static Info info(String id) {
        // Called only to make sure byId is filled; an unknown id or a failed load gives null.
        catalog();
        return byId.get(id);
    }

    /** Sound ids of the spell's native cast start and finish sounds. */
    public static List<String> sounds(String id) {
        // The TreeSet drops a sound used for both start and finish, and it returns the ids sorted.
        TreeSet<String> result = new TreeSet<>();
        if (!available()) return List.of();
        try {
            Object spell = spell(id);
            Class<?> spellClass = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            for (String method : List.of("getCastStartSound", "getCastFinishSound")) {
                // getDeclaredMethod with setAccessible reaches methods declared on AbstractSpell
                // even when they are not public, and invoke still dispatches to a subclass
                // override.
                Method resolve = spellClass.getDeclaredMethod(method);
                resolve.setAccessible(true);
                Object value = resolve.invoke(spell);
                // Either an Optional or a bare SoundEvent is accepted; an empty Optional or any
                // other type adds nothing.
                if (value instanceof java.util.Optional<?> optional) value = optional.orElse(null);
                if (value instanceof net.minecraft.sounds.SoundEvent event) {
                    ResourceLocation location = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.getKey(event);
                    if (location != null) result.add(location.toString());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // A failure partway through still returns the sounds gathered before it, for example only
        // the start sound.
        return List.copyOf(result);
    }

    /** True if the source is an Iron's Spellbooks spell damage source. */
    public static boolean spellDamage(net.minecraft.world.damagesource.DamageSource source) {
        if (!available()) return false;
        try {
            // The class is looked up once and cached; if the lookup throws, the field stays null
            // and the next call tries again.
            if (spellDamageSource == null) spellDamageSource = Class.forName("io.redspace.ironsspellbooks.damage.SpellDamageSource");
            return spellDamageSource.isInstance(source);
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return false;
        }
    }

    public static Object spell(String id) throws ReflectiveOperationException {
        catalog();
        // The catalog is loaded first because it sets getSpell; the result is null when the mod is
        // absent or the load never reached that step.
        return getSpell == null ? null : getSpell.invoke(null, new ResourceLocation(id));
    }

    public static int duration(MageSpec.Spell configured, Mob caster) {
        // The integration's effective cast time is clamped to 1..12000 ticks: 0 becomes 1 and
        // 20000 becomes 12000.
        return Math.min(12_000, Math.max(1, IronsSpellbooksIntegration.getEffectiveCastTimeTicks(configured.id(), configured.level(), caster)));
    }

    public static int cooldown(MageSpec.Spell configured) {
        // A negative configured value means the mod's own cooldown is used, floored at 0.
        if (configured.cooldownSeconds() < 0.0) return Math.max(0, IronsSpellbooksIntegration.getSpellCooldownTicks(configured.id()));
        // Seconds become ticks at 20 per second, rounded up: 1.26 s gives 25.2, then 26 ticks.
        return (int) Math.ceil(configured.cooldownSeconds() * 20.0);
    }

    /** Reflective bridge to {@code MagicData.isCasting()}; false when ISS is absent. */
    public static boolean isCasting(LivingEntity caster) {
        if (!available()) return false;
        try {
            Object data = data(caster);
            // The result is unboxed from Boolean; any reflective failure, a missing method
            // included, counts as not casting.
            return (Boolean) data.getClass().getMethod("isCasting").invoke(data);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /** True if the entity is an ISS magic summon whose summoner is the owner. */
    public static boolean isMagicSummonOf(Mob entity, Mob owner) {
        if (!available()) return false;
        try {
            Class<?> summon = Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            // The summoner is compared by identity with ==, not equals.
            return summon.isInstance(entity) && summon.getMethod("getSummoner").invoke(entity) == owner;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    private static Method getSpell;
    /**
     * getPlayerMagicData and getAdditional are filled together by data(), so any code that uses
     * getAdditional must call data() first, as positionTarget, bindTarget and previewClientPhase
     * do.
     */
    private static Method getPlayerMagicData;
    private static Method getAdditional;
    private static Class<?> spellDamageSource;
    /**
     * Maps each caster to the armor stand spawned as its grounded target. Weak keys let an entry
     * go once the caster is no longer referenced elsewhere.
     */
    private static final java.util.Map<Mob, net.minecraft.world.entity.decoration.ArmorStand> POSITION_TARGETS = new java.util.WeakHashMap<>();

    /**
     * Resolves the two MagicData methods on first use, then fetches the caster's magic data
     * through the static lookup.
     */
    private static Object data(LivingEntity caster) throws ReflectiveOperationException {
        if (getPlayerMagicData == null) {
            Class<?> type = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            getPlayerMagicData = type.getMethod("getPlayerMagicData", LivingEntity.class);
            getAdditional = type.getMethod("getAdditionalCastData");
        }
        return getPlayerMagicData.invoke(null, caster);
    }

    /** Turns the caster to face the target's eyes or the given position. */
    public static void aim(Mob caster, LivingEntity target, Vec3 position, boolean atPosition) {
        // A caster aiming at itself, with no position given, has no direction to face, so its
        // rotation is left unchanged.
        if (target == caster && !atPosition) return;
        Vec3 point = atPosition ? position : target.m_146892_();
        double dx = point.f_82479_ - caster.m_20185_(), dz = point.f_82481_ - caster.m_20189_(), dy = point.f_82480_ - caster.m_20188_();
        // Yaw is the horizontal angle of the offset minus 90 degrees: dx 0 and dz 5 give atan2 of
        // 90, so yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is the negated elevation: dy 3 over a horizontal distance of 4 gives about 36.87
        // degrees, so pitch is about -36.87.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        caster.m_146922_(yaw);
        caster.m_5616_(yaw);
        caster.m_5618_(yaw);
        caster.m_146926_(pitch);
    }

    public static boolean start(MageSpec.Spell configured, Mob caster, LivingEntity target, int durationTicks) {
        Info info = info(configured.id());
        // Unknown ids and spells marked unusable in the catalog are refused before the integration
        // sees them.
        if (info == null || !info.usable()) return false;
        return IronsSpellbooksIntegration.startMobSpellCast(entry(configured), caster, target, durationTicks);
    }

    /** Starts a cast aimed at the target or, for grounded casts, at the snapshot position. */
    public static boolean start(MageSpec.Spell configured, Mob caster, LivingEntity target, int durationTicks,
                                Vec3 snapshot, boolean groundedTarget) {
        // Aiming comes before the start, so the cast begins facing the target or the point.
        aim(caster, target, snapshot, groundedTarget);
        // A grounded cast gives the integration no entity target; the position is supplied
        // afterwards through the anchor.
        boolean started = start(configured, caster, groundedTarget ? null : target, durationTicks);
        // The anchor or binding happens only after a successful start, so a failed start spawns no
        // armor stand.
        if (started) {
            if (groundedTarget) positionTarget(caster, snapshot);
            else if (target != null) bindTarget(caster, target);
        }
        return started;
    }

    public static void tick(MageSpec.Spell configured, Mob caster) {
        // Passes straight through, like finish and shouldStop, with no availability or usability
        // check here.
        IronsSpellbooksIntegration.tickMobSpellCast(entry(configured), caster);
    }

    public static boolean finish(MageSpec.Spell configured, Mob caster, LivingEntity target) {
        return IronsSpellbooksIntegration.finishMobSpellCast(entry(configured), caster, target);
    }

    /** Re-aims and finishes the cast, then always clears the position anchor and casting state. */
    public static boolean finish(MageSpec.Spell configured, Mob caster, LivingEntity target,
                                 Vec3 snapshot, boolean groundedTarget) {
        // Re-aims before firing, since the caster or the target may have moved since the start.
        aim(caster, target, snapshot, groundedTarget);
        LivingEntity living = groundedTarget ? null : target;
        try {
            boolean fired = finish(configured, caster, living);
            // Only a fired cast reports completion to the preview service.
            if (fired) MagePreviewService.castComplete(caster, false);
            return fired;
        } finally {
            // Runs on success, on failure and on an exception, so neither the anchor nor the
            // casting state outlives the cast.
            clearPosition(caster);
            resetCast(caster);
        }
    }

    public static void positionTarget(Mob caster, Vec3 snapshot) {
        // Any earlier anchor is removed first, so each caster keeps at most one.
        clearPosition(caster);
        try {
            Object magicData = data(caster);
            Object additional = getAdditional.invoke(magicData);
            // For any other kind of cast data, no anchor is spawned and the cast keeps its own
            // targeting.
            if (!targetData(additional)) return;
            // Invisible marker armor stand serves as the cast target at the position.
            net.minecraft.world.entity.decoration.ArmorStand anchor = new net.minecraft.world.entity.decoration.ArmorStand(
                    caster.m_9236_(), snapshot.f_82479_, snapshot.f_82480_, snapshot.f_82481_);
            // The tag is loaded into the new stand before the stand is added to the world.
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.m_128379_("Marker", true);
            anchor.m_7378_(tag);
            anchor.m_6842_(true);
            anchor.m_20331_(true);
            anchor.m_20242_(true);
            caster.m_9236_().m_7967_(anchor);
            // The stand is recorded before binding, so clearPosition can discard it even though
            // bindTarget swallows its own failures.
            POSITION_TARGETS.put(caster, anchor);
            bindTarget(caster, anchor);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Discards whatever anchor is recorded for the caster.
            clearPosition(caster);
        }
    }

    private static boolean targetData(Object data) {
        // Class names must match exactly, so only these two cast data types count, not their
        // subclasses.
        return data != null && (data.getClass().getName().equals("io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData")
                || data.getClass().getName().equals("io.redspace.ironsspellbooks.spells.TargetedTargetAreaCastData"));
    }

    /**
     * Any failure is swallowed and leaves the cast data as it was.
     */
    private static void bindTarget(Mob caster, LivingEntity target) {
        try {
            Object magicData = data(caster);
            Object additional = getAdditional.invoke(magicData);
            if (!targetData(additional)) return;
            Object updated;
            String name = additional.getClass().getName();
            // Area cast data also carries an area entity. Its owner is set to the new target when
            // it exists, and the data is rebuilt around both the target and that same entity.
            if (name.endsWith("TargetedTargetAreaCastData")) {
                Object decal = additional.getClass().getMethod("getAreaEntity").invoke(additional);
                Class<?> targeted = Class.forName("io.redspace.ironsspellbooks.entity.spells.target_area.TargetedAreaEntity");
                if (decal != null) targeted.getMethod("setOwner", Entity.class).invoke(decal, target);
                updated = additional.getClass().getConstructor(LivingEntity.class, targeted).newInstance(target, decal);
            } else {
                updated = additional.getClass().getConstructor(LivingEntity.class).newInstance(target);
            }
            // The cast data is replaced with a new instance rather than changed in place.
            magicData.getClass().getMethod("setAdditionalCastData", Class.forName("io.redspace.ironsspellbooks.api.spells.ICastData"))
                    .invoke(magicData, updated);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void clearPosition(Mob caster) {
        // Removal and discard happen together, so a second call for the same caster does nothing.
        net.minecraft.world.entity.decoration.ArmorStand anchor = POSITION_TARGETS.remove(caster);
        if (anchor != null) anchor.m_146870_();
    }

    /** Native recasts after the first cast, from {@code AbstractSpell.getRecastCount(level, caster)}, capped at 15. */
    public static int recastCount(MageSpec.Spell configured, Mob caster) {
        try {
            Object spell = spell(configured.id());
            // An unknown id gives no recasts.
            if (spell == null) return 0;
            Class<?> spellClass = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            Method method = spellClass.getMethod("getRecastCount", int.class, LivingEntity.class);
            // The native count includes the first cast, so 1 is subtracted after capping at 16: 3
            // gives 2, 20 gives 15, and 0 gives 0 after the floor.
            return Math.max(0, Math.min(16, ((Number) method.invoke(spell, configured.level(), caster)).intValue()) - 1);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return 0;
        }
    }

    public static boolean shouldStop(MageSpec.Spell configured, Mob caster, LivingEntity target) {
        // The decision to stop is left entirely to the integration for this spell entry.
        return IronsSpellbooksIntegration.shouldMobStopCasting(entry(configured), caster, target);
    }

    /**
     * Client only. Phase 1 runs native onClientPreCast, except for instant spells of magic entities;
     * phase 2 runs onClientCast when the spell overrides it.
     */
    public static void previewClientPhase(Mob caster, String id, int level, int phase) {
        if (!caster.m_9236_().f_46443_) return;
        // An unknown spell or any reflective failure does nothing, and a phase other than 1 or 2
        // runs neither step.
        try {
            Object spell = spell(id);
            if (spell == null) return;
            Object magicData = data(caster);
            Class<?> spellClass = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            // A spell counts as instant only when the caster is a magic entity and the cast type
            // prints as INSTANT; for other mobs, phase 1 always runs.
            boolean instant = Class.forName("io.redspace.ironsspellbooks.api.entity.IMagicEntity").isInstance(caster)
                    && spellClass.getMethod("getCastType").invoke(spell).toString().equals("INSTANT");
            if (phase == 1 && !instant) {
                spellClass.getMethod("onClientPreCast", net.minecraft.world.level.Level.class, int.class, LivingEntity.class,
                        net.minecraft.world.InteractionHand.class, Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData"))
                        .invoke(spell, caster.m_9236_(), level, caster, net.minecraft.world.InteractionHand.MAIN_HAND, magicData);
            }
            if (phase == 2) {
                Method onClientCast = spell.getClass().getMethod("onClientCast", net.minecraft.world.level.Level.class, int.class,
                        LivingEntity.class, Class.forName("io.redspace.ironsspellbooks.api.spells.ICastData"));
                // getMethod finds the most derived public declaration, so a declaring class other
                // than AbstractSpell means a subclass overrides onClientCast; the base version is
                // skipped.
                if (onClientCast.getDeclaringClass() != spellClass) {
                    // The current additional cast data is passed in; getAdditional is ready
                    // because data() ran above.
                    onClientCast.invoke(spell, caster.m_9236_(), level, caster, getAdditional.invoke(magicData));
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void resetCast(Mob caster) {
        try {
            Object magicData = data(caster);
            // Failures are ignored, so a missing method leaves the casting state as it was.
            magicData.getClass().getMethod("resetCastingState").invoke(magicData);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /** Cancels the cast, then always clears the position anchor and casting state. */
    public static void cancel(MageSpec.Spell configured, Mob caster) {
        try {
            // The finally block clears the anchor and resets the casting state even if the
            // integration throws.
            IronsSpellbooksIntegration.cancelMobSpellCast(entry(configured), caster);
        } finally {
            clearPosition(caster);
            resetCast(caster);
        }
    }
}
