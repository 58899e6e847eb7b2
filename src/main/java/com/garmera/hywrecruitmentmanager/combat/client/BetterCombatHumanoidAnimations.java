/*
 * Plays Better Combat attack animations and weapon grip poses from PlayerAnimator on the client,
 * for mobs that are not players but use humanoid or illager models. Both libraries are reached
 * only through reflection, held in one lazily built Api object. Attack animations arrive as
 * packets in accept and are stored per mob in weak maps. The client tick handler advances them
 * once per level tick, and the render hooks apply them to the shared entity model. apply,
 * applyArmor and the overlay methods change shared model parts, so callers keep the returned
 * Snapshot and restore it after drawing. Any reflective or runtime failure reaches disable, which
 * logs once and switches the whole feature off.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatApi;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompatNetwork;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mixin.ClientManagedModelPartChildrenAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Runtime adapter for Better Combat's existing humanoid PlayerAnimator transforms. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class BetterCombatHumanoidAnimations {
    /**
     * Read once when the class loads, from several boolean system properties. When all are false,
     * observe hands back the shared NO_DIAGNOSTICS sink, part skips its before and after
     * measurements, and nativeAnimation returns null. The native-stack fallbacks in applyItem,
     * applyArmor, armorSnapshot and hasAnimation therefore only take effect with diagnostics on.
     */
    private static final boolean DIAGNOSTICS = Boolean.getBoolean("hyrm.skin141")
            || Boolean.getBoolean("hyrm.combat1270")
            || Boolean.getBoolean("hyrm.combat1271")
            || Boolean.getBoolean("hyrm.weaponPose100")
            || Boolean.getBoolean("hyrm.revision113");
    /**
     * Counters incremented on this shared sink are never reported, because diagnostics(mob) reads
     * only OBSERVED and builds a fresh empty Observed for mobs that have no entry.
     */
    private static final Observed NO_DIAGNOSTICS = new Observed();
    /**
     * Attack animation state per mob, with weak keys so unloaded mobs drop out. accept fills it,
     * tick advances and prunes it, and disable clears it.
     */
    private static final Map<Mob, Animation> ANIMATIONS = new WeakHashMap<>();
    /**
     * Persistent grip pose per eligible mob. prepareWeaponPose creates it on first use and removes
     * it once the mob stops being eligible.
     */
    private static final Map<Mob, WeaponPose> WEAPON_POSES = new WeakHashMap<>();
    /**
     * The mob.f_19797_ value recorded at the last ManagedCombatCompatNetwork.humanoid send.
     * advertise uses it to send at most once per 100 counts.
     */
    private static final Map<Mob, Long> ADVERTISED = new WeakHashMap<>();
    /**
     * Diagnostic counters per mob. Entries are only created when DIAGNOSTICS is set, or when
     * prepareWeaponPose records pose data.
     */
    private static final Map<Mob, Observed> OBSERVED = new WeakHashMap<>();
    /**
     * The last frame apply wrote into each model. Snapshot.restore removes the entry, and
     * renderIllager only trusts it while the mob still resolves to the same Animation.
     */
    private static final Map<EntityModel<?>, Frame> FRAMES = new WeakHashMap<>();
    /**
     * Illager models whose parts have already had initBend run. Set.add returns true only the
     * first time, so each model is initialised once.
     */
    private static final Set<EntityModel<?>> BEND_INITIALIZED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps each concrete mob class to the stack field found by nativeAnimation's superclass scan.
     * Classes where the scan finds nothing are never stored, so their scan repeats on every call.
     */
    private static final Map<Class<?>, Field> NATIVE_STACK_FIELDS = new HashMap<>();
    /**
     * Per model, a pool of at most four PartState lists. Snapshot.restore returns a list here and
     * the next Snapshot of the same model takes one, so PartState objects are reused instead of
     * allocated each frame.
     */
    private static final Map<EntityModel<?>, ArrayDeque<List<PartState>>> SNAPSHOT_BUFFERS =
            new WeakHashMap<>();

    /**
     * Null until load succeeds, and set back to null by disable. checked makes the mod detection
     * in load run once, and failed stays true for the rest of the session.
     */
    private static Api api;
    private static boolean checked;
    private static boolean failed;
    /**
     * Counts frames completed by apply and observeNative across all mobs. It is exposed by
     * appliedFrames().
     */
    private static int appliedFrames;
    /**
     * The innermost open RenderScope. Each scope remembers the one that was current when it
     * opened, so nested scopes form a stack.
     */
    private static RenderScope render;

    private BetterCombatHumanoidAnimations() {
    }

    /** Per-entity render scope, ending at Forge's next client render tick. */
    public static final class RenderScope implements AutoCloseable {
        final Mob mob;
        final RenderScope previous;
        final NativeTemplateSettings.RenderScope settings;
        /**
         * The model last passed to advertise for this mob within the scope. A repeat call with the
         * same model returns at once, so weapon pose preparation and the network send happen once
         * per model per scope.
         */
        EntityModel<?> advertised;
        /**
         * Caches readAnimation's result once resolved is true, including a null result. Later hook
         * calls in the same scope therefore see the same answer.
         */
        Animation animation;
        boolean resolved;
        boolean closed;
        /**
         * Set through finalPose(). synchronizeOverlay refuses to copy unless it is true for the
         * advertised model.
         */
        boolean finalPose;

        private RenderScope(Mob mob) {
            this.mob = mob;
            previous = render;
            // NativeTemplateSettings.beginRender may return null, which is why close checks
            // settings before closing it.
            settings = NativeTemplateSettings.beginRender(mob);
        }

        /**
         * Closing twice does nothing. Only the innermost scope moves render, walking back past any
         * ancestors that were already closed out of order. Example: A opens, then B; A closes
         * while render stays B; when B closes, A is skipped because it is closed, and render
         * becomes A.previous.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (settings != null) {
                settings.close();
            }
            if (render == this) {
                render = previous;
                while (render != null && render.closed) {
                    render = render.previous;
                }
            }
        }
    }

    /** Opens a render scope in which the mob's animation is resolved at most once. */
    public static RenderScope beginRender(Mob mob) {
        // The constructor reads the current render as previous before this line replaces it, which
        // links the new scope onto the stack.
        RenderScope scope = new RenderScope(mob);
        render = scope;
        return scope;
    }

    /**
     * At the START phase of each render tick, the whole scope chain is dropped without closing any
     * scope, and NativeTemplateSettings scopes are cleared. A scope left open in one frame
     * therefore cannot leak its cached animation into the next. Closing such a stale scope later
     * leaves render alone, because it is no longer the current scope.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            render = null;
            NativeTemplateSettings.clearRenderScopes();
        }
    }

    /**
     * stack is the attack sub-stack, null for weapon poses and for host-played states. base is the
     * layer advanced by tick, and applier is the processor queried during rendering. lastTick is
     * the last level m_46467_ value that base has been ticked up to. nativeHost marks states
     * played through the mob's own attack host.
     */
    private static final class Animation {
        final Object stack;
        final Object base;
        final Object applier;
        String name;
        boolean mirror;
        boolean nativeHost;
        long lastTick;

        Animation(Object stack, Object base, Object applier, long tick) {
            this.stack = stack;
            this.base = base;
            this.applier = applier;
            lastTick = tick;
        }
    }

    /**
     * Links a model to the mob, animation and bones that apply last wrote into it, so
     * renderIllager can check that the data is still current.
     */
    private record Frame(Mob mob, Animation animation, Bones bones) {
    }

    /**
     * Four PoseSubStack instances are layered into one AnimationStack through addAnimLayer with
     * priorities 1 (offItem) up to 4 (mainBody). The stack is driven through an applier like an
     * attack animation.
     */
    private static final class WeaponPose {
        final Object mainBody;
        final Object mainItem;
        final Object offBody;
        final Object offItem;
        final Animation animation;
        /**
         * Starts at Long.MIN_VALUE so the first prepareWeaponPose always runs. After that it runs
         * at most once per m_46467_ value.
         */
        long preparedTick = Long.MIN_VALUE;
        /**
         * legsLocked and offhandReserved hold the values seen last time. prepareWeaponPose resets
         * the affected sub-stacks with a null pose only when one of them flips.
         */
        boolean legsLocked;
        boolean offhandReserved;

        WeaponPose(Api bridge, Mob mob) throws ReflectiveOperationException {
            // The two boolean flags follow the field each instance is stored in: (true,true),
            // (false,true), (true,false) and (false,false).
            mainBody = bridge.poseStack.newInstance(null, true, true);
            mainItem = bridge.poseStack.newInstance(null, false, true);
            offBody = bridge.poseStack.newInstance(null, true, false);
            offItem = bridge.poseStack.newInstance(null, false, false);
            // Priorities in order, from offItem at 1 through offBody and mainItem to mainBody at
            // 4.
            Object layers = bridge.layers.newInstance();
            bridge.addLayer.invoke(layers, 1, bridge.poseBase.get(offItem));
            bridge.addLayer.invoke(layers, 2, bridge.poseBase.get(offBody));
            bridge.addLayer.invoke(layers, 3, bridge.poseBase.get(mainItem));
            bridge.addLayer.invoke(layers, 4, bridge.poseBase.get(mainBody));
            // This callback is stored on mainBody, mainItem and offBody, but not offItem. It
            // disables both legs when m_20159_ holds or the pose is SWIMMING or FALL_FLYING. It
            // disables the left arm and left item when reserveOffhand is true. Consumer cannot
            // throw checked exceptions, so reflective failures are wrapped in
            // IllegalStateException.
            java.util.function.Consumer<Object> configure = value -> {
                try {
                    if (mob.m_20159_() || mob.m_20089_() == Pose.SWIMMING
                            || mob.m_20089_() == Pose.FALL_FLYING) {
                        bridge.enablePart.invoke(bridge.rightLeg.get(value), false);
                        bridge.enablePart.invoke(bridge.leftLeg.get(value), false);
                    }
                    if (reserveOffhand(mob)) {
                        bridge.enablePart.invoke(bridge.leftArm.get(value), false);
                        bridge.enablePart.invoke(bridge.leftItem.get(value), false);
                    }
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            };
            bridge.poseConfigure.set(mainBody, configure);
            bridge.poseConfigure.set(mainItem, configure);
            bridge.poseConfigure.set(offBody, configure);
            // The applier wraps the whole layer stack, and stack stays null because there is no
            // attack sub-stack. lastTick starts at the current m_46467_, so tick does not replay
            // earlier ticks.
            animation = new Animation(null, layers, bridge.applier.newInstance(layers),
                    mob.m_9236_().m_46467_());
            animation.name = "weapon-pose";
        }
    }

    /** Combat entities already own attack keyframes; Gecko models are excluded. */
    private static boolean weaponPoseEligible(Mob mob) {
        if (mob instanceof BaseCombatEntity || HumanoidCombatSupport.gecko(mob)
                || !NativeTemplateSettings.managed(mob)) {
            return false;
        }
        // Eligibility needs the betterCombat extension plus either humanlike animations or a
        // custom combat preset. BaseCombatEntity, Gecko-based and unmanaged mobs are excluded
        // above.
        BehaviorExtensions extensions = NativeTemplateSettings.behavior(mob).extensions();
        return extensions.betterCombat()
                && (extensions.humanlikeAnimations() || extensions.combatPreset().custom());
    }

    /** Publishes the current main/off-hand grip before the shared entity model is prepared. */
    private static void prepareWeaponPose(Mob mob) throws ReflectiveOperationException {
        // When load returns null, because the libraries are missing or the feature is disabled,
        // the cached poses are left untouched.
        Api bridge = load();
        if (bridge == null) {
            return;
        }
        // Dropping the pose of an ineligible mob also stops tick from iterating it on later ticks.
        if (!weaponPoseEligible(mob)) {
            WEAPON_POSES.remove(mob);
            return;
        }
        WeaponPose pose = WEAPON_POSES.get(mob);
        if (pose == null) {
            pose = new WeaponPose(bridge, mob);
            WEAPON_POSES.put(mob, pose);
        }
        long now = mob.m_9236_().m_46467_();
        // Both tick and every advertise call this method, so this guard limits the work to once
        // per level tick.
        if (pose.preparedTick == now) {
            return;
        }
        pose.preparedTick = now;
        // A change in the leg lock resets both body sub-stacks with a null pose. The configure
        // callback evaluates the new condition on them.
        boolean locked = mob.m_20159_() || mob.m_20089_() == Pose.SWIMMING
                || mob.m_20089_() == Pose.FALL_FLYING;
        if (locked != pose.legsLocked) {
            bridge.setPose.invoke(pose.mainBody, null, false);
            bridge.setPose.invoke(pose.offBody, null, false);
            pose.legsLocked = locked;
        }
        // A change in the off-hand reservation resets the main-hand sub-stacks in the same way.
        boolean reserve = reserveOffhand(mob);
        if (reserve != pose.offhandReserved) {
            bridge.setPose.invoke(pose.mainBody, null, false);
            bridge.setPose.invoke(pose.mainItem, null, false);
            pose.offhandReserved = reserve;
        }
        // No grip pose is shown while f_20911_, m_5803_ or m_6117_ holds. It is also hidden when
        // CrossbowItem.m_40932_ is true for the main-hand stack, unless the combat preset is
        // custom.
        boolean blocked = mob.f_20911_ || mob.m_5803_() || mob.m_6117_()
                || (!BetterCombatPresets.spec(mob).custom() && CrossbowItem.m_40932_(mob.m_21205_()));
        Object main = blocked ? null : BetterCombatApi.visualAttributes(mob, mob.m_21205_(), false);
        Object off = blocked ? null : BetterCombatApi.visualAttributes(mob, mob.m_21206_(), true);
        // twoHanded depends only on the main-hand attributes. dual needs both hands to have
        // attributes and neither to be two-handed. Example: one-handed sword in each hand gives
        // dual true. A two-handed main weapon gives twoHanded true and dual false.
        boolean twoHanded = main != null && (Boolean) bridge.weaponTwoHanded.invoke(main);
        boolean dual = main != null && off != null && !twoHanded
                && !(Boolean) bridge.weaponTwoHanded.invoke(off);
        // Pose names are looked up in the static AnimationRegistry map, and an unknown or null
        // name gives a null pose.
        Object mainPose = main == null ? null : poseData(bridge, bridge.weaponPose.invoke(main));
        if (DIAGNOSTICS) {
            Observed observed = OBSERVED.computeIfAbsent(mob, ignored -> new Observed());
            observed.poseSource = String.valueOf(main == null ? null : bridge.weaponPose.invoke(main));
            observed.poseFound = mainPose != null;
        }
        // The off-hand grip comes from the off weapon's offHandPose and is only used when dual is
        // true.
        Object offPose = !dual ? null : poseData(bridge, bridge.weaponOffPose.invoke(off));
        // Left-handed mobs mirror the whole pose stack. The flag is also passed to every setPose
        // call.
        boolean left = mob.m_5737_() == HumanoidArm.LEFT;
        pose.animation.mirror = left;
        // The item sub-stacks always receive the grip, while the body sub-stacks may lose it
        // below.
        bridge.setPose.invoke(pose.mainItem, mainPose, left);
        bridge.setPose.invoke(pose.offItem, offPose, left);
        // Walking means the mob is not m_21224_ and either m_6069_ holds or m_165925_ of m_20184_
        // exceeds 0.03.
        boolean walking = !mob.m_21224_()
                && (mob.m_6069_() || mob.m_20184_().m_165925_() > 0.03D);
        // For one-handed grips, walking or m_6047_ removes the body grip but keeps the item grip.
        // Example: a moving mob with a one-handed sword keeps the item pose while its arms follow
        // the normal walk. Two-handed grips keep both.
        if (!twoHanded && (walking || mob.m_6047_())) {
            mainPose = null;
            offPose = null;
        }
        bridge.setPose.invoke(pose.mainBody, mainPose, left);
        bridge.setPose.invoke(pose.offBody, offPose, left);
    }

    /**
     * A null name returns null without touching the registry map.
     */
    private static Object poseData(Api bridge, Object name) throws ReflectiveOperationException {
        return name == null ? null : ((Map<?, ?>) bridge.registry.get(null)).get(name);
    }

    /** A managed shield in the off hand cannot contribute a simultaneous local arm-swing transform. */
    public static boolean reserveOffhand(Mob mob) {
        // True only when visual weapon metadata exists, is not two-handed, and the off-hand stack
        // counts as a managed shield. configure, accept and attackAdjustment all use it to leave
        // the off arm free.
        BetterCombatApi.Weapon weapon = BetterCombatApi.visualMetadata(mob);
        return weapon != null && !weapon.twoHanded()
                && ManagedShields.shield(mob.m_21206_());
    }

    /** Builds and schedules one entity-local Better Combat player animation. */
    public static void accept(ManagedCombatCompatNetwork.Animation packet) {
        // Packets that arrive with no ClientLevel, for example outside a world, are dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // The entity found from packet.entity() must be a Mob whose m_20148_ equals packet.uuid().
        // This rejects packets whose numeric id now refers to a different entity. Gecko-based mobs
        // are ignored.
        Entity entity = level.m_6815_(packet.entity());
        if (!(entity instanceof Mob mob) || !mob.m_20148_().equals(packet.uuid())
                || HumanoidCombatSupport.gecko(mob)) {
            return;
        }
        Api bridge = load();
        if (bridge == null) {
            return;
        }
        try {
            // A zero duration or an empty name means stop. This check runs before the
            // managed-settings check, so a stop is honoured even after the mob stops being
            // managed.
            if (packet.duration() == 0 || packet.name().isEmpty()) {
                Animation state = ANIMATIONS.get(mob);
                if (state != null) {
                    // Host-played animations are stopped through the host with 4.0. Other states
                    // fade out their adjustment modifier and fade the base layer to a null
                    // animation over 4 ticks.
                    if (state.nativeHost) {
                        bridge.nativeStop.invoke(mob, 4.0F);
                        return;
                    }
                    bridge.fadeOut.invoke(bridge.stackAdjustment.get(state.stack), 4);
                    bridge.replace.invoke(state.base,
                            bridge.fade.invoke(null, 4, bridge.ease), null);
                }
                return;
            }
            // Starting an animation requires a managed mob with the betterCombat extension.
            if (!NativeTemplateSettings.managed(mob)
                    || !NativeTemplateSettings.behavior(mob).extensions().betterCombat()) {
                return;
            }
            // Names missing from the AnimationRegistry map are ignored silently.
            Object animation = ((Map<?, ?>) bridge.registry.get(null)).get(packet.name());
            if (animation == null) {
                return;
            }
            // A BaseCombatEntity that implements the attack host plays the animation itself, and
            // only while NativeTemplateSettings.aiOverride allows it. The stored state only
            // records the host's applier, replacing any earlier non-native state.
            if (mob instanceof BaseCombatEntity && bridge.nativeAttackHost.isInstance(mob)) {
                if (!NativeTemplateSettings.aiOverride(mob)) {
                    return;
                }
                bridge.nativePlay.invoke(mob, packet.name(),
                        packet.offhand() ? bridge.offHand : bridge.mainHand,
                        (float) packet.duration(), packet.upswing());
                Animation state = new Animation(null, null,
                        bridge.nativeApplier.invoke(mob), level.m_46467_());
                state.nativeHost = true;
                state.name = packet.name();
                ANIMATIONS.put(mob, state);
                return;
            }
            // An existing non-native state is reused, so a new attack crossfades inside the same
            // base layer. A native state, or no state, leads to a fresh sub-stack whose adjustment
            // calls attackAdjustment for each part.
            Animation state = ANIMATIONS.get(mob);
            if (state == null || state.nativeHost) {
                Object adjustment = bridge.adjustment.newInstance((Function<String, Optional<?>>)
                        part -> attackAdjustment(bridge, mob, part));
                Object stack = bridge.stack.newInstance(adjustment);
                Object base = bridge.base.get(stack);
                state = new Animation(stack, base,
                        bridge.applier.newInstance(base), level.m_46467_());
                ANIMATIONS.put(mob, state);
            }
            // The registry animation is copied before editing, so changes to the torso, head, legs
            // and arms stay private to this play.
            Object builder = bridge.mutableCopy.invoke(animation);
            // The torso is fully enabled and head pitch is disabled.
            bridge.fullyEnable.invoke(bridge.torso.get(builder), true);
            bridge.enableState.invoke(bridge.pitch.get(bridge.head.get(builder)), false);
            // Same leg lock as the weapon pose: legs are disabled when m_20159_ holds or the pose
            // is SWIMMING or FALL_FLYING.
            if (mob.m_20159_() || mob.m_20089_() == Pose.SWIMMING
                    || mob.m_20089_() == Pose.FALL_FLYING) {
                bridge.enablePart.invoke(bridge.rightLeg.get(builder), false);
                bridge.enablePart.invoke(bridge.leftLeg.get(builder), false);
            }
            // Main-hand attacks leave a reserved shield arm alone, while off-hand attacks still
            // animate the left arm.
            if (!packet.offhand() && reserveOffhand(mob)) {
                bridge.enablePart.invoke(bridge.leftArm.get(builder), false);
                bridge.enablePart.invoke(bridge.leftItem.get(builder), false);
            }
            // A duration of at least 1 keeps the speed division below finite.
            float duration = Math.max(1, packet.duration());
            // Keyframe ticks per game tick. Example: endTick 20 and duration 10 give speed 2.0.
            float speed = bridge.endTick.getInt(animation) / duration;
            // Both the global multiplier and the packet's upswing go through Mth.m_14036_ with
            // bounds 0.2 and 1.0.
            float multiplier = Mth.m_14036_(
                    (float) BetterCombatApi.upswingMultiplier(), 0.2F, 1.0F);
            float upswing = Mth.m_14036_(packet.upswing(), 0.2F, 1.0F);
            // The first argument is 0 when the multiplier is at most 0.5 and 1 at a multiplier of
            // 1.0. The 0.0001 floor stops an upswing of 1.0 from dividing by zero. Example:
            // upswing 0.5 gives the last two arguments 0.5 and 1.0.
            float downwindSpeed = speed * Mth.m_14179_(
                    Math.max(multiplier - 0.5F, 0.0F) / 0.5F,
                    1.0F - upswing,
                    upswing / Math.max(1.0F - upswing, 0.0001F));
            // The base speed is divided by the multiplier. The gears are built from
            // (duration*upswing, downwindSpeed) and (duration, speed). Example: duration 10 and
            // upswing 0.5 give gear values 5 and 10.
            bridge.setSpeed.invoke(bridge.speed.get(state.stack), speed / multiplier,
                    List.of(
                            bridge.gear.newInstance(duration * upswing, downwindSpeed),
                            bridge.gear.newInstance(duration, speed)));
            // == binds tighter than ^, so mirroring is the off-hand flag XOR left-handedness.
            // Example: a left-handed mob attacking with the off hand is not mirrored.
            state.mirror = packet.offhand() ^ mob.m_5737_() == HumanoidArm.LEFT;
            bridge.setMirror.invoke(bridge.mirror.get(state.stack), state.mirror);
            // The edited builder is built into a CustomAnimationPlayer that starts at tick 0.
            Object player = bridge.player.newInstance(bridge.build.invoke(builder), 0);
            // The new player replaces the current one with a fade-in lasting the builder's
            // beginTick ticks.
            bridge.replace.invoke(state.base,
                    bridge.fade.invoke(null, bridge.beginTick.getInt(builder), bridge.ease), player);
            state.name = packet.name();
            // lastTick is reset to now, so tick does not catch up on ticks that passed before this
            // attack.
            state.lastTick = level.m_46467_();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * The adjustment modifier calls this per part name. The arm on the shield side ("leftArm" for
     * right-handed mobs, "rightArm" for left-handed ones) gets no adjustment while reserveOffhand
     * holds.
     */
    private static Optional<?> attackAdjustment(Api bridge, Mob mob, String name) {
        if (reserveOffhand(mob) && name.equals(mob.m_5737_() == HumanoidArm.LEFT
                ? "rightArm" : "leftArm")) {
            return Optional.empty();
        }
        // m_146909_ is taken as degrees and converted to radians.
        float pitch = (float) Math.toRadians(mob.m_146909_());
        // Body and legs rotate by -0.75 times the pitch, and arms by 0.25 times. Example: 20
        // degrees is 0.349 rad, giving -0.262 for the body and 0.087 for the arms. Any other part
        // gets NaN, which returns empty.
        float angle = switch (name) {
            case "body", "rightLeg", "leftLeg" -> -0.75F * pitch;
            case "rightArm", "leftArm" -> 0.25F * pitch;
            default -> Float.NaN;
        };
        if (!Float.isFinite(angle)) {
            return Optional.empty();
        }
        try {
            return Optional.of(bridge.partModifier.newInstance(
                    bridge.vector.newInstance(angle, 0.0F, 0.0F), bridge.zero));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Runs only in the END phase, and only while some attack or weapon pose is stored.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || (ANIMATIONS.isEmpty() && WEAPON_POSES.isEmpty())) {
            return;
        }
        // With no client level, all per-frame state is cleared. ADVERTISED and OBSERVED are kept.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            ANIMATIONS.clear();
            WEAPON_POSES.clear();
            FRAMES.clear();
            return;
        }
        Api bridge = load();
        if (bridge == null) {
            return;
        }
        try {
            // Iterates a copy because prepareWeaponPose can remove entries from WEAPON_POSES.
            for (Mob mob : new ArrayList<>(WEAPON_POSES.keySet())) {
                if (mob.m_213877_() || (mob.m_9236_() != level
                        && !MagePreviewService.preview(mob))) {
                    WEAPON_POSES.remove(mob);
                    continue;
                }
                // The pose is fetched again after preparing, since preparation may have removed
                // it.
                prepareWeaponPose(mob);
                WeaponPose pose = WEAPON_POSES.get(mob);
                if (pose == null) {
                    continue;
                }
                // Catch-up loop: the layer stack is ticked once per elapsed count. Example:
                // lastTick 100 and now 103 give three tick calls.
                long now = mob.m_9236_().m_46467_();
                // Catch-up loop as above; a mob previewed in another level is caught up to that
                // level's own m_46467_.
                while (pose.animation.lastTick < now) {
                    bridge.layersTick.invoke(pose.animation.base);
                    pose.animation.lastTick++;
                }
            }
            Iterator<Map.Entry<Mob, Animation>> iterator = ANIMATIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Mob, Animation> entry = iterator.next();
                Mob mob = entry.getKey();
                Animation state = entry.getValue();
                // States are dropped once the mob is removed, is in another level and not a mage
                // preview, or is no longer managed with betterCombat. A host-played animation is
                // first told to stop with 1.0.
                if (mob.m_213877_()
                        || (mob.m_9236_() != level && !MagePreviewService.preview(mob))
                        || !NativeTemplateSettings.managed(mob)
                        || !NativeTemplateSettings.behavior(mob).extensions().betterCombat()) {
                    if (state.nativeHost) {
                        bridge.nativeStop.invoke(mob, 1.0F);
                    }
                    iterator.remove();
                    continue;
                }
                // Host-played states are never ticked here. They are only pruned once their
                // applier reports inactive.
                if (state.nativeHost) {
                    if (!(Boolean) bridge.processorActive.invoke(state.applier)) {
                        iterator.remove();
                    }
                    continue;
                }
                long now = mob.m_9236_().m_46467_();
                while (state.lastTick < now) {
                    bridge.tick.invoke(state.base);
                    state.lastTick++;
                }
                // Other states are pruned once their base layer reports inactive.
                if (!(Boolean) bridge.active.invoke(state.base)) {
                    iterator.remove();
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Only these two model families have the bones that Bones.of can read.
     */
    public static boolean supports(EntityModel<?> model) {
        return model instanceof HumanoidModel<?> || model instanceof IllagerModel<?>;
    }

    /**
     * apply and applyBody call this at their start. Inside a render scope for the same mob, a
     * repeated model returns early.
     */
    public static void advertise(EntityModel<?> model, Mob mob) {
        RenderScope scope = render;
        if (scope != null && scope.mob == mob) {
            if (scope.advertised == model) {
                return;
            }
            scope.advertised = model;
        }
        // Counts model frames per mob, for diagnostics only.
        if (DIAGNOSTICS) {
            OBSERVED.computeIfAbsent(mob, ignored -> new Observed()).modelFrames++;
        }
        // Unsupported models, Gecko-based mobs and unmanaged mobs get neither a weapon pose nor an
        // advertisement.
        if (!supports(model) || HumanoidCombatSupport.gecko(mob)
                || !NativeTemplateSettings.managed(mob)) {
            return;
        }
        // A failure here disables the feature, but the advertisement below still runs.
        try {
            prepareWeaponPose(mob);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
        // Mobs that HumanoidCombatSupport does not yet treat as eligible are announced at most
        // once per 100 counts of f_19797_. Example: a send at 400 blocks further sends until 500.
        Long advertised = ADVERTISED.get(mob);
        if (!HumanoidCombatSupport.eligible(mob)
                && (advertised == null || mob.f_19797_ - advertised >= 100L)) {
            ADVERTISED.put(mob, (long) mob.f_19797_);
            ManagedCombatCompatNetwork.humanoid(mob);
        }
    }

    /**
     * Stance overrides, a previous failure, or finished detection with no Api all return null.
     * Outside a scope for this mob, every call resolves again. Inside one, the first result is
     * cached for the rest of the scope.
     */
    private static Animation animation(Mob mob) {
        if (TridentStance.forced(mob) || ForcedBowStance.forced(mob) || failed
                || (checked && api == null)) {
            return null;
        }
        RenderScope scope = render;
        if (scope == null || scope.mob != mob) {
            return readAnimation(mob);
        }
        if (!scope.resolved) {
            scope.animation = readAnimation(mob);
            scope.resolved = true;
        }
        return scope.animation;
    }

    private static Animation readAnimation(Mob mob) {
        // Item use, an active skill pose, or a missing betterCombat extension hide both attacks
        // and weapon poses.
        if (failed || HumanoidCombatSupport.gecko(mob) || !NativeTemplateSettings.managed(mob)
                || mob.m_6117_() || SkillPoses.active(mob, 0.0F)
                || !NativeTemplateSettings.behavior(mob).extensions().betterCombat()) {
            return null;
        }
        // A stored non-native attack takes precedence over the weapon pose. Host-played states are
        // skipped here, so such mobs fall back to the weapon pose.
        Animation state = ANIMATIONS.get(mob);
        if (state != null && !state.nativeHost) {
            return state;
        }
        // The weapon pose is only returned while its applier reports active.
        WeaponPose pose = weaponPoseEligible(mob) ? WEAPON_POSES.get(mob) : null;
        try {
            return pose == null || api == null
                    || !(Boolean) api.processorActive.invoke(pose.animation.applier)
                    ? null : pose.animation;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
            return null;
        }
    }

    /** Reads the attack stack that a combat entity keeps for its own Better Combat animation. */
    private static Animation nativeAnimation(Mob mob) throws ReflectiveOperationException {
        // Runs only with DIAGNOSTICS and only for managed BaseCombatEntity mobs that meet the same
        // gates as readAnimation.
        if (!DIAGNOSTICS || !(mob instanceof BaseCombatEntity)
                || !NativeTemplateSettings.managed(mob) || HumanoidCombatSupport.gecko(mob)
                || SkillPoses.active(mob, 0.0F)
                || !NativeTemplateSettings.behavior(mob).extensions().betterCombat()
                || mob.m_6117_()) {
            return null;
        }
        Api bridge = load();
        // Only an explicit FALSE from the access method counts as inactive.
        if (bridge == null || !bridge.nativeAttackHost.isInstance(mob)
                || Boolean.FALSE.equals(bridge.nativeAttackActive.invoke(mob))) {
            return null;
        }
        // Scans declared fields from the concrete class upward and takes the first whose type is
        // the class that declares the sub-stack constructor. The result is cached per class.
        Field field = NATIVE_STACK_FIELDS.get(mob.getClass());
        if (field == null) {
            for (Class<?> type = mob.getClass(); type != null && field == null; type = type.getSuperclass()) {
                for (Field candidate : type.getDeclaredFields()) {
                    if (candidate.getType() == bridge.stack.getDeclaringClass()) {
                        candidate.setAccessible(true);
                        field = candidate;
                        break;
                    }
                }
            }
            if (field == null) {
                return null;
            }
            NATIVE_STACK_FIELDS.put(mob.getClass(), field);
        }
        // Each call builds a new Animation that is never stored, so repeated calls in one frame
        // query the host again.
        Object stack = field.get(mob);
        Object base = bridge.base.get(stack);
        Object player = bridge.getAnimation.invoke(base);
        Animation result = new Animation(stack, base, bridge.nativeApplier.invoke(mob), mob.m_9236_().m_46467_());
        result.nativeHost = true;
        result.name = "native-hyw-stack";
        // Mirroring is read from the host stack's mirror modifier, not worked out from the hands.
        result.mirror = (Boolean) bridge.isMirror.invoke(bridge.mirror.get(stack));
        // The name is found by a linear search of the registry, comparing UUIDs. Without a match,
        // or without a playing animation, the placeholder name stays.
        if (player != null) {
            Object data = bridge.playerData.invoke(player);
            Object uuid = bridge.animationUuid.invoke(data);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) bridge.registry.get(null)).entrySet()) {
                if (uuid.equals(bridge.animationUuid.invoke(entry.getValue()))) {
                    result.name = String.valueOf(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a snapshot only while a host-played animation exists, which requires DIAGNOSTICS. It
     * pairs with observeNative after the host has posed the model.
     */
    public static Snapshot captureNative(EntityModel<?> model, Mob mob) {
        if (!(mob instanceof BaseCombatEntity) || !supports(model)) {
            return null;
        }
        try {
            return nativeAnimation(mob) == null ? null : new Snapshot(model, Bones.of(model));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
            return null;
        }
    }

    /**
     * Diagnostics only: compares each bone after the host's posing with the values captured in
     * before.
     */
    public static void observeNative(EntityModel<?> model, Mob mob, float partial, Snapshot before) {
        if (before == null) {
            return;
        }
        try {
            // Does nothing when the host animation stopped between capture and observation.
            Animation state = nativeAnimation(mob);
            if (state == null) {
                return;
            }
            // api is non-null here, because nativeAnimation only succeeds after load built it.
            api.setPartial.invoke(state.applier, partial);
            Observed observed = observe(mob, state);
            observed.rootFrames++;
            observed.partFrames++;
            observed.appliedFrames++;
            observed.channel("body.position", transform(state, "body", api.position));
            observed.channel("body.rotation", transform(state, "body", api.rotation));
            // Walks the six bones in the snapshot and records the largest pivot and rotation
            // changes.
            for (int i = 0; i < before.bones.parts.length; i++) {
                String name = before.bones.names[i];
                ModelPart part = before.bones.parts[i];
                observed.channel(name + ".position", transform(state, name, api.position));
                observed.channel(name + ".rotation", transform(state, name, api.rotation));
                float[] bend = transform(state, name, api.bend);
                observed.channel(name + ".bend", bend);
                if (max(bend) > 0.0001F) {
                    observed.bendFrames++;
                    observed.maxBend = Math.max(observed.maxBend, max(bend));
                }
                PartState original = before.state(part);
                observed.maxPivot = Math.max(observed.maxPivot, max(new float[] {
                        part.f_104200_ - original.x,
                        part.f_104201_ - original.y,
                        part.f_104202_ - original.z
                }));
                observed.maxRotation = Math.max(observed.maxRotation, max(new float[] {
                        part.f_104203_ - original.xRot,
                        part.f_104204_ - original.yRot,
                        part.f_104205_ - original.zRot
                }));
            }
            if (before.delta() > 0.0001F) {
                observed.changedFrames++;
            }
            observed.sample(sample(state));
            // Setting mob enables restore diagnostics for this snapshot. Setting bound makes its
            // restore reinstate the captured supplier and bends even though bind was never called.
            before.mob = mob;
            before.bound = true;
            appliedFrames++;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Moves the whole pose stack, not the model parts, and only while the applier is active.
     */
    public static void applyBody(EntityModel<?> model, Mob mob, PoseStack poses, float partial) {
        advertise(model, mob);
        Animation state = animation(mob);
        if (state == null || !supports(model)) {
            return;
        }
        try {
            // The partial tick is passed on before any query, so transforms interpolate between
            // ticks.
            api.setPartial.invoke(state.applier, partial);
            if (!(Boolean) api.processorActive.invoke(state.applier)) {
                return;
            }
            // Position and rotation of the "body" channel give the root movement.
            float[] position = transform(state, "body", api.position);
            float[] rotation = transform(state, "body", api.rotation);
            // The rotation pivots 0.7 above the current origin: translate by (x, y+0.7, z),
            // rotate, then translate back by 0.7.
            poses.m_252880_(position[0], position[1] + 0.7F, position[2]);
            rotate(poses, rotation);
            poses.m_252880_(0.0F, -0.7F, 0.0F);
            Observed observed = observe(mob, state);
            observed.rootFrames++;
            observed.channel("body.position", position);
            observed.channel("body.rotation", rotation);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Writes the animation into the shared model parts. The caller must restore the returned
     * snapshot after drawing, which also unbinds the processor and drops the FRAMES entry.
     */
    public static Snapshot apply(EntityModel<?> model, Mob mob, float partial) {
        advertise(model, mob);
        Animation state = animation(mob);
        if (state == null) {
            return null;
        }
        // Models without readable bones, such as illagers missing a child part, are skipped.
        Bones bones = Bones.of(model);
        if (bones == null) {
            return null;
        }
        Snapshot snapshot = null;
        try {
            api.setPartial.invoke(state.applier, partial);
            if (!(Boolean) api.processorActive.invoke(state.applier)) {
                return null;
            }
            // The snapshot is taken before any part changes, so restore returns the model to its
            // state before this call.
            snapshot = new Snapshot(model, bones);
            // An illager model gets its body bent DOWN and its limbs bent UP on its first animated
            // frame only.
            if (model instanceof IllagerModel<?> && BEND_INITIALIZED.add(model)) {
                api.initBend.invoke(api.bendHelper, bones.body, Direction.DOWN);
                for (ModelPart part : new ModelPart[] {
                        bones.rightArm, bones.leftArm, bones.rightLeg, bones.leftLeg
                }) {
                    api.initBend.invoke(api.bendHelper, part, Direction.UP);
                }
            }
            // Points the model's animation supplier at this applier, so that library code reading
            // the supplier sees the same processor.
            snapshot.bind(state.applier);
            Observed observed = observe(mob, state);
            part(state, bones.head, "head", observed);
            // The humanoid hat receives m_104315_ from the head after the head is posed.
            if (bones.hat != null && model instanceof HumanoidModel<?>) {
                bones.hat.m_104315_(bones.head);
            }
            part(state, bones.body, "torso", observed);
            part(state, bones.rightArm, "rightArm", observed);
            part(state, bones.leftArm, "leftArm", observed);
            // For m_20159_ mobs the legs keep their existing pose, and diagnostics record how far
            // they moved anyway.
            if (!mob.m_20159_()) {
                part(state, bones.rightLeg, "rightLeg", observed);
                part(state, bones.leftLeg, "leftLeg", observed);
            } else {
                observed.passengerLegFrames++;
                if (DIAGNOSTICS) {
                    observed.maxPassengerLegDelta = Math.max(observed.maxPassengerLegDelta,
                            Math.max(snapshot.state(bones.rightLeg).delta(),
                                    snapshot.state(bones.leftLeg).delta()));
                }
            }
            // Illagers with this child hide it and show the separate arms, so the animated arms
            // are drawn.
            if (bones.crossedArms != null) {
                bones.crossedArms.f_104207_ = false;
                bones.rightArm.f_104207_ = true;
                bones.leftArm.f_104207_ = true;
            }
            observed.appliedFrames++;
            observed.partFrames++;
            if (DIAGNOSTICS && snapshot.delta() > 0.0001F) {
                observed.changedFrames++;
            }
            if (DIAGNOSTICS) {
                observed.sample(sample(state));
            }
            appliedFrames++;
            FRAMES.put(model, new Frame(mob, state, bones));
            snapshot.mob = mob;
            return snapshot;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            // The model is restored before disabling, so a failure never leaves it half-posed.
            if (snapshot != null) {
                snapshot.restore();
            }
            disable(problem);
            return null;
        }
    }

    /**
     * Without diagnostics this only calls updatePart. With diagnostics the part is measured before
     * and after, and each channel's maximum is recorded.
     */
    private static void part(Animation state, ModelPart part, String name, Observed observed)
            throws ReflectiveOperationException {
        if (!DIAGNOSTICS) {
            api.updatePart.invoke(state.applier, name, part);
            return;
        }
        float[] before = {part.f_104200_, part.f_104201_, part.f_104202_, part.f_104203_,
                part.f_104204_, part.f_104205_};
        api.updatePart.invoke(state.applier, name, part);
        observed.maxRotation = Math.max(observed.maxRotation, max(new float[] {
                part.f_104203_ - before[3], part.f_104204_ - before[4], part.f_104205_ - before[5]
        }));
        observed.maxPivot = Math.max(observed.maxPivot, max(new float[] {
                part.f_104200_ - before[0], part.f_104201_ - before[1], part.f_104202_ - before[2]
        }));
        observed.channel(name + ".rotation", transform(state, name, api.rotation));
        observed.channel(name + ".position", transform(state, name, api.position));
        float[] bend = transform(state, name, api.bend);
        observed.channel(name + ".bend", bend);
        if (max(bend) > 0.0001F) {
            observed.bendFrames++;
            observed.maxBend = Math.max(observed.maxBend, max(bend));
        }
    }

    /**
     * Bends are skipped entirely when the library reports bends disabled. The arm pivot sits 0.25
     * up.
     */
    public static void applyArmBend(Mob mob, HumanoidArm arm, PoseStack poses) {
        Animation state = animation(mob);
        if (state == null) {
            return;
        }
        if (!api.bendsEnabled) {
            return;
        }
        try {
            bend(poses, transform(state, arm == HumanoidArm.LEFT ? "leftArm" : "rightArm", api.bend),
                    0.25F);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Falls back to the host-played stack, which only exists with DIAGNOSTICS.
     */
    public static void applyItem(Mob mob, HumanoidArm arm, PoseStack poses) {
        try {
            Animation state = animation(mob);
            boolean nativeHost = false;
            if (state == null) {
                // nativeHost is only true when this fallback found a stack.
                state = nativeAnimation(mob);
                nativeHost = state != null;
            }
            if (state == null) {
                return;
            }
            // The item channel follows the arm being drawn.
            String name = arm == HumanoidArm.LEFT ? "leftItem" : "rightItem";
            float[] position = transform(state, name, api.position);
            float[] rotation = transform(state, name, api.rotation);
            // Host-played stacks leave the pose stack untouched and are only recorded.
            if (!nativeHost) {
                // Position values are scaled by 1/16 before translating. Example: 8 becomes 0.5.
                poses.m_252880_(position[0] / 16.0F, position[1] / 16.0F, position[2] / 16.0F);
                rotate(poses, rotation);
            }
            Observed observed = observe(mob, state);
            observed.itemFrames++;
            observed.channel(name + ".position", position);
            observed.channel(name + ".rotation", rotation);
            if (DIAGNOSTICS) {
                observed.maxItem = Math.max(observed.maxItem, Math.max(max(position), max(rotation)));
                observed.sample(sample(state));
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Uses the "body" bend channel with a pivot 0.375 up, and skips when bends are disabled.
     */
    public static void applyUpperBodyBend(Mob mob, PoseStack poses) {
        Animation state = animation(mob);
        if (state == null) {
            return;
        }
        if (!api.bendsEnabled) {
            return;
        }
        try {
            bend(poses, transform(state, "body", api.bend), 0.375F);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * True only for layers implementing the upper-part helper, other than item-in-hand and armour
     * layers, that report isUpperPart while an animation resolves.
     */
    public static boolean upperLayer(RenderLayer<?, ?> layer, Mob mob) {
        if (api == null || layer instanceof ItemInHandLayer<?, ?> || layer instanceof HumanoidArmorLayer<?, ?, ?>
                || !api.upperPart.isInstance(layer)) {
            return false;
        }
        Animation state = animation(mob);
        if (state == null) {
            return false;
        }
        try {
            return (Boolean) api.isUpperPart.invoke(layer);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
            return false;
        }
    }

    /** Marks whether the advertised model of the current render scope carries the final pose. */
    public static void finalPose(EntityModel<?> model, Mob mob, boolean active) {
        if (render != null && render.mob == mob && render.advertised == model) {
            render.finalPose = active;
        }
    }

    /**
     * A separate system property turns on the overlay counters, independently of DIAGNOSTICS.
     */
    private static final boolean OVERLAY_AUDIT =
            Boolean.getBoolean("hyrm.trident171");

    /**
     * Three counters per mob, weakly keyed, filled only when OVERLAY_AUDIT is set.
     */
    private static final Map<Mob, double[]> OVERLAY_FRAMES =
            new java.util.WeakHashMap<>();

    /**
     * {synchronized frames, largest arm delta before copying, largest right-arm delta after copying};
     * diagnostics only.
     */
    public static double[] overlayDiagnostics(Mob mob) {
        return OVERLAY_FRAMES.getOrDefault(mob, new double[3]).clone();
    }

    /**
     * Copies the advertised model's final pose and animation processor onto another humanoid model
     * rendered for the same mob. The returned snapshot restores the target model.
     */
    public static Snapshot synchronizeOverlay(EntityModel<?> source, EntityModel<?> target,
            Mob mob) {
        // Copies only from the current scope's advertised model, after finalPose(...,true) was set
        // for it, onto a different HumanoidModel.
        if (render == null || render.mob != mob || !render.finalPose
                || render.advertised != source
                || source == target || !(source instanceof HumanoidModel<?> from)
                || !(target instanceof HumanoidModel<?> to)) {
            return null;
        }
        // The target is captured before anything is copied, so the caller can undo the copy.
        Snapshot snapshot = new Snapshot(to);
        try {
            if (OVERLAY_AUDIT) {
                var counters = OVERLAY_FRAMES.computeIfAbsent(mob, k -> new double[3]);
                counters[0]++;
                counters[1] = Math.max(counters[1],
                        Math.max(Math.abs(from.f_102811_.f_104203_ - to.f_102811_.f_104203_),
                        Math.abs(from.f_102812_.f_104205_ - to.f_102812_.f_104205_)));
            }
            // m_102872_ is called with the target, then the processor and bends are copied.
            from.m_102872_(to);
            copyProcessor(from, to, snapshot);
            if (OVERLAY_AUDIT) {
                var counters = OVERLAY_FRAMES.get(mob);
                counters[2] = Math.max(counters[2], Math.abs(from.f_102811_.f_104203_ - to.f_102811_.f_104203_));
            }
            return snapshot;
        } catch (RuntimeException | Error failure) {
            snapshot.restore();
            throw failure;
        }
    }

    /**
     * Diagnostics counter only, with no effect on rendering.
     */
    public static void upperLayerRendered(Mob mob) {
        if (!DIAGNOSTICS) {
            return;
        }
        Animation state = animation(mob);
        if (state != null) {
            observe(mob, state).upperLayerFrames++;
        }
    }

    /**
     * Snapshots the armour model only when an attack, weapon pose or host stack applies. Otherwise
     * it returns null.
     */
    public static Snapshot armorSnapshot(HumanoidModel<?> model, Mob mob) {
        try {
            return animation(mob) == null && nativeAnimation(mob) == null ? null : new Snapshot(model);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
            return null;
        }
    }

    /** Binds the source model's animation processor to the target and copies its bends. */
    public static void copyProcessor(HumanoidModel<?> source, HumanoidModel<?> target,
            Snapshot snapshot) {
        // Both models must implement the mutable model interface, or nothing is copied.
        if (api == null || !api.mutableModel.isInstance(source) || !api.mutableModel.isInstance(target)) {
            return;
        }
        try {
            // The processor currently in the source's supplier is bound into the target.
            Object processor = api.supplierGet.invoke(api.supplier.invoke(source));
            snapshot.bind(processor);
            Bones bones = Bones.of(target);
            // Starts at index 1, so the head gets no bend. Torso uses the summed torso and body
            // bends, and a null processor clears every bend.
            for (int i = 1; i < bones.parts.length; i++) {
                Object bend = processor == null ? null : "torso".equals(bones.names[i])
                        ? api.combineBends(processor, "torso", "body")
                        : api.getBend.invoke(processor, bones.names[i]);
                api.restoreBend.invoke(api.bendHelper, bones.parts[i], bend);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            snapshot.restoreProcessor();
        }
    }

    /** Copies the player model's processor bends onto its outer wear layers. */
    public static void copyWearBends(PlayerModel<?> model) {
        // Reflective failures are ignored here rather than disabling the feature.
        if (api == null || !api.mutableModel.isInstance(model)) {
            return;
        }
        try {
            wearBends(model, api.supplierGet.invoke(api.supplier.invoke(model)), api);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Wear bends are cosmetic; a failure leaves the layers unchanged.
        }
    }

    private static void wearBends(PlayerModel<?> model, Object processor, Api bridge)
            throws ReflectiveOperationException {
        // Outer parts and names are matched by index. Index 0 takes the combined torso and body
        // bend.
        ModelPart[] parts = {
                model.f_103378_, model.f_103375_, model.f_103374_,
                model.f_103377_, model.f_103376_
        };
        String[] names = {"torso", "rightArm", "leftArm", "rightLeg", "leftLeg"};
        // A null processor passes a null bend to each part.
        for (int i = 0; i < parts.length; i++) {
            bridge.restoreBend.invoke(bridge.bendHelper, parts[i],
                    processor == null ? null : i == 0
                            ? bridge.combineBends(processor, "torso", "body")
                            : bridge.getBend.invoke(processor, names[i]));
        }
    }

    /**
     * Expects the snapshot from armorSnapshot, so the armour model can be restored and unbound
     * afterwards.
     */
    public static void applyArmor(HumanoidModel<?> model, Mob mob, Snapshot snapshot) {
        try {
            Animation state = animation(mob);
            if (state == null) {
                state = nativeAnimation(mob);
            }
            if (state == null) {
                return;
            }
            // The armour model's supplier is pointed at the animation's applier before bends are
            // copied.
            snapshot.bind(state.applier);
            Bones bones = Bones.of(model);
            // Head is skipped. The torso bend is the sum of the torso and body bends.
            for (int i = 1; i < bones.parts.length; i++) {
                String name = bones.names[i];
                Object bend = "torso".equals(name) ? api.combineBends(state.applier, "torso", "body")
                        : api.getBend.invoke(state.applier, name);
                api.restoreBend.invoke(api.bendHelper, bones.parts[i], bend);
            }
            observe(mob, state).armorFrames++;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
        }
    }

    /**
     * Renders an animated illager: the root, then the legs, then the remaining children with the
     * upper-body bend applied. Returns false when no current animation frame belongs to the model.
     */
    public static boolean renderIllager(IllagerModel<?> model, PoseStack poses,
            com.mojang.blaze3d.vertex.VertexConsumer buffer,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // Returns false when apply did not write this model, or when the mob now resolves to a
        // different animation, so the caller falls back to normal rendering.
        Frame frame = FRAMES.get(model);
        // The check goes through animation(), so inside a render scope it compares against the
        // cached result.
        if (frame == null || animation(frame.mob()) != frame.animation()) {
            return false;
        }
        ModelPart root = model.m_142109_();
        // An invisible root returns true so the caller draws nothing more.
        if (!root.f_104207_) {
            return true;
        }
        Map<String, ModelPart> children =
                ((ClientManagedModelPartChildrenAccess) root).hyrm$children();
        // The root is drawn alone by hiding every child. Their visibility is put back in finally,
        // even if drawing throws.
        Map<ModelPart, Boolean> visibility = new IdentityHashMap<>();
        for (ModelPart child : children.values()) {
            visibility.put(child, child.f_104207_);
            child.f_104207_ = false;
        }
        // Only the root itself is drawn here, because every child is hidden.
        try {
            root.m_104306_(poses, buffer, light, overlay, red, green, blue, alpha);
        } finally {
            visibility.forEach((part, visible) -> part.f_104207_ = visible);
        }
        // The legs are drawn under the root transform from m_104299_. A nested level then adds the
        // upper-body bend for every other child. Each m_85836_ is matched by an m_85849_ in a
        // finally block.
        poses.m_85836_();
        try {
            root.m_104299_(poses);
            for (ModelPart child : children.values()) {
                if (child == frame.bones().rightLeg || child == frame.bones().leftLeg) {
                    child.m_104306_(poses, buffer, light, overlay, red, green, blue, alpha);
                }
            }
            // The bend is confined to this nested level, so the legs drawn before it are
            // unaffected.
            poses.m_85836_();
            try {
                applyUpperBodyBend(frame.mob(), poses);
                for (ModelPart child : children.values()) {
                    if (child != frame.bones().rightLeg && child != frame.bones().leftLeg) {
                        child.m_104306_(poses, buffer, light, overlay, red, green, blue, alpha);
                    }
                }
            } finally {
                poses.m_85849_();
            }
        } finally {
            poses.m_85849_();
        }
        return true;
    }

    /**
     * Asks the applier for one channel, with the zero vector as the default. The result is three
     * floats.
     */
    private static float[] transform(Animation state, String part, Object type)
            throws ReflectiveOperationException {
        return api.values(api.transform.invoke(state.applier, part, type, api.zero));
    }

    /**
     * Applies the third, second and first components in that order, each about a different Axis
     * constant.
     */
    private static void rotate(PoseStack poses, float[] rotation) {
        poses.m_252781_(Axis.f_252403_.m_252961_(rotation[2]));
        poses.m_252781_(Axis.f_252436_.m_252961_(rotation[1]));
        poses.m_252781_(Axis.f_252529_.m_252961_(rotation[0]));
    }

    /**
     * Bends whose components are all below 0.0001 are skipped. Otherwise the rotation is by
     * bend[1] about the horizontal axis (cos(-bend[0]), 0, sin(-bend[0])) at the given height.
     * Example: bend[0] of 0 gives axis (1,0,0).
     */
    private static void bend(PoseStack poses, float[] bend, float pivot) {
        if (max(bend) < 0.0001F) {
            return;
        }
        poses.m_252880_(0.0F, pivot, 0.0F);
        poses.m_252781_(new org.joml.Quaternionf().rotateAxis(
                bend[1], (float) Math.cos(-bend[0]), 0.0F, (float) Math.sin(-bend[0])));
        poses.m_252880_(0.0F, -pivot, 0.0F);
    }

    /**
     * Largest absolute value, and 0 for an empty array. Example: {-0.3, 0.1} gives 0.3.
     */
    private static float max(float[] values) {
        float value = 0.0F;
        for (float element : values) {
            value = Math.max(value, Math.abs(element));
        }
        return value;
    }

    /**
     * Hashes 54 values (six parts, three channels, three components), each rounded to thousandths,
     * with multiplier 31. Distinct hashes show how many different poses were seen.
     */
    private static long sample(Animation state) throws ReflectiveOperationException {
        long value = 1L;
        for (String part : new String[] {
                "body", "torso", "rightArm", "leftArm", "rightItem", "leftItem"
        }) {
            for (Object type : new Object[] {api.position, api.rotation, api.bend}) {
                for (float element : transform(state, part, type)) {
                    value = 31L * value + Math.round(element * 1000.0F);
                }
            }
        }
        return value;
    }

    /**
     * With diagnostics off, the shared sink is returned and nothing is recorded.
     */
    private static Observed observe(Mob mob, Animation state) {
        if (!DIAGNOSTICS) {
            return NO_DIAGNOSTICS;
        }
        Observed observed = OBSERVED.computeIfAbsent(mob, ignored -> new Observed());
        observed.names.add(state.name);
        observed.mirrored = state.mirror;
        if (state.mirror) {
            observed.sawMirrored = true;
        } else {
            observed.sawUnmirrored = true;
        }
        return observed;
    }

    /**
     * Per-mob diagnostic counters. Frame counters count calls, and the max fields keep the largest
     * absolute change seen.
     */
    private static final class Observed {
        int appliedFrames;
        int rootFrames;
        int partFrames;
        int itemFrames;
        int armorFrames;
        int bendFrames;
        int changedFrames;
        int passengerLegFrames;
        int restoredFrames;
        int upperLayerFrames;
        int modelFrames;
        float maxRotation;
        float maxPivot;
        float maxItem;
        float maxBend;
        float maxRestoreError;
        float maxPassengerLegDelta;
        boolean mirrored;
        boolean sawMirrored;
        boolean sawUnmirrored;
        String poseSource = "";
        boolean poseFound;
        final Set<String> names = new LinkedHashSet<>();
        final Set<Long> samples = new HashSet<>();
        final Map<String, Float> channels = new LinkedHashMap<>();

        /**
         * Keeps the largest value ever seen for each channel name.
         */
        void channel(String name, float[] values) {
            if (DIAGNOSTICS) {
                channels.merge(name, BetterCombatHumanoidAnimations.max(values), Math::max);
            }
        }

        /**
         * Stores at most 256 distinct samples per mob.
         */
        void sample(long sample) {
            if (DIAGNOSTICS && samples.size() < 256) {
                samples.add(sample);
            }
        }
    }

    /**
     * Builds a read-only report. A mob with no observations reports zero counts, but the live
     * fields are still read. hasAnimation may resolve or cache the mob's animation.
     */
    public static java.util.Map<String, Object> diagnostics(Mob mob) {
        Observed observed = OBSERVED.getOrDefault(mob, new Observed());
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("modelFrames", observed.modelFrames);
        result.put("poseEligible", weaponPoseEligible(mob));
        result.put("poseCached", WEAPON_POSES.containsKey(mob));
        result.put("poseSource", observed.poseSource);
        result.put("poseFound", observed.poseFound);
        result.put("swinging", mob.f_20911_);
        result.put("offhandReserved", reserveOffhand(mob));
        result.put("mainItem", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(mob.m_21205_().m_41720_()).toString());
        result.put("apiLoaded", api != null);
        result.put("apiFailed", failed);
        result.put("usingItem", mob.m_6117_());
        result.put("betterCombatLoaded", net.minecraftforge.fml.ModList.get().isLoaded("bettercombat"));
        result.put("playerAnimatorLoaded", net.minecraftforge.fml.ModList.get().isLoaded("playeranimator"));
        result.put("appliedFrames", observed.appliedFrames);
        result.put("rootFrames", observed.rootFrames);
        result.put("partFrames", observed.partFrames);
        result.put("itemFrames", observed.itemFrames);
        result.put("armorFrames", observed.armorFrames);
        result.put("upperLayerFrames", observed.upperLayerFrames);
        result.put("bendFrames", observed.bendFrames);
        result.put("changedFrames", observed.changedFrames);
        result.put("distinctSamples", observed.samples.size());
        result.put("maxRotation", observed.maxRotation);
        result.put("maxPivot", observed.maxPivot);
        result.put("maxItem", observed.maxItem);
        result.put("maxBend", observed.maxBend);
        result.put("animationNames", java.util.List.copyOf(observed.names));
        result.put("channelMaxima", java.util.Map.copyOf(observed.channels));
        // Goes through hasAnimation, which can disable the feature if a reflective call fails.
        result.put("active", hasAnimation(mob));
        result.put("mirrored", observed.mirrored);
        result.put("sawMirrored", observed.sawMirrored);
        result.put("sawUnmirrored", observed.sawUnmirrored);
        result.put("passengerLegFrames", observed.passengerLegFrames);
        result.put("maxPassengerLegDelta", observed.maxPassengerLegDelta);
        result.put("restoredFrames", observed.restoredFrames);
        result.put("maxRestoreError", observed.maxRestoreError);
        result.put("bendEnabled", api != null && api.bendsEnabled);
        return java.util.Collections.unmodifiableMap(result);
    }

    public static int appliedFrames() {
        return appliedFrames;
    }

    /**
     * Reports an attack, weapon pose or host stack. The host stack only counts with DIAGNOSTICS.
     */
    public static boolean hasAnimation(Mob mob) {
        try {
            return animation(mob) != null || nativeAnimation(mob) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException problem) {
            disable(problem);
            return false;
        }
    }

    /**
     * parts and names match index by index, with index 0 as the head. Loops that start at 1
     * therefore skip the head. The hat and crossedArms are not in parts.
     */
    private static final class Bones {
        final ModelPart head;
        final ModelPart hat;
        final ModelPart body;
        final ModelPart rightArm;
        final ModelPart leftArm;
        final ModelPart rightLeg;
        final ModelPart leftLeg;
        final ModelPart crossedArms;
        final ModelPart[] parts;
        /**
         * The body is addressed as "torso" for the library.
         */
        final String[] names = {"head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg"};

        Bones(ModelPart head, ModelPart hat, ModelPart body, ModelPart rightArm, ModelPart leftArm,
                ModelPart rightLeg, ModelPart leftLeg, ModelPart crossedArms) {
            this.head = head;
            this.hat = hat;
            this.body = body;
            this.rightArm = rightArm;
            this.leftArm = leftArm;
            this.rightLeg = rightLeg;
            this.leftLeg = leftLeg;
            this.crossedArms = crossedArms;
            parts = new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg};
        }

        /**
         * Returns null for any other model type.
         */
        static Bones of(EntityModel<?> model) {
            if (model instanceof HumanoidModel<?> humanoid) {
                return new Bones(humanoid.f_102808_, humanoid.f_102809_, humanoid.f_102810_, humanoid.f_102811_,
                        humanoid.f_102812_, humanoid.f_102813_, humanoid.f_102814_, null);
            }
            // All seven children must exist, or null is returned. The hat comes from m_102934_,
            // and only illagers get crossedArms.
            if (model instanceof IllagerModel<?> illager) {
                ModelPart root = illager.m_142109_();
                for (String name : new String[] {
                        "head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "arms"
                }) {
                    if (!root.m_233562_(name)) {
                        return null;
                    }
                }
                return new Bones(root.m_171324_("head"), illager.m_102934_(),
                        root.m_171324_("body"), root.m_171324_("right_arm"),
                        root.m_171324_("left_arm"), root.m_171324_("right_leg"),
                        root.m_171324_("left_leg"), root.m_171324_("arms"));
            }
            return null;
        }
    }

    /**
     * Records arm poses, every captured part's transform and visibility, and the model's animation
     * supplier and processor. restore puts them back exactly once.
     */
    public static final class Snapshot {
        private final EntityModel<?> model;
        private final Bones bones;
        private final HumanoidModel.ArmPose rightPose;
        private final HumanoidModel.ArmPose leftPose;
        private final List<PartState> parts;
        private final Api bridge;
        /**
         * Entries in use. A pooled list may still hold more entries until restore trims it.
         */
        private int partCount;
        /**
         * Captured only for mutable models and reinstated by restoreProcessor.
         */
        private Object supplier;
        private Object previousProcessor;
        private Mob mob;
        private boolean bound;
        private boolean restored;

        public Snapshot(HumanoidModel<?> model) {
            this(model, Bones.of(model));
        }

        /** Returns a snapshot for any model with humanoid bones, or null. */
        public static Snapshot forHumanoid(EntityModel<?> model) {
            Bones bones = Bones.of(model);
            return bones == null ? null : new Snapshot(model, bones);
        }

        /**
         * Takes a pooled list when one is free. Concurrent snapshots of one model get separate
         * lists, because pollFirst removes the list from the pool.
         */
        private Snapshot(EntityModel<?> model, Bones bones) {
            this.model = model;
            this.bones = bones;
            bridge = load();
            // A pooled list is taken out of the pool, so no other snapshot can share it until
            // restore returns it.
            ArrayDeque<List<PartState>> pool = SNAPSHOT_BUFFERS.get(model);
            List<PartState> buffer = pool == null ? null : pool.pollFirst();
            parts = buffer == null ? new ArrayList<>() : buffer;
            rightPose = model instanceof HumanoidModel<?> h ? h.f_102816_ : null;
            leftPose = model instanceof HumanoidModel<?> h ? h.f_102815_ : null;
            // Illagers are captured from the root, so the whole tree is covered. Other models
            // capture each bone with its children, plus the hat.
            if (model instanceof IllagerModel<?> illager) {
                capture(illager.m_142109_());
            } else {
                for (ModelPart part : bones.parts) {
                    capture(part);
                }
                if (bones.hat != null) {
                    capture(bones.hat);
                }
            }
            // Player models also capture their five outer wear parts. Parts already captured as
            // children are skipped.
            if (model instanceof PlayerModel<?> player) {
                capture(player.f_103378_);
                capture(player.f_103375_);
                capture(player.f_103374_);
                capture(player.f_103377_);
                capture(player.f_103376_);
            }
            // The current supplier and processor are recorded before any bind changes them.
            if (bridge != null && bridge.mutableModel.isInstance(model)) {
                try {
                    supplier = bridge.supplier.invoke(model);
                    previousProcessor = bridge.supplierGet.invoke(supplier);
                } catch (ReflectiveOperationException problem) {
                    throw new IllegalStateException(problem);
                }
            }
        }

        /**
         * The duplicate check scans the entries in use, and PartState objects are reused in place.
         * Every child reachable through the accessor is captured recursively.
         */
        private void capture(ModelPart part) {
            for (int i = 0; i < partCount; i++) {
                if (parts.get(i).part == part) {
                    return;
                }
            }
            // The list only grows when every existing entry is already in use.
            if (partCount == parts.size()) {
                parts.add(new PartState());
            }
            parts.get(partCount++).capture(part);
            for (ModelPart child : ((ClientManagedModelPartChildrenAccess) part).hyrm$children().values()) {
                capture(child);
            }
        }

        /**
         * bound is set even for models that are not mutable, so restoreProcessor still reapplies
         * the previous bends.
         */
        private void bind(Object processor) throws ReflectiveOperationException {
            if (bridge.mutableModel.isInstance(model)) {
                bridge.supplierSet.invoke(bridge.supplier.invoke(model), processor);
            }
            // From here on, restore also reinstates the supplier and bends.
            bound = true;
        }

        /** Binds the given processor to the model's animation supplier, restoring the model on failure. */
        public void bindAnimation(Object processor) {
            if (bridge == null) {
                return;
            }
            try {
                bind(processor);
                return;
            } catch (ReflectiveOperationException | RuntimeException unsupported) {
                restore();
                throw new IllegalStateException("Animation supplier could not bind", unsupported);
            }
        }

        /**
         * Unbinds the processor and clears the bends on the five parts other than the head. A
         * failure disables the feature instead of restoring.
         */
        public void suspendAnimator() {
            if (bridge == null) {
                return;
            }
            try {
                bind(null);
                for (int i = 1; i < bones.parts.length; i++) {
                    bridge.restoreBend.invoke(bridge.bendHelper, bones.parts[i], null);
                }
            } catch (ReflectiveOperationException | RuntimeException problem) {
                disable(problem);
            }
        }

        /**
         * Throws when the part was not captured, for example when asked for a part outside the
         * model tree.
         */
        private PartState state(ModelPart part) {
            for (int i = 0; i < partCount; i++) {
                PartState value = parts.get(i);
                if (value.part == part) {
                    return value;
                }
            }
            throw new IllegalStateException("Missing model part snapshot");
        }

        /**
         * Largest position or rotation change over the parts in use.
         */
        private float delta() {
            float delta = 0.0F;
            for (int i = 0; i < partCount; i++) {
                delta = Math.max(delta, parts.get(i).delta());
            }
            return delta;
        }

        /**
         * Runs once, even if called again.
         */
        public void restore() {
            if (restored) {
                return;
            }
            restored = true;
            // Arm poses come first, then every captured part, then the processor.
            if (model instanceof HumanoidModel<?> h) {
                h.f_102816_ = rightPose;
                h.f_102815_ = leftPose;
            }
            // Visibility and scale are restored together with position and rotation.
            for (int i = 0; i < partCount; i++) {
                parts.get(i).restore();
            }
            // restoreProcessor also resets bound, so the processor is not restored twice.
            restoreProcessor();
            FRAMES.remove(model);
            // Measured after restoring, so any nonzero delta is recorded as a restore error.
            if (DIAGNOSTICS && mob != null) {
                Observed observed = OBSERVED.get(mob);
                if (observed != null) {
                    observed.restoredFrames++;
                    observed.maxRestoreError = Math.max(observed.maxRestoreError, delta());
                }
            }
            // Extra entries are trimmed, and the list goes back to the pool only if fewer than
            // four are waiting. The next snapshot of this model may refill it.
            while (parts.size() > partCount) {
                parts.remove(parts.size() - 1);
            }
            // The pool is created on first restore for each model.
            ArrayDeque<List<PartState>> pool = SNAPSHOT_BUFFERS.computeIfAbsent(
                    model, ignored -> new ArrayDeque<>());
            if (pool.size() < 4) {
                pool.addFirst(parts);
            }
        }

        /**
         * Reinstates the original supplier object on the model, then its original processor. The
         * previous processor's bends are reapplied, or cleared when it was null. Failures disable
         * the feature.
         */
        private void restoreProcessor() {
            if (bound && bridge != null) {
                try {
                    if (supplier != null) {
                        bridge.modelSupplierSet.invoke(model, supplier);
                        bridge.supplierSet.invoke(supplier, previousProcessor);
                    }
                    // Same bend rules as copyProcessor: the head is skipped and the torso is
                    // combined with the body.
                    for (int i = 1; i < bones.parts.length; i++) {
                        Object bend = previousProcessor == null ? null
                                : "torso".equals(bones.names[i])
                                ? bridge.combineBends(previousProcessor, "torso", "body")
                                : bridge.getBend.invoke(previousProcessor, bones.names[i]);
                        bridge.restoreBend.invoke(bridge.bendHelper, bones.parts[i], bend);
                    }
                    // Player models also get their wear layers reset to the previous processor's
                    // bends.
                    if (model instanceof PlayerModel<?> player) {
                        wearBends(player, previousProcessor, bridge);
                    }
                } catch (ReflectiveOperationException | RuntimeException problem) {
                    disable(problem);
                }
            }
            bound = false;
        }
    }

    /**
     * One part's captured values, reused across frames through the snapshot pool.
     */
    private static final class PartState {
        ModelPart part;
        float x;
        float y;
        float z;
        float xRot;
        float yRot;
        float zRot;
        float xScale;
        float yScale;
        float zScale;
        boolean visible;
        boolean skipDraw;

        void capture(ModelPart part) {
            this.part = part;
            x = part.f_104200_;
            y = part.f_104201_;
            z = part.f_104202_;
            xRot = part.f_104203_;
            yRot = part.f_104204_;
            zRot = part.f_104205_;
            xScale = part.f_233553_;
            yScale = part.f_233554_;
            zScale = part.f_233555_;
            visible = part.f_104207_;
            skipDraw = part.f_233556_;
        }

        void restore() {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
            part.f_104207_ = visible;
            part.f_233556_ = skipDraw;
        }

        /**
         * Covers position and rotation only. Scale and visibility changes are not measured.
         */
        float delta() {
            return Math.max(Math.max(Math.abs(part.f_104200_ - x), Math.max(Math.abs(part.f_104201_ - y),
                    Math.abs(part.f_104202_ - z))),
                    Math.max(Math.abs(part.f_104203_ - xRot), Math.max(Math.abs(
                            part.f_104204_ - yRot), Math.abs(part.f_104205_ - zRot))));
        }
    }

    /**
     * Builds the Api on the first call only. A missing mod leaves api null for good. A failure
     * marks failed, so later calls return null.
     */
    private static Api load() {
        if (checked) {
            return failed ? null : api;
        }
        checked = true;
        // Both the bettercombat and playeranimator mod ids must be loaded.
        if (!net.minecraftforge.fml.ModList.get().isLoaded("bettercombat")
                || !net.minecraftforge.fml.ModList.get().isLoaded("playeranimator")) {
            return null;
        }
        try {
            api = new Api();
            return api;
        } catch (ReflectiveOperationException | LinkageError problem) {
            disable(problem);
            return null;
        }
    }

    /**
     * Logs only the first failure. api becomes null and stored animations and poses are cleared,
     * so animation() returns null from now on. FRAMES and the snapshot pools are left as they are.
     */
    private static void disable(Throwable problem) {
        if (!failed) {
            HyrmMod.LOGGER.warn("Optional Better Combat humanoid keyframes are unavailable",
                    problem);
        }
        failed = true;
        api = null;
        ANIMATIONS.clear();
        WEAPON_POSES.clear();
    }

    /**
     * Every reflective handle is resolved in the constructor. A single missing class or member
     * throws there, and load disables the feature.
     */
    private static final class Api {
        final Constructor<?> poseStack;
        final Constructor<?> layers;
        final Field poseBase;
        final Field poseConfigure;
        final Method addLayer;
        final Method layersTick;
        final Method setPose;
        final Method weaponRegistry;
        final Method weaponPose;
        final Method weaponOffPose;
        final Method weaponTwoHanded;
        final Field registry;
        final Field endTick;
        final Field beginTick;
        final Field torso;
        final Field head;
        final Field pitch;
        final Field rightLeg;
        final Field leftLeg;
        final Field rightArm;
        final Field leftArm;
        final Field leftItem;
        final Field base;
        final Field speed;
        final Field mirror;
        final Field stackAdjustment;
        final Constructor<?> stack;
        final Constructor<?> adjustment;
        final Constructor<?> partModifier;
        final Constructor<?> gear;
        final Constructor<?> player;
        final Constructor<?> applier;
        final Constructor<?> vector;
        final Constructor<?> pair;
        final Method mutableCopy;
        final Method fullyEnable;
        final Method enablePart;
        final Method enableState;
        final Method build;
        final Method setSpeed;
        final Method setMirror;
        final Method isMirror;
        final Method replace;
        final Method fade;
        final Method fadeOut;
        final Method tick;
        final Method active;
        final Method setPartial;
        final Method processorActive;
        final Method transform;
        final Method updatePart;
        final Method x;
        final Method y;
        final Method z;
        final Method supplier;
        final Method modelSupplierSet;
        final Method supplierSet;
        final Method supplierGet;
        final Method restoreBend;
        final Method initBend;
        final Method getBend;
        final Method nativePlay;
        final Method nativeStop;
        final Method nativeApplier;
        final Method nativeAttackActive;
        final Method getAnimation;
        final Method playerData;
        final Method animationUuid;
        final Method isUpperPart;
        final Object rotation;
        final Object position;
        final Object bend;
        final Object zero;
        final Object ease;
        final Object bendHelper;
        final Object mainHand;
        final Object offHand;
        final Class<?> mutableModel;
        final Class<?> nativeAttackHost;
        final Class<?> upperPart;
        final boolean bendsEnabled;

        /**
         * Handles are looked up by exact class and member names. The enum constants are read
         * through Enum.valueOf, which throws for an unknown name.
         */
        Api() throws ReflectiveOperationException {
            Class<?> pose = Class.forName("net.bettercombat.client.animation.PoseSubStack");
            Class<?> layersClass = Class.forName("dev.kosmx.playerAnim.api.layered.AnimationStack");
            Class<?> attrs = Class.forName("net.bettercombat.api.WeaponAttributes");
            Class<?> idleAnimation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> idleKeyframe = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            Class<?> idleModifier = Class.forName("dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier");
            poseStack = pose.getConstructor(idleModifier, boolean.class, boolean.class);
            layers = layersClass.getConstructor();
            poseBase = pose.getField("base");
            poseConfigure = pose.getField("configure");
            addLayer = layersClass.getMethod("addAnimLayer", int.class, idleAnimation);
            layersTick = layersClass.getMethod("tick");
            setPose = pose.getMethod("setPose", idleKeyframe, boolean.class);
            weaponRegistry = Class.forName("net.bettercombat.logic.WeaponRegistry")
                    .getMethod("getAttributes", ItemStack.class);
            weaponPose = attrs.getMethod("pose");
            weaponOffPose = attrs.getMethod("offHandPose");
            weaponTwoHanded = attrs.getMethod("isTwoHanded");
            Class<?> keyframe = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            Class<?> builder = Class.forName(
                    "dev.kosmx.playerAnim.core.data.KeyframeAnimation$AnimationBuilder");
            Class<?> collection = Class.forName(
                    "dev.kosmx.playerAnim.core.data.KeyframeAnimation$StateCollection");
            Class<?> state = Class.forName(
                    "dev.kosmx.playerAnim.core.data.KeyframeAnimation$StateCollection$State");
            Class<?> animation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> layer = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer");
            Class<?> fadeClass = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier");
            Class<?> easeClass = Class.forName("dev.kosmx.playerAnim.core.util.Ease");
            Class<?> modifier = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier");
            Class<?> subStack = Class.forName(
                    "net.bettercombat.client.animation.AttackAnimationSubStack");
            Class<?> vec = Class.forName("dev.kosmx.playerAnim.core.util.Vec3f");
            Class<?> type = Class.forName("dev.kosmx.playerAnim.api.TransformType");
            Class<?> processor = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor");
            Class<?> applierClass = Class.forName("dev.kosmx.playerAnim.impl.animation.AnimationApplier");
            Class<?> bendClass = Class.forName("dev.kosmx.playerAnim.impl.animation.IBendHelper");
            Class<?> pairClass = Class.forName("dev.kosmx.playerAnim.core.util.Pair");

            registry = Class.forName("net.bettercombat.client.animation.AnimationRegistry")
                    .getField("animations");
            endTick = keyframe.getField("endTick");
            beginTick = builder.getField("beginTick");
            mutableCopy = keyframe.getMethod("mutableCopy");
            build = builder.getMethod("build");
            torso = builder.getField("torso");
            head = builder.getField("head");
            rightLeg = builder.getField("rightLeg");
            leftLeg = builder.getField("leftLeg");
            rightArm = builder.getField("rightArm");
            leftArm = builder.getField("leftArm");
            leftItem = builder.getField("leftItem");
            pitch = collection.getField("pitch");
            fullyEnable = collection.getMethod("fullyEnablePart", boolean.class);
            enablePart = collection.getMethod("setEnabled", boolean.class);
            enableState = state.getMethod("setEnabled", boolean.class);
            adjustment = modifier.getConstructor(Function.class);
            partModifier = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier$PartModifier")
                    .getConstructor(vec, vec);
            stack = subStack.getConstructor(modifier);
            base = subStack.getField("base");
            speed = subStack.getField("speed");
            mirror = subStack.getField("mirror");
            gear = Class.forName(
                    "net.bettercombat.client.animation.modifier.TransmissionSpeedModifier$Gear")
                    .getConstructor(float.class, float.class);
            setSpeed = speed.getType().getMethod("set", float.class, java.util.List.class);
            setMirror = mirror.getType().getMethod("setEnabled", boolean.class);
            player = Class.forName("net.bettercombat.client.animation.CustomAnimationPlayer")
                    .getConstructor(keyframe, int.class);
            replace = layer.getMethod("replaceAnimationWithFade", fadeClass, animation);
            fade = fadeClass.getMethod("standardFadeIn", int.class, easeClass);
            // Unknown constant names throw IllegalArgumentException, which load does not catch.
            ease = Enum.valueOf((Class<Enum>) easeClass, "INOUTSINE");
            tick = layer.getMethod("tick");
            active = layer.getMethod("isActive");
            applier = applierClass.getConstructor(animation);
            setPartial = processor.getMethod("setTickDelta", float.class);
            processorActive = processor.getMethod("isActive");
            transform = processor.getMethod("get3DTransform", String.class, type, vec);
            updatePart = applierClass.getMethod("updatePart", String.class, ModelPart.class);
            getBend = processor.getMethod("getBend", String.class);
            getAnimation = layer.getMethod("getAnimation");
            playerData = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer").getMethod("getData");
            animationUuid = keyframe.getMethod("getUuid");
            isMirror = mirror.getType().getMethod("isEnabled");
            vector = vec.getConstructor(float.class, float.class, float.class);
            zero = vec.getField("ZERO").get(null);
            x = vec.getMethod("getX");
            y = vec.getMethod("getY");
            z = vec.getMethod("getZ");
            rotation = Enum.valueOf((Class<Enum>) type, "ROTATION");
            position = Enum.valueOf((Class<Enum>) type, "POSITION");
            bend = Enum.valueOf((Class<Enum>) type, "BEND");
            pair = pairClass.getConstructor(Object.class, Object.class);
            bendHelper = bendClass.getField("INSTANCE").get(null);
            restoreBend = bendClass.getMethod("bend", ModelPart.class, pairClass);
            initBend = bendClass.getMethod("initBend", ModelPart.class, Direction.class);
            mutableModel = Class.forName("dev.kosmx.playerAnim.impl.IMutableModel");
            supplier = mutableModel.getMethod("getEmoteSupplier");
            Class<?> supplierClass =
                    Class.forName("dev.kosmx.playerAnim.core.util.SetableSupplier");
            supplierSet = supplierClass.getMethod("set", Object.class);
            supplierGet = supplierClass.getMethod("get");
            nativeAttackHost = Class.forName("net.bettercombat.client.animation.PlayerAttackAnimatable");
            Class<?> hand = Class.forName("net.bettercombat.logic.AnimatedHand");
            mainHand = Enum.valueOf((Class<Enum>) hand, "MAIN_HAND");
            offHand = Enum.valueOf((Class<Enum>) hand, "OFF_HAND");
            nativePlay = nativeAttackHost.getMethod("playAttackAnimation", String.class, hand, float.class, float.class);
            nativeStop = nativeAttackHost.getMethod("stopAttackAnimation", float.class);
            nativeApplier = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer").getMethod("playerAnimator_getAnimation");
            modelSupplierSet = mutableModel.getMethod("setEmoteSupplier", supplierClass);
            nativeAttackActive = Class.forName("ydmsama.hundred_years_war.client.utils.HywBetterCombatAttackAnimationAccess").getMethod("hyw$hasActiveBetterCombatAttackAnimation");
            stackAdjustment = subStack.getField("adjustmentModifier");
            fadeOut = modifier.getMethod("fadeOut", int.class);

            // The bend setting is read once, when the Api is built.
            bendsEnabled = (Boolean) Class.forName("dev.kosmx.playerAnim.impl.Helper")
                    .getMethod("isBendEnabled").invoke(null);
            upperPart = Class.forName("dev.kosmx.playerAnim.impl.IUpperPartHelper");
            isUpperPart = upperPart.getMethod("isUpperPart");
        }

        /**
         * Reads the three components through getX, getY and getZ as floats.
         */
        float[] values(Object value) throws ReflectiveOperationException {
            return new float[] {
                    ((Number) x.invoke(value)).floatValue(),
                    ((Number) y.invoke(value)).floatValue(),
                    ((Number) z.invoke(value)).floatValue()
            };
        }

        /**
         * Adds the first two components of both bend channels into one Pair. Example: torso (0.2,
         * 0.1) and body (0.1, 0.3) give (0.3, 0.4).
         */
        Object combineBends(Object processor, String first, String second)
                throws ReflectiveOperationException {
            float[] firstValues = values(transform.invoke(processor, first, bend, zero));
            float[] secondValues = values(transform.invoke(processor, second, bend, zero));
            return pair.newInstance(firstValues[0] + secondValues[0],
                    firstValues[1] + secondValues[1]);
        }
    }
}
