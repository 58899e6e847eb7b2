/*
 * Poses the arms of a managed, non-gecko humanoid model for one item action, checked in order:
 * shield block, then, only when aiOverride holds, bow draw, crossbow charge and holding a charged
 * crossbow. apply returns null when no branch applies; otherwise it returns a snapshot taken
 * before the first write, which the caller uses to put the model back. Each posed frame is counted
 * per mob and pose in OBSERVED and read back through frames.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.combat.DrawSpeed;
import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/**
 * Poses the arms of managed humanoid models for shield blocking and, when the AI
 * override is on, for drawing a bow and charging or holding a crossbow.
 */
public final class ManagedHumanoidItemPoses {
    /**
     * The ordinals index the per-mob count arrays in OBSERVED.
     */
    public enum Pose {
        BOW_DRAW,
        CROSSBOW_CHARGE,
        CROSSBOW_HOLD,
        SHIELD_BLOCK
    }

    /**
     * Collections.synchronizedMap makes each get and computeIfAbsent atomic, and the weak keys
     * release a mob's counts once the mob is otherwise unreachable.
     */
    private static final Map<Mob, int[]> OBSERVED = Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedHumanoidItemPoses() {
    }

    public static BetterCombatHumanoidAnimations.Snapshot apply(HumanoidModel<?> model, Mob mob, float partial) {
        if (!NativeTemplateSettings.managed(mob) || HumanoidCombatSupport.gecko(mob)) {
            return null;
        }

        BetterCombatHumanoidAnimations.Snapshot snapshot = null;
        try {
            boolean override = NativeTemplateSettings.aiOverride(mob);
            // While m_6117_ holds, active is the m_21211_ stack, falling back to the stack in the
            // m_7655_ hand if that one is empty; otherwise it is f_41583_.
            ItemStack active = mob.m_6117_() ? mob.m_21211_() : ItemStack.f_41583_;
            if (mob.m_6117_() && active.m_41619_()) {
                active = mob.m_21120_(mob.m_7655_());
            }
            // right compares two booleans. For example, m_5737_ LEFT with the off hand gives false
            // == false, which is true.
            boolean right = (mob.m_5737_() == HumanoidArm.RIGHT) == (mob.m_7655_() == InteractionHand.MAIN_HAND);
            // Shield blocking is checked before aiOverride, so it applies even with the override
            // off. It needs m_6117_, m_21254_, a stack ManagedShields accepts and useShield
            // enabled.
            if (mob.m_6117_() && mob.m_21254_()
                    && ManagedShields.shield(active)
                    && NativeTemplateSettings.behavior(mob).extensions().useShield()) {
                snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
                ModelPart arm = right ? model.f_102811_ : model.f_102812_;
                if (right) {
                    model.f_102816_ = HumanoidModel.ArmPose.BLOCK;
                } else {
                    model.f_102815_ = HumanoidModel.ArmPose.BLOCK;
                }
                // The blocking arm follows the head's rotation plus fixed offsets, and the y
                // offset is mirrored for the left side.
                arm.f_104203_ = -0.9424779f + model.f_102808_.f_104203_;
                arm.f_104204_ = (right ? -0.5235988f : 0.5235988f) + model.f_102808_.f_104204_;
                arm.f_104205_ = 0.0f;
                observe(mob, Pose.SHIELD_BLOCK);
                return snapshot;
            }

            if (!override) {
                return null;
            }

            if (mob.m_6117_() && active.m_41780_() == UseAnim.BOW) {
                // A model that already has BOW_AND_ARROW on either arm is left as it is, and no
                // snapshot is taken.
                if (model.f_102816_ == HumanoidModel.ArmPose.BOW_AND_ARROW
                        || model.f_102815_ == HumanoidModel.ArmPose.BOW_AND_ARROW) {
                    return null;
                }
                snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
                model.f_102816_ = model.f_102815_ = HumanoidModel.ArmPose.BOW_AND_ARROW;
                // The y offsets mirror with right. For example, right false gives f_102811_ the
                // head's y minus 0.5 and f_102812_ the head's y plus 0.1.
                model.f_102811_.f_104204_ = model.f_102808_.f_104204_ - 0.1f + (right ? 0.0f : -0.4f);
                model.f_102812_.f_104204_ = model.f_102808_.f_104204_ + 0.1f + (right ? 0.4f : 0.0f);
                model.f_102811_.f_104203_ = model.f_102812_.f_104203_ = -1.5707964f + model.f_102808_.f_104203_;
                model.f_102812_.f_104205_ = model.f_102811_.f_104205_ = 0.0f;
                observe(mob, Pose.BOW_DRAW);
                return snapshot;
            }

            if (mob.m_6117_() && active.m_41780_() == UseAnim.CROSSBOW) {
                snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
                model.f_102816_ = model.f_102815_ = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                model.f_102811_.f_104205_ = model.f_102812_.f_104205_ = 0.0f;
                // A positive m_40939_ gets the hand-built charge below; otherwise
                // AnimationUtils.m_102097_ poses both arms.
                if (CrossbowItem.m_40939_(active) > 0) {
                    ModelPart shooting = right ? model.f_102811_ : model.f_102812_;
                    ModelPart support = right ? model.f_102812_ : model.f_102811_;
                    shooting.f_104204_ = right ? -0.8f : 0.8f;
                    support.f_104203_ = -0.97079635f;
                    shooting.f_104203_ = -0.97079635f;
                    // duration is at least 1, so the division never divides by zero. With m_21252_
                    // of 10, partial of 0.5 and duration of 20, progress is 0.525 before m_14036_
                    // with bounds 0 and 1. The support arm's y sign follows right.
                    int duration = Math.max(1, DrawSpeed.ticks(mob, CrossbowItem.m_40939_(active)));
                    float progress = Mth.m_14036_((mob.m_21252_() + partial) / duration, 0.0f, 1.0f);
                    support.f_104204_ = Mth.m_14179_(progress, 0.4f, 0.85f) * (right ? 1 : -1);
                    support.f_104203_ = Mth.m_14179_(progress, support.f_104203_, -1.5707964f);
                } else {
                    AnimationUtils.m_102097_(model.f_102811_, model.f_102812_, model.f_102808_, right);
                }
                observe(mob, Pose.CROSSBOW_CHARGE);
                return snapshot;
            }

            // Any other item in use gets no pose from this class.
            if (mob.m_6117_()) {
                return null;
            }
            ItemStack main = mob.m_21205_();
            ItemStack off = mob.m_21206_();
            boolean mainCharged = charged(main);
            boolean offCharged = charged(off);
            if (!mainCharged && !offCharged) {
                return null;
            }

            snapshot = new BetterCombatHumanoidAnimations.Snapshot(model);
            model.f_102816_ = model.f_102815_ = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            model.f_102811_.f_104205_ = model.f_102812_.f_104205_ = 0.0f;
            // A charged main hand sets the side to m_5737_, and only an off-hand charge picks the
            // opposite side, so when both are charged the main hand wins.
            boolean holdingRight = (mob.m_5737_() == HumanoidArm.RIGHT) == mainCharged;
            AnimationUtils.m_102097_(model.f_102811_, model.f_102812_, model.f_102808_, holdingRight);
            observe(mob, Pose.CROSSBOW_HOLD);
            return snapshot;
        } catch (RuntimeException | Error failure) {
            // The snapshot is null before the first write, so a failure at that point has nothing
            // to undo.
            if (snapshot != null) {
                snapshot.restore();
            }
            throw failure;
        }
    }

    /**
     * Requires a non-empty stack with the CROSSBOW use animation for which CrossbowItem.m_40932_
     * holds.
     */
    private static boolean charged(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_41780_() == UseAnim.CROSSBOW
                && CrossbowItem.m_40932_(stack);
    }

    private static void observe(Mob mob, Pose pose) {
        // A mob's first observed pose creates a zeroed array with one slot per Pose.
        OBSERVED.computeIfAbsent(mob, ignored -> new int[Pose.values().length])[pose.ordinal()]++;
    }

    public static int frames(Mob mob, Pose pose) {
        int[] counts = OBSERVED.get(mob);
        // Returns 0 for a mob with no recorded frames.
        return counts == null ? 0 : counts[pose.ordinal()];
    }
}
