/*
 * Replaces a managed, non-gecko mob's humanoid pose with one computed on a shared scratch
 * HumanoidModel. apply takes a snapshot of the real model and copies five fields into the scratch
 * model. It then calls m_233569_ on the scratch parts, runs the scratch model's m_6973_, and
 * copies each part's rotations and base-relative offsets back. The caller gets the snapshot and
 * must pass it to restore once rendering is done. With the hyrm.combat1271 system property set,
 * apply and restore also keep per-mob counters and compare restored part values with those
 * captured before posing, and diagnostics reads them back.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/**
 * Recomputes the vanilla humanoid walk, swing and item-holding pose on a neutral
 * model and copies it onto managed NPC models when humanlike animations are enabled.
 */
public final class HumanlikeHumanoidPoses {
    /** Scratch model whose vanilla pose is computed and then copied onto the managed model. */
    private static HumanoidModel<Mob> neutral;
    /**
     * This is read once at class load; when it is false, OBSERVED and FRAMES are never written.
     */
    private static final boolean DIAGNOSTICS = Boolean.getBoolean("hyrm.combat1271");
    private static final Map<Mob, Observed> OBSERVED = new WeakHashMap<>();
    /**
     * Keys are compared by snapshot identity, so restore finds the frame recorded for exactly the
     * snapshot that apply returned.
     */
    private static final Map<BetterCombatHumanoidAnimations.Snapshot, Frame> FRAMES = new IdentityHashMap<>();

    private HumanlikeHumanoidPoses() {
    }

