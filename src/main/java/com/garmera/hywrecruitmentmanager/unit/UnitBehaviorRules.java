/*
 * Enforces per-template gameplay rules on mobs that carry the hyw_recruitment_manager:unit
 * persistent-data key. Forge event handlers cancel or rewrite damage, drops, experience,
 * conversion and griefing results, and static predicates give callers outside the event bus the
 * same rules. Most checks read the mob's template through NativeTemplateSettings.behavior. Mobs
 * with NaturalLoot settings go to NaturalLoot first for drops and experience.
 * ManagedSpawnContext.current() supplies the mob for which an item or orb is being spawned, and a
 * thread-local flag marks when worldDaylight is running.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.natural.NaturalLoot;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Gameplay-policy guards for managed units. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class UnitBehaviorRules {
    /**
     * Per-thread marker, set only while worldDaylight is on the stack; an absent value means no
     * read is in progress.
     */
    private static final ThreadLocal<Boolean> READING_WORLD_DAYLIGHT = new ThreadLocal<>();

    public static boolean worldDaylight(Level level) {
        // Saves the prior value so a nested call restores it instead of clearing the outer call's
        // flag. For example, the outer call sees null and the inner call sees true; after the
        // inner call returns, the flag stays true until the outer call finishes.
        Boolean previous = READING_WORLD_DAYLIGHT.get();
        READING_WORLD_DAYLIGHT.set(true);
        try {
            return level.m_46461_();
        } finally {
            // Removing rather than storing false leaves no entry behind, and readingWorldDaylight
            // treats an absent value the same as false.
            if (previous == null) {
                READING_WORLD_DAYLIGHT.remove();
            } else {
                READING_WORLD_DAYLIGHT.set(previous);
            }
        }
    }

    public static boolean readingWorldDaylight() {
        return Boolean.TRUE.equals(READING_WORLD_DAYLIGHT.get());
    }

    /**
     * HIGHEST priority cancels the attack before normal-priority handlers see it. Only managed
     * mobs whose template disables fallDamage are affected, and only when the damage source
     * carries the DamageTypeTags.f_268549_ tag.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fallDamage(LivingAttackEvent event) {
        if (event.getEntity() instanceof Mob mob && managed(mob)
                && !NativeTemplateSettings.behavior(mob).fallDamage()
                && event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void floatAtSurface(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Runs server side only and skips mobs for which m_20159_ is true. It applies while
        // m_20069_ holds, the template asks to float, and WaterDepth.supports does not already
        // cover the mob.
        if (!mob.m_9236_().f_46443_ && managed(mob) && !mob.m_20159_()
                && mob.m_20069_() && NativeTemplateSettings.behavior(mob).floatOnWater() && !WaterDepth.supports(mob)) {
            BlockPos pos = mob.m_20183_();
            // Climbs at most 32 blocks while m_46805_ accepts the position above and that
            // position's fluid has FluidTags.f_13131_, so pos ends on the topmost such fluid
            // block; the cap bounds the work in deep columns.
            for (int i = 0; i < 32 && mob.m_9236_().m_46805_(pos.m_7494_())
                    && mob.m_9236_().m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_); i++) {
                pos = pos.m_7494_();
            }
            // Surface height is that block's Y plus its fluid's m_76155_ height.
            double surface = pos.m_123342_() + mob.m_9236_().m_6425_(pos).m_76155_(mob.m_9236_(), pos);
            // Lift is 12% of the gap between a point 0.35 below the surface and the mob's Y,
            // clamped to [0, 0.12]. For example, surface 64.9 and mob Y 63.0 give
            // (64.9-0.35-63.0)*0.12 = 0.186, capped to 0.12; a mob already within 0.35 of the
            // surface gets 0.
            double lift = Math.min(0.12, Math.max(0.0, (surface - 0.35 - mob.m_20186_()) * 0.12));
            Vec3 velocity = mob.m_20184_();
            // Pushes up only when the bounding box, shifted up by lift and shrunk by 0.001, meets
            // no collision, so the mob is not driven into a ceiling; the shrink stops faces that
            // merely touch from counting.
            if (lift > 0.0 && !mob.m_9236_().m_186434_(mob,
                    mob.m_20191_().m_82386_(0.0, lift, 0.0).m_82406_(0.001)).iterator().hasNext()) {
                // Keeps horizontal velocity, and keeps an upward speed that is already faster than
                // the lift.
                mob.m_20334_(velocity.f_82479_, Math.max(velocity.f_82480_, lift), velocity.f_82481_);
            }
            // Runs every tick the branch is entered, whether or not lift was applied.
            mob.m_20301_(mob.m_6062_());
        }
    }

    /**
     * Natural-loot mobs defer wholly to NaturalLoot. Other mobs block drops when they carry the
     * unit key and their template disables dropLoot; the key is checked directly, so the m_6084_
     * and m_213877_ tests of managed() do not apply here.
     */
    public static boolean blocksDeathLoot(Entity entity) {
        if (entity instanceof Mob natural && NaturalLoot.settings(natural) != null) {
            return NaturalLoot.blocksDeathLoot(natural);
        }
        return entity instanceof Mob mob && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && !NativeTemplateSettings.behavior(mob).dropLoot();
    }

    /**
     * LOWEST priority lets other handlers act first. Only server-side, newly spawned item entities
     * and experience orbs are considered, never ones loaded from disk.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void directDeathDrops(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || event.loadedFromDisk()
                || !(event.getEntity() instanceof ItemEntity
                || event.getEntity() instanceof ExperienceOrb)) {
            return;
        }
        // The spawn context's current mob is treated as the source of the item or orb.
        Mob source = ManagedSpawnContext.current();
        // Items and orbs that NaturalLoot has authorized pass whatever the source's state.
        if (NaturalLoot.authorized(event.getEntity())) {
            return;
        }
        // For a natural-loot source passing m_21224_, orbs follow only NaturalLoot's experience
        // rule and never the loot rule below.
        if (source != null && source.m_21224_() && event.getEntity() instanceof ExperienceOrb
                && NaturalLoot.settings(source) != null) {
            if (NaturalLoot.blocksExperience(source)) {
                event.setCanceled(true);
            }
            return;
        }
        // Any other item or orb from such a source is cancelled when blocksDeathLoot says so.
        if (source != null && source.m_21224_() && blocksDeathLoot(source)) {
            event.setCanceled(true);
        }
    }

    /**
     * Shared by most checks here: the mob must pass m_6084_, fail m_213877_ and carry the unit
     * key.
     */
    public static boolean managed(Mob mob) {
        return mob.m_6084_() && !mob.m_213877_()
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit");
    }

    /**
     * Managed units, or client-side copies of natively managed mobs, are protected unless their
     * template lets sunlight burn them.
     */
    public static boolean protectsFromSun(Mob mob) {
        // A mob without the unit key qualifies only on the client side (f_46443_) and only when
        // NativeTemplateSettings.managed reports it.
        if (mob.m_213877_()
                || (!mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && (!mob.m_9236_().f_46443_ || !NativeTemplateSettings.managed(mob)))) {
            return false;
        }
        return !NativeTemplateSettings.behavior(mob).sunlightBurns();
    }

    /**
     * Returns true only when every condition holds. The mob must be protected from the sun and be
     * the current spawn-context mob, of MobType.f_21641_, in daylight, with sky access above its
     * head and m_20077_ false. Nothing may be over its eyes, and no tagged block or fluid may
     * touch its body. Finally, no damage-related frame may be on the stack.
     */
    public static boolean preventSelfSunIgnition(Mob mob) {
        if (!protectsFromSun(mob) || ManagedSpawnContext.current() != mob
                || mob.m_6336_() != MobType.f_21641_ || !worldDaylight(mob.m_9236_())
                || !mob.m_9236_().m_45527_(mob.m_20183_().m_7494_()) || mob.m_20077_()) {
            return false;
        }
        // A heightmap top above eye height means something overhead blocks the sun, so the sky
        // check alone is not enough.
        if (mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                mob.m_20183_().m_123341_(), mob.m_20183_().m_123343_()) > mob.m_20188_()) return false;
        // The body box is grown by 0.05 so blocks that merely touch the mob are included in the
        // scan.
        AABB body = mob.m_20191_().m_82400_(0.05);
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(body.f_82288_, body.f_82289_, body.f_82290_),
                BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))) {
            // Any block tagged BlockTags.f_13076_ or fluid tagged FluidTags.f_13132_ in that box
            // returns false.
            if (mob.m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13076_)
                    || mob.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13132_)) {
                return false;
            }
        }
        // Only ignition the mob causes itself counts; damage from blocks, projectiles or attacks is left alone.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames ->
                frames.limit(64).noneMatch(frame -> {
                    Class<?> type = frame.getDeclaringClass();
                    String method = frame.getMethodName();
                    // Frames from Block or Projectile subclasses, or from the listed method names
                    // in both their readable and m_ forms, count as outside damage. Only the
                    // nearest 64 frames are inspected, so deeper callers are not seen.
                    return Block.class.isAssignableFrom(type)
                            || Projectile.class.isAssignableFrom(type)
                            || method.equals("hurt") || method.equals("m_6469_")
                            || method.equals("lavaHurt") || method.equals("m_20093_")
                            || method.equals("doHurtTarget") || method.equals("m_7327_");
                }));
    }

    /**
     * A mob counts if managed() accepts it. On the client it also counts when it passes m_6084_,
     * fails m_213877_ and NativeTemplateSettings.managed reports it.
     */
    public static boolean blocksConversion(Mob mob) {
        boolean enrolled = managed(mob) || mob.m_9236_().f_46443_ && mob.m_6084_()
                && !mob.m_213877_() && NativeTemplateSettings.managed(mob);
        return enrolled && !NativeTemplateSettings.behavior(mob).canConvert();
    }

    /** True when the entity is a mob whose conversion is blocked. */
    public static boolean blocksNativeConversionState(Entity entity) {
        return entity instanceof Mob mob && blocksConversion(mob);
    }

    /**
     * Allowed only in daylight, and then for any source that is not a Mob with blocked conversion;
     * for example, daylight true with a plain Entity source returns true.
     */
    public static boolean nativeDayReplacementAllowed(boolean daylight, Entity source) {
        return daylight && (!(source instanceof Mob mob) || !blocksConversion(mob));
    }

    public static boolean blocksStrafe(Mob mob) {
        return managed(mob) && !NativeTemplateSettings.behavior(mob).canStrafe();
    }

    /**
     * Natural-loot mobs are handed to NaturalLoot whole. Keyed units with dropLoot off have the
     * list emptied as well as the event cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Mob natural && NaturalLoot.settings(natural) != null) {
            NaturalLoot.drops(natural, event);
            return;
        }
        if (event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && !NativeTemplateSettings.behavior(mob).dropLoot()) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /**
     * Zeroes experience rather than cancelling, with the same split as drops: the NaturalLoot rule
     * first, then the unit template's dropLoot flag.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof Mob natural && NaturalLoot.settings(natural) != null) {
            if (NaturalLoot.blocksExperience(natural)) event.setDroppedExperience(0);
            return;
        }
        if (event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && !NativeTemplateSettings.behavior(mob).dropLoot()) event.setDroppedExperience(0);
    }

    /**
     * Cancelling the Pre event stops the conversion for every mob that blocksConversion selects.
     */
    @SubscribeEvent
    public static void conversion(LivingConversionEvent.Pre event) {
        if (event.getEntity() instanceof Mob mob && blocksConversion(mob)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void griefing(EntityMobGriefingEvent event) {
        Entity source = event.getEntity();
        // A projectile's griefing is judged by the entity from m_19749_, so a unit's projectiles
        // follow the unit's own template.
        if (source instanceof Projectile projectile) {
            source = projectile.m_19749_();
        }
        // Only keyed units get an explicit ALLOW or DENY; all other events keep their existing
        // result.
        if (source instanceof Mob mob && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            event.setResult(NativeTemplateSettings.behavior(mob).mobGriefing()
                    ? Event.Result.ALLOW
                    : Event.Result.DENY);
        }
    }
}
