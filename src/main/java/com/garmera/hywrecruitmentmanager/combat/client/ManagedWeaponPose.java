package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.combat.DrawSpeed;
import com.garmera.hywrecruitmentmanager.combat.ai.HeldRangedWeapons;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;

/** Ranged-weapon arm poses for mobs under an AI override. Covers both humanoid models (bow draw,
 *  crossbow charge and crossbow hold) and illager models (crossbow hold on the separate arms). */
public final class ManagedWeaponPose {

  private ManagedWeaponPose() {}

  /** Dispatches to the pose matching the model family; illager models only get the crossbow hold,
   *  and only while the mob is under an AI override. */
  public static void apply(net.minecraft.client.model.EntityModel<?> model, net.minecraft.world.entity.Mob mob) {
    // Humanoid models take precedence; the illager branch runs only for non-humanoid models and
    // needs the AI override checked here, since the humanoid overload checks it itself.
    if (model instanceof HumanoidModel<?> humanoid) {
      apply(humanoid, mob);
    } else if (model instanceof IllagerModel<?> illager && NativeTemplateSettings.aiOverride(mob)) {
      var tree = illager.m_142109_();
      if (!tree.m_233562_("right_arm") || !tree.m_233562_("left_arm") || !tree.m_233562_("head")
          || !tree.m_233562_("arms")) return; // only trees with separate arms, crossed arms and a head
      // Main hand is checked before the off hand (enum order), and only the first hand with an
      // aiming crossbow is posed.
      for (var hand : net.minecraft.world.InteractionHand.values()) {
        if (!HeldRangedWeapons.crossbowAim(mob, mob.m_21120_(hand))) continue;
        // True when the hand in use sits on the right arm; the off hand takes the mirrored side.
        boolean main = (hand == net.minecraft.world.InteractionHand.MAIN_HAND
            ? mob.m_5737_() : mob.m_5737_().m_20828_()) == HumanoidArm.RIGHT;
        var root = tree.m_171324_("arms");
        var right = tree.m_171324_("right_arm");
        var left = tree.m_171324_("left_arm");
        root.f_104207_ = false; // hide the crossed arms; the separate arms hold the weapon
        left.f_104205_ = 0.0F;
        right.f_104205_ = 0.0F;
        AnimationUtils.m_102097_(right, left, tree.m_171324_("head"), main);
        // Visibility is set after posing so both arms show even when the crossed arms were the
        // visible set.
        right.f_104207_ = true;
        left.f_104207_ = true;
        return;
      }
    }
  }

  public static void apply(HumanoidModel<?> model, net.minecraft.world.entity.Mob mob) {
    if (!NativeTemplateSettings.aiOverride(mob)) return; // without the override the vanilla pose stays
    var hand = mob.m_7655_();
    var active = mob.m_21211_();
    // Falls back to the stack in the chosen hand when the active stack does not qualify.
    if (mob.m_6117_() && active.m_41619_()) active = mob.m_21120_(hand);
    boolean main = (hand == net.minecraft.world.InteractionHand.MAIN_HAND
        ? mob.m_5737_() : mob.m_5737_().m_20828_()) == HumanoidArm.RIGHT;
    if (mob.m_6117_() && active.m_41720_() instanceof net.minecraft.world.item.BowItem) {
      // Bow draw: both arms raised to the head's pitch and yaw.
      pose(model, main, HumanoidModel.ArmPose.BOW_AND_ARROW);
      // Offsets spread the arms apart: the shooting side keeps the base ±0.1, the other side adds
      // 0.4 away from it.
      model.f_102811_.f_104204_ = -0.1F + model.f_102808_.f_104204_ + (main ? 0.0F : -0.4F);
      model.f_102812_.f_104204_ = 0.1F + model.f_102808_.f_104204_ + (main ? 0.4F : 0.0F);
      // -1.5707964F is -π/2, so both arms point forward relative to the head's tilt.
      model.f_102811_.f_104203_ = model.f_102812_.f_104203_ = -1.5707964F + model.f_102808_.f_104203_;
    } else if (mob.m_6117_() && active.m_41720_() instanceof CrossbowItem) {
      pose(model, main, HumanoidModel.ArmPose.CROSSBOW_CHARGE);
      var shooting = main ? model.f_102811_ : model.f_102812_;
      var support = main ? model.f_102812_ : model.f_102811_;
      shooting.f_104204_ = main ? -0.8F : 0.8F;
      shooting.f_104203_ = support.f_104203_ = -0.97079635F;
      // The support arm pulls back as the crossbow loads over the mob's draw time.
      int loadFrames = Math.max(1, DrawSpeed.ticks(mob, net.minecraft.world.item.CrossbowItem.m_40939_(active)));
      // Elapsed count over loadFrames, e.g. 10 of 20 gives 0.5.
      float load = Mth.m_14036_((float) mob.m_21252_() / loadFrames, 0.0F, 1.0F);
      // The sign factor mirrors the support arm when the shooting arm is on the left.
      support.f_104204_ = Mth.m_14179_(load, 0.4F, 0.85F) * (main ? 1 : -1);
      support.f_104203_ = Mth.m_14179_(load, support.f_104203_, -1.5707964F);
    } else {
      // Ready stance: the first hand holding an aim-capable ranged weapon or a charged crossbow.
      for (var holdingHand : net.minecraft.world.InteractionHand.values()) {
        var stack = mob.m_21120_(holdingHand);
        // A charged crossbow keeps the hold pose even when crossbowAim rejects the stack.
        if (HeldRangedWeapons.crossbowAim(mob, stack) || (stack.m_41720_() instanceof net.minecraft.world.item.CrossbowItem
            && net.minecraft.world.item.CrossbowItem.m_40932_(stack))) {
          main = (holdingHand == net.minecraft.world.InteractionHand.MAIN_HAND
              ? mob.m_5737_() : mob.m_5737_().m_20828_()) == HumanoidArm.RIGHT;
          pose(model, main, HumanoidModel.ArmPose.CROSSBOW_HOLD);
          AnimationUtils.m_102097_(model.f_102811_, model.f_102812_, model.f_102808_, main);
          return;
        }
      }
    }
  }

  /** Puts the aim pose on the chosen side, leaves the other arm empty and clears both arms' roll. */
  private static void pose(HumanoidModel<?> model, boolean main, HumanoidModel.ArmPose aim) {
    model.f_102816_ = main ? aim : HumanoidModel.ArmPose.EMPTY;
    model.f_102815_ = main ? HumanoidModel.ArmPose.EMPTY : aim;
    model.f_102811_.f_104205_ = model.f_102812_.f_104205_ = 0.0F;
  }
}
