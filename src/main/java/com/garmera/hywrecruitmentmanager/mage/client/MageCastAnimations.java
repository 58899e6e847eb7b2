/*
 * Keeps one PlayerAnim cast pose per client-side mob for Iron's spells, reached only through
 * reflection. `phase` is the entry point: phase 0 drops the mob's state, phase 1 loads the spell's
 * start clip, and other phases load the finish clip unless the spell is a finish pass. Loading
 * builds a layer, a keyframe player and an applier, and stores them in `STATES`. At render time
 * `apply` ticks the layer up to the level time and writes the pose onto the model parts. `tick`
 * prunes stale entries each client tick. Handles are looked up lazily by `api()`, so `apply`
 * returns null until `phase` has run the lookup.
 */
package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.garmera.hywrecruitmentmanager.mage.MageBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.utils.IronsSpellbooksIntegration;

/**
 * Optional PlayerAnim cast poses for Iron's spells, applied to mob humanoid
 * models through reflective handles.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class MageCastAnimations {

    /**
     * `clock` is a one-element array so `apply` can advance it in place without rebuilding the
     * record. `clock[0]` is the level time the layer has been ticked up to, and a finish pass
     * carries the same array over.
     */
    private record State(String spell, int phase, Object layer, Object applier, long[] clock) {
    }

    /**
     * Weak keys let mobs that are no longer referenced elsewhere drop out without an explicit
     * `forget`.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    private static Api api;
    /**
     * Set before the lookup is tried, so a failed lookup is never retried and `api` stays null.
     */
    private static boolean checked;
    /**
     * Created only when the system property hyrm.skin141 is true. Otherwise it is null, `frames`
     * returns 0 and `apply` skips counting.
     */
    private static final Map<Mob, Integer> FRAMES =
            Boolean.getBoolean("hyrm.skin141") ? new WeakHashMap<>() : null;

    /** Poses applied to a mob so far; only counted when the probe property is set. */
    public static int frames(Mob mob) {
        return FRAMES == null ? 0 : FRAMES.getOrDefault(mob, 0);
    }

    private MageCastAnimations() {
    }

    /**
     * After this, `apply` returns null for the mob until `phase` loads a new clip.
     */
    public static void forget(Mob mob) {
        STATES.remove(mob);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            STATES.clear();
            return;
        }
        // An entry goes when `m_213877_` is true for the mob, when its level is neither the client
        // level nor a `MagePreviewScene`, or when the client level's `m_46467_` is more than 1200
        // past the clock. For example, clock 5000 and time 6201 gives 1201, which is dropped.
        STATES.entrySet().removeIf(e -> e.getKey().m_213877_()
                || (e.getKey().m_9236_() != level
                && !(e.getKey().m_9236_() instanceof MagePreviewScene))
                || level.m_46467_() - e.getValue().clock()[0] > 1200);
    }

    public static void phase(Mob mob, String spell, int phase) {
        // Only mobs whose level has `f_46443_` set are handled, and only while
        // `MageBridge.available()` holds.
        if (!mob.m_9236_().f_46443_ || !MageBridge.available()) return;
        var existing = STATES.get(mob);
        // Repeating the same spell and phase returns at once, so the running clip is not restarted
        // on every call.
        if (existing != null && existing.phase() == phase && existing.spell().equals(spell)) return;
        // Without handles nothing changes, and any existing state is left as it is.
        Api bridge = api();
        if (bridge == null) return;
        try {
            if (phase == 0) {
                STATES.remove(mob);
                return;
            }
            // Finish-pass spells keep the running start pose instead of
            // switching to a finish clip.
            boolean finishPass = phase == 2
                    && IronsSpellbooksIntegration.isSpellCastFinishAnimationPass(spell);
            // Only a same-spell state is reused. Without one, the finish pass falls through and
            // loads the start clip fresh.
            if (finishPass && existing != null && existing.spell().equals(spell)) {
                STATES.put(mob, new State(spell, phase, existing.layer(), existing.applier(),
                        existing.clock()));
                return;
            }
            // Phase 1 or a finish-pass phase 2 uses the start resource; any other nonzero phase
            // uses the finish resource.
            ResourceLocation resource = (phase == 1 || finishPass)
                    ? IronsSpellbooksIntegration.getSpellCastStartAnimationResource(spell)
                    : IronsSpellbooksIntegration.getSpellCastFinishAnimationResource(spell);
            // A missing resource or animation clears the state, so `apply` draws nothing rather
            // than an older clip.
            if (resource == null) {
                STATES.remove(mob);
                return;
            }
            Object animation = bridge.registry.invoke(null, resource);
            if (animation == null) {
                STATES.remove(mob);
                return;
            }
            // Each load builds a new layer, wraps the animation in a `KeyframeAnimationPlayer` and
            // builds the applier from that layer. The clock starts at the mob's current level
            // time, so the first `apply` performs no catch-up ticks.
            Object layer = bridge.layer.invoke(null, mob);
            bridge.setAnimation.invoke(layer, bridge.player.newInstance(animation));
            Object applier = bridge.applier.newInstance(layer);
            STATES.put(mob, new State(spell, phase, layer, applier,
                    new long[]{mob.m_9236_().m_46467_()}));
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            // Logged only under the hyrm.mage106Smoke property; the mob then simply has no pose.
            diagnostic(unsupported);
            STATES.remove(mob);
        }
    }

    public static BetterCombatHumanoidAnimations.Snapshot apply(HumanoidModel<?> model, Mob mob, float partial) {
        var state = STATES.get(mob);
        // Null means no pose was applied. It also comes back null when the handles were never
        // resolved.
        if (state == null || api == null) return null;
        BetterCombatHumanoidAnimations.Snapshot snapshot = null;
        try {
            long now = mob.m_9236_().m_46467_();
            // A state more than 1200 ticks behind is discarded rather than replayed tick by tick.
            if (now - state.clock()[0] > 1200) {
                STATES.remove(mob);
                return null;
            }
            // Catches the layer up one tick per elapsed level tick. For example, clock 100 and now
            // 103 give three calls, leaving the clock at 103; if time went backwards, there are
            // none.
            while (state.clock()[0] < now) {
                api.tick.invoke(state.layer());
                state.clock()[0]++;
            }
            // An inactive layer yields null but keeps its state, so a later frame can still use
            // it.
            if (!(boolean) api.active.invoke(state.layer())) return null;

            api.partial.invoke(state.applier(), partial);
            // Taken before any part is written, so the catch block can restore the model if an
            // update fails midway.
            snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
            snapshot.bindAnimation(state.applier());
            api.update.invoke(state.applier(), "head", model.f_102808_);
            api.update.invoke(state.applier(), "torso", model.f_102810_);
            api.update.invoke(state.applier(), "rightArm", model.f_102811_);
            api.update.invoke(state.applier(), "leftArm", model.f_102812_);
            // Leg parts are posed only when `m_20159_` is false for the mob.
            if (!mob.m_20159_()) {
                api.update.invoke(state.applier(), "rightLeg", model.f_102813_);
                api.update.invoke(state.applier(), "leftLeg", model.f_102814_);
            }
            // Runs after the head is posed, so `f_102809_` receives the updated `f_102808_`
            // through `m_104315_`.
            model.f_102809_.m_104315_(model.f_102808_);
            if (FRAMES != null) FRAMES.merge(mob, 1, Integer::sum);
            return snapshot;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            diagnostic(unsupported);
            if (snapshot != null) snapshot.restore();
            STATES.remove(mob);
            return null;
        }
    }

    /**
     * Errors are swallowed silently unless the hyrm.mage106Smoke system property is true.
     */
    private static void diagnostic(Throwable error) {
        if (Boolean.getBoolean("hyrm.mage106Smoke")) {
            HyrmMod.LOGGER.error("HYRM_MAGE_ANIMATION_DIAGNOSTIC", error);
        }
    }

    private static Api api() {
        if (checked) return api;
        checked = true;
        try {
            api = new Api();
        } catch (ReflectiveOperationException | LinkageError optionalUnavailable) {
            diagnostic(optionalUnavailable);
        }
        return api;
    }

    /** Reflective handles, looked up once on first use since the libraries are optional. */
    private static final class Api {
        /**
         * All nine handles are resolved together in the constructor, so a usable `Api` has every
         * one of them.
         */
        final Method registry;
        final Method layer;
        final Method setAnimation;
        final Method tick;
        final Method active;
        final Method partial;
        final Method update;
        final Constructor<?> player;
        final Constructor<?> applier;

        /**
         * Any missing class or member throws out of the constructor, leaving `api` null.
         * `setTickDelta` is looked up on `AnimationProcessor` but is invoked on the applier
         * instance.
         */
        Api() throws ReflectiveOperationException {
            Class<?> animation =
                    Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> keyframes =
                    Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            Class<?> layerClass =
                    Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer");
            Class<?> applierClass =
                    Class.forName("dev.kosmx.playerAnim.impl.animation.AnimationApplier");
            registry = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry")
                    .getMethod("getAnimation", ResourceLocation.class);
            layer = Class.forName("ydmsama.hundred_years_war.client.utils.HywIronSpellNpcAnimationCompat")
                    .getMethod("createAnimationLayer", LivingEntity.class);
            setAnimation = layerClass.getMethod("setAnimation", animation);
            tick = layerClass.getMethod("tick");
            active = layerClass.getMethod("isActive");
            player = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer")
                    .getConstructor(keyframes);
            applier = applierClass.getConstructor(animation);
            partial = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor")
                    .getMethod("setTickDelta", float.class);
            update = applierClass.getMethod("updatePart", String.class, ModelPart.class);
        }
    }
}