    /**
     * Returns null without touching the model when the mob is unmanaged, gecko-based or has
     * humanlikeAnimations off. Otherwise it returns a snapshot taken before any write. limb,
     * amount, age, yaw and pitch go straight to the scratch model's m_6973_; partial is not read.
     */
    public static BetterCombatHumanoidAnimations.Snapshot apply(
            HumanoidModel<?> model, Mob mob,
            float limb, float amount, float age, float yaw, float pitch, float partial) {
        if (!NativeTemplateSettings.managed(mob) || HumanoidCombatSupport.gecko(mob)) {
            return null;
        }

        boolean enabled = NativeTemplateSettings.behavior(mob).extensions().humanlikeAnimations();
        // Frames are counted on every managed call before the enabled check, so frames minus
        // applied shows how often the feature was off.
        Observed observed = DIAGNOSTICS ? OBSERVED.computeIfAbsent(mob, ignored -> new Observed()) : null;
        if (observed != null) {
            observed.frames++;
            observed.enabled = enabled;
            // nativeArm keeps the largest absolute f_104203_ of f_102811_ seen before any rewrite,
            // for comparison with humanArm afterwards.
            observed.nativeArm = Math.max(observed.nativeArm, Math.abs(model.f_102811_.f_104203_));
        }
        if (!enabled) {
            return null;
        }

        BetterCombatHumanoidAnimations.Snapshot snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
        // The incoming arm poses and arm rotations are saved here because the copy below
        // overwrites both arms, and a native spear throw needs them back.
        HumanoidModel.ArmPose snapshotRight = model.f_102816_;
        HumanoidModel.ArmPose snapshotLeft = model.f_102815_;
        float rx = model.f_102811_.f_104203_;
        float ry = model.f_102811_.f_104204_;
        float rz = model.f_102811_.f_104205_;
        float lx = model.f_102812_.f_104203_;
        float ly = model.f_102812_.f_104204_;
        float lz = model.f_102812_.f_104205_;
        // The frame captures all 42 part values before posing, so restore can measure how far the
        // restored model drifts from them.
        Frame frame = DIAGNOSTICS ? new Frame(mob, model, values(model)) : null;
        try {
        // The scratch model is built on first use and shared by every call and every mob, so each
        // call overwrites the previous call's fields below.
        if (neutral == null) {
            neutral = new HumanoidModel<>(HumanoidModel.m_170681_(
                    CubeDeformation.f_171458_, 0.0F)
                    .m_171576_()
                    .m_171583_(64, 64));
        }
        neutral.f_102608_ = model.f_102608_;
        neutral.f_102609_ = model.f_102609_;
        neutral.f_102610_ = model.f_102610_;
        neutral.f_102817_ = model.f_102817_;
        neutral.f_102818_ = model.f_102818_;
        // While an item is in use or a crossbow is charged the model's current arm poses
        // are kept; otherwise each arm holds whatever is in its hand.
        boolean nativeSpear = mob.m_21205_().m_41780_() == UseAnim.SPEAR
                && (mob.m_6117_() || mob.m_5912_());
        // By operator precedence, itemUse holds during spear use, whenever m_6117_ holds, when
        // m_5912_ holds with a bow-animated main stack, or when either hand's stack passes
        // CrossbowItem.m_40932_.
        boolean itemUse = nativeSpear || mob.m_6117_()
                || mob.m_5912_() && mob.m_21205_().m_41780_() == UseAnim.BOW
                || CrossbowItem.m_40932_(mob.m_21205_())
                || CrossbowItem.m_40932_(mob.m_21206_());
        // Example: with m_5737_ RIGHT, f_102816_ takes holding(main) and f_102815_ takes
        // holding(off); with LEFT the two stacks swap.
        neutral.f_102816_ = itemUse ? model.f_102816_
                : holding(mob.m_5737_() == HumanoidArm.RIGHT ? mob.m_21205_() : mob.m_21206_());
        neutral.f_102815_ = itemUse ? model.f_102815_
                : holding(mob.m_5737_() == HumanoidArm.LEFT ? mob.m_21205_() : mob.m_21206_());
        // All seven scratch parts go through m_233569_ before m_6973_ runs, and the copy below
        // writes the same seven parts onto the real model.
        neutral.f_102808_.m_233569_();
        neutral.f_102809_.m_233569_();
        neutral.f_102810_.m_233569_();
        neutral.f_102811_.m_233569_();
        neutral.f_102812_.m_233569_();
        neutral.f_102813_.m_233569_();
        neutral.f_102814_.m_233569_();
        neutral.m_6973_(mob, limb, amount, age, yaw, pitch);
        copy(neutral.f_102808_, model.f_102808_);
        copy(neutral.f_102809_, model.f_102809_);
        copy(neutral.f_102810_, model.f_102810_);
        copy(neutral.f_102811_, model.f_102811_);
        copy(neutral.f_102812_, model.f_102812_);
        copy(neutral.f_102813_, model.f_102813_);
        copy(neutral.f_102814_, model.f_102814_);
        // Only an arm whose saved pose was THROW_SPEAR gets its saved rotations back through
        // m_171327_; the offsets from the copy stay.
        if (nativeSpear) {
            if (snapshotRight == HumanoidModel.ArmPose.THROW_SPEAR) {
                model.f_102811_.m_171327_(rx, ry, rz);
            }
            if (snapshotLeft == HumanoidModel.ArmPose.THROW_SPEAR) {
                model.f_102812_.m_171327_(lx, ly, lz);
            }
        }
        // The scratch arm poses also become the real model's, so itemUse frames keep their
        // incoming poses and other frames switch to EMPTY or ITEM.
        model.f_102816_ = neutral.f_102816_;
        model.f_102815_ = neutral.f_102815_;
        if (observed != null) {
            observed.applied++;
            observed.humanArm = Math.max(observed.humanArm, Math.abs(model.f_102811_.f_104203_));
            observed.walk = Math.max(observed.walk, amount);
            observed.swing = Math.max(observed.swing, model.f_102608_);
            // FRAMES is filled only after every write has succeeded, so a call that throws leaves
            // no entry.
            FRAMES.put(snapshot, frame);
        }
        return snapshot;
        } catch (RuntimeException | Error failure) {
            // The model is put back before rethrowing, so a partly applied pose does not outlive
            // the call, and the caller gets the exception instead of a snapshot.
            snapshot.restore();
            throw failure;
        }
    }

