package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.combat.BowPoseTargetState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;

/** Shared trident stance for humanoid and illager models, plus the scope used while a thrown item is
 *  rendered and optional audit counters (enabled by the {@code hyrm.trident169} or
 *  {@code hyrm.trident171} system properties). */
public final class TridentStance {

  /**
   * Read once at class load; setting either property later has no effect.
   */
  private static final boolean AUDIT = Boolean.getBoolean("hyrm.trident169")
      || Boolean.getBoolean("hyrm.trident171");
  /**
   * Weak keys let entries go once a mob is no longer referenced elsewhere.
   */
  private static final java.util.Map<net.minecraft.world.entity.Mob, int[]> ITEMS
      = new java.util.WeakHashMap<>(); // thrown-item audit: [model observed | flipped]
  private static final java.util.Map<net.minecraft.world.entity.Mob, Integer> FRAMES
      = new java.util.WeakHashMap<>();

  public static int[] itemFrames(net.minecraft.world.entity.Mob m) {
    // Returns a copy so callers cannot alter the counters; an unseen mob gives {0, 0}.
    return ITEMS.getOrDefault(m, new int[2]).clone(); // [model observed | flipped]
  }

  public static void modelObserved() {
    // Counts only while an itemScope is open, against that scope's mob.
    if (AUDIT && itemActor != null) ITEMS.computeIfAbsent(itemActor, m -> new int[2])[0]++;
  }

  public static void flipped(net.minecraft.world.entity.Mob m) {
    if (AUDIT) ITEMS.computeIfAbsent(m, mm -> new int[2])[1]++;
  }

  public static int frames(net.minecraft.world.entity.Mob m) {
    return FRAMES.getOrDefault(m, 0);
  }

  private TridentStance() {}

  public static boolean forced(net.minecraft.world.entity.Mob mob) {
    return com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings.managed(mob)
        && com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings.behavior(mob)
            .extensions().tridentPoseMode()
            .active(mob instanceof BowPoseTargetState target && target.hyrm$bowTarget());
  }

  public static boolean active(net.minecraft.world.entity.Mob mob) {
    // Partial tick 0 is passed to the skill pose check.
    return forced(mob) || SkillPoses.trident(mob, 0.0F);
  }

  /** True inside an {@link #itemScope} rendering a thrown item. */
  private static boolean throwingItem;

  /** The mob of the current {@link #itemScope} (null outside one); {@link #modelObserved} counts for it. */
  private static net.minecraft.world.entity.Mob itemActor;

  public static boolean throwingItem() {
    return throwingItem;
  }

  public static void itemScope(net.minecraft.world.entity.Mob mob, boolean on, Runnable render) {
    // Both fields are saved and restored in finally, so nested scopes and a throwing render leave
    // the outer scope's state intact.
    boolean was = throwingItem;
    var previous = itemActor;
    throwingItem = on;
    itemActor = mob;
    try {
      render.run();
    } finally {
      throwingItem = was;
      itemActor = previous;
    }
  }

  /** Poses one arm for the trident: DROWNED follows the attack swing, any other style holds the arm
   *  straight up; both sway slightly with age. */
  public static void arm(net.minecraft.client.model.geom.ModelPart arm,
      com.garmera.hywrecruitmentmanager.editor.data.TridentPoseStyle style,
      float swing, float age, boolean right) {
    boolean drowned = style == com.garmera.hywrecruitmentmanager.editor.data.TridentPoseStyle.DROWNED;
    if (drowned) {
      float arc = Mth.m_14031_(swing * 3.1415927F);
      // Eases the swing: 1 - (1 - swing)² maps swing 0.5 to 0.75.
      float ease = Mth.m_14031_((1.0F - (1.0F - swing) * (1.0F - swing)) * 3.1415927F);
      // The constant part is (-2π/3) * 0.5 - π = -4π/3; the side sign mirrors the age sway between
      // arms.
      arm.f_104203_ = (-(float) (Math.PI * 2.0 / 3.0) + arc * 1.2F - ease * 0.4F
          + (right ? 1 : -1) * Mth.m_14031_(age * 0.067F) * 0.05F) * 0.5F - (float) Math.PI;
    } else {
      arm.f_104203_ = -(float) Math.PI;
    }
    arm.f_104204_ = 0.0F;
    // Roll sways around 0.05 with the age term, mirrored by side.
    arm.f_104205_ = (right ? 1 : -1) * (Mth.m_14089_(age * 0.09F) * 0.05F + 0.05F);
    arm.f_104207_ = true;
  }

  public static BetterCombatHumanoidAnimations.Snapshot apply(
      net.minecraft.client.model.EntityModel<?> model, net.minecraft.world.entity.Mob mob) {
    return apply(model, mob, 0.0F);
  }

  /** Applies the trident stance with the given partial tick. Returns null when the model has no
   *  humanoid snapshot. */
  public static BetterCombatHumanoidAnimations.Snapshot apply(
      net.minecraft.client.model.EntityModel<?> model, net.minecraft.world.entity.Mob mob, float pt) {
    var snap = BetterCombatHumanoidAnimations.Snapshot.forHumanoid(model);
    // Callers must handle null; no arm or pose is changed in that case.
    if (snap == null) return null;
    boolean right = mob.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT;
    var style = com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings
        .behavior(mob).extensions().tridentPoseStyle();
    snap.suspendAnimator();
    if (model instanceof HumanoidModel<?> humanoid) {
      humanoid.f_102816_ = right ? HumanoidModel.ArmPose.THROW_SPEAR : HumanoidModel.ArmPose.EMPTY;
      humanoid.f_102815_ = right ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.THROW_SPEAR;
      arm(right ? humanoid.f_102811_ : humanoid.f_102812_, style, humanoid.f_102608_,
          mob.f_19797_ + pt, right);
      humanoid.f_102809_.m_104315_(humanoid.f_102808_); // keep the hat on the head
    } else if (model instanceof net.minecraft.client.model.IllagerModel<?> illager) {
      // Illager models: hide the crossed arms and show both separate arms.
      var tree = illager.m_142109_();
      tree.m_171324_("arms").f_104207_ = false;
      var rightArm = tree.m_171324_("right_arm");
      var leftArm = tree.m_171324_("left_arm");
      rightArm.f_104207_ = true;
      leftArm.f_104207_ = true;
      // Only the arm on the mob's main side gets the trident pose; the other stays visible as it
      // is.
      arm(tree.m_171324_(right ? "right_arm" : "left_arm"), style, model.f_102608_, mob.f_19797_ + pt, right);
    }
    return snap;
  }

  public static void observed(net.minecraft.world.entity.Mob mob) {
    // Only counts when auditing is on; otherwise frames() stays 0.
    if (AUDIT) FRAMES.merge(mob, 1, Integer::sum);
  }

}
