package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.combat.BowPoseTargetState;
import com.garmera.hywrecruitmentmanager.editor.data.BowGrip;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;

/**
 * Forces a two-armed bow-draw stance on managed mobs whose configured bow pose
 * mode is active. A forced trident stance takes precedence over the bow stance.
 */
public final class ForcedBowStance {
    /**
     * Both flags are read once when the class loads, so setting either property later has no
     * effect.
     */
    private static final boolean DIAGNOSTIC =
            Boolean.getBoolean("hyrm.bow134") || Boolean.getBoolean("hyrm.sound173");
    /** Diagnostic counters, only recorded when one of the diagnostic properties is set. */
    private static final Map<Mob, Integer> FRAMES = new WeakHashMap<>();
    /**
     * Weak keys let a counter entry go once its mob is otherwise unreachable.
     */
    private static final Map<Mob, Integer> ITEMS = new WeakHashMap<>();

    public static void itemObserved(Mob mob) {
        if (DIAGNOSTIC) {
            ITEMS.merge(mob, 1, Integer::sum);
        }
    }

    /**
     * Returns 0 for a mob never counted, which is every mob while diagnostics are off.
     */
    public static int itemFrames(Mob mob) {
        return ITEMS.getOrDefault(mob, 0);
    }

    private ForcedBowStance() {
    }

    /**
     * The trident check comes first so both stances are never forced at once. Mobs that are not a
     * BowPoseTargetState pass false as the bow-target flag.
     */
    public static boolean forced(Mob mob) {
        return NativeTemplateSettings.managed(mob) && !TridentStance.forced(mob)
                && NativeTemplateSettings.behavior(mob).extensions().bowPoseMode().active(
                mob instanceof BowPoseTargetState state && state.hyrm$bowTarget());
    }

    /** Whether the bow is held with the forward grip. */
    public static boolean forward(Mob mob) {
        // Any active trident stance, not only a forced one, rules out the forward grip. The
        // configured grip applies only while the bow stance is forced; otherwise SkillPoses
        // decides at partial tick 0.
        return !TridentStance.active(mob) && (forced(mob)
                ? NativeTemplateSettings.behavior(mob).extensions().bowGrip() == BowGrip.FORWARD
                : SkillPoses.bowForward(mob, 0.0F));
    }

    public static BetterCombatHumanoidAnimations.Snapshot apply(EntityModel<?> model, Mob mob) {
        // Poses at partial tick 0.
        return apply(model, mob, 0.0F);
    }

    /** Poses the model; {@code partial} is the render partial tick. */
    public static BetterCombatHumanoidAnimations.Snapshot apply(EntityModel<?> model, Mob mob, float partial) {
        // A forced trident stance replaces the bow stance entirely.
        if (TridentStance.forced(mob)) {
            // The trident pose is counted only when it actually posed; a null result tells the
            // caller nothing was changed.
            BetterCombatHumanoidAnimations.Snapshot pose = TridentStance.apply(model, mob, partial);
            if (pose != null) {
                TridentStance.observed(mob);
            }
            return pose;
        }
        if (!forced(mob)) {
            return null;
        }

        ModelPart head;
        ModelPart rightArm;
        ModelPart leftArm;
        ModelPart illagerArms = null;
        if (model instanceof HumanoidModel<?> humanoid) {
            head = humanoid.f_102808_;
            rightArm = humanoid.f_102811_;
            leftArm = humanoid.f_102812_;
        } else if (model instanceof IllagerModel<?> illager
                && illagerHasArmAndHeadParts(illager)) {
            // Illager models draw with the separate arms and hide their crossed-arms part.
            ModelPart root = illager.m_142109_();
            head = root.m_171324_("head");
            rightArm = root.m_171324_("right_arm");
            leftArm = root.m_171324_("left_arm");
            illagerArms = root.m_171324_("arms");
        } else {
            return null;
        }

        // Nothing has been written to the model yet, so returning null here leaves it untouched.
        BetterCombatHumanoidAnimations.Snapshot snapshot = BetterCombatHumanoidAnimations.Snapshot.forHumanoid(model);
        if (snapshot == null) {
            return null;
        }

        snapshot.suspendAnimator();

        // True when m_5737_ reports the right arm; this picks which arm draws and which side gets
        // the extra offset.
        boolean mainHand = mob.m_5737_() == HumanoidArm.RIGHT;
        if (model instanceof HumanoidModel<?> humanoid) {
            // Only humanoid models carry arm pose fields; the drawing arm gets BOW_AND_ARROW and
            // the other arm EMPTY.
            humanoid.f_102816_ = mainHand ? HumanoidModel.ArmPose.BOW_AND_ARROW : HumanoidModel.ArmPose.EMPTY;
            humanoid.f_102815_ = mainHand ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        if (illagerArms != null) {
            // Hides the crossed-arms part so it does not render together with the separate arms
            // shown below.
            illagerArms.f_104207_ = false;
        }
        leftArm.f_104207_ = true;
        rightArm.f_104207_ = true;
        leftArm.f_104205_ = 0.0F;
        rightArm.f_104205_ = 0.0F;
        // Example with head f_104204_ = 0.3: when mainHand is true, right = 0.2 and left = 0.8;
        // otherwise right = -0.2 and left = 0.4.
        rightArm.f_104204_ = head.f_104204_ - 0.1F + (mainHand ? 0.0F : -0.4F);
        leftArm.f_104204_ = head.f_104204_ + 0.1F + (mainHand ? 0.4F : 0.0F);
        // Both arms share one value that follows the head's f_104203_; a head value of -0.2 gives
        // about -1.77.
        rightArm.f_104203_ = leftArm.f_104203_ = -1.5707964F + head.f_104203_;
        if (DIAGNOSTIC) {
            FRAMES.merge(mob, 1, Integer::sum);
        }
        return snapshot;
    }

    /** Forced-bow frames recorded for the mob while diagnostics are enabled. */
    public static int frames(Mob mob) {
        return FRAMES.getOrDefault(mob, 0);
    }

    /**
     * True when the illager model has every part the forced pose writes; looking up
     * a missing part would throw.
     */
    private static boolean illagerHasArmAndHeadParts(IllagerModel<?> illager) {
        ModelPart root = illager.m_142109_();
        return root.m_233562_("head") && root.m_233562_("right_arm")
                && root.m_233562_("left_arm") && root.m_233562_("arms");
    }
}