    /**
     * Always restores the model. With diagnostics on, it also takes the largest per-value
     * difference against the captured frame: a restored 0.30 against a captured 0.25 gives 0.05,
     * which is kept only if it exceeds the earlier maximum.
     */
    public static void restore(BetterCombatHumanoidAnimations.Snapshot snapshot) {
        snapshot.restore();
        if (!DIAGNOSTICS) {
            return;
        }
        Frame frame = FRAMES.remove(snapshot);
        // A snapshot restored a second time, or one that apply did not record, has no frame and is
        // skipped.
        if (frame == null) {
            return;
        }
        Observed observed = OBSERVED.get(frame.mob);
        if (observed == null) {
            return;
        }
        float[] restored = values(frame.model);
        float error = 0.0f;
        for (int i = 0; i < restored.length; i++) {
            error = Math.max(error, Math.abs(restored[i] - frame.values[i]));
        }
        observed.restored++;
        observed.restoreError = Math.max(observed.restoreError, error);
    }

    public static Map<String, Object> diagnostics(Mob mob) {
        // A mob that was never seen reads as zeros and false, and that default is not stored.
        Observed observed = OBSERVED.getOrDefault(mob, new Observed());
        return Map.of(
                "frames", observed.frames,
                "applied", observed.applied,
                "enabled", observed.enabled,
                "nativeArm", observed.nativeArm,
                "humanArm", observed.humanArm,
                "walk", observed.walk,
                "swing", observed.swing,
                "restored", observed.restored,
                "restoreError", observed.restoreError
        );
    }

    private static float[] values(HumanoidModel<?> model) {
        // Each of the seven parts adds six floats, f_104200_ through f_104205_, in parts order, so
        // index 6 * p + k is field k of part p.
        float[] values = new float[7 * 6];
        int i = 0;
        for (ModelPart part : parts(model)) {
            values[i++] = part.f_104200_;
            values[i++] = part.f_104201_;
            values[i++] = part.f_104202_;
            values[i++] = part.f_104203_;
            values[i++] = part.f_104204_;
            values[i++] = part.f_104205_;
        }
        return values;
    }

    private record Frame(Mob mob, HumanoidModel<?> model, float[] values) {
    }

    /**
     * frames counts managed calls, applied counts returned snapshots and restored counts diagnosed
     * restores; the float fields keep running maxima.
     */
    private static final class Observed {
        int frames;
        int applied;
        int restored;
        boolean enabled;
        float nativeArm;
        float humanArm;
        float walk;
        float swing;
        float restoreError;
    }

    /**
     * Only emptiness matters: any non-empty stack gives ITEM.
     */
    private static HumanoidModel.ArmPose holding(ItemStack item) {
        return item.m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    private static ModelPart[] parts(HumanoidModel<?> model) {
        return new ModelPart[]{model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_};
    }

    /**
     * The first three fields carry over as an offset from each part's m_233566_ base, so the
     * target keeps its own base. For example, a target base of 2, a source base of 0 and a source
     * value of 1 give 3. The last three fields are copied as they are.
     */
    private static void copy(ModelPart source, ModelPart target) {
        PartPose sourceBase = source.m_233566_();
        PartPose targetBase = target.m_233566_();
        target.f_104200_ = targetBase.f_171405_ + source.f_104200_ - sourceBase.f_171405_;
        target.f_104201_ = targetBase.f_171406_ + source.f_104201_ - sourceBase.f_171406_;
        target.f_104202_ = targetBase.f_171407_ + source.f_104202_ - sourceBase.f_171407_;
        target.f_104203_ = source.f_104203_;
        target.f_104204_ = source.f_104204_;
        target.f_104205_ = source.f_104205_;
    }
}
