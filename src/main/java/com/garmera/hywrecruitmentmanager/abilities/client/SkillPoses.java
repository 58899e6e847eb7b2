/*
 * Keeps per-mob skill animation state on the client and uses it to override model poses while a
 * skill plays. Packets arrive through accept, which looks the mob up by network id, or through
 * preview, which takes a locally built packet. Either way receive stores a State holding the start
 * tick and a base body yaw. Every query goes through current, which drops the state once
 * preparation plus duration ticks have passed or the mob fails m_6084_. The render hooks
 * applyBody, positionPassenger and apply then branch on the skill kind and on whether the
 * preparation phase is over.
 */
package com.garmera.hywrecruitmentmanager.abilities.client;

import com.garmera.hywrecruitmentmanager.abilities.SkillNetwork;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.garmera.hywrecruitmentmanager.combat.client.TridentStance;
import com.garmera.hywrecruitmentmanager.editor.data.TridentPoseStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SkillPoses {
    /**
     * start is the level tick the animation counts from, and bodyYaw is the yaw that spin and slam
     * turns are measured from.
     */
    private record State(SkillNetwork.Animation packet, long start, float bodyYaw) {
    }

    /**
     * Weak keys let entries for mobs that are no longer referenced elsewhere disappear without an
     * explicit remove.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    /**
     * Read once from a JVM system property when the class loads; while it is false, AUDITS is
     * never written.
     */
    private static final boolean AUDIT = Boolean.getBoolean("hyrm.skill.renderAudit");
    /**
     * Per-mob counters: [0] counts applyBody rotations, [1] keeps the largest speed times release
     * value, and [2] counts spin release poses.
     */
    private static final Map<Mob, double[]> AUDITS = new WeakHashMap<>();

    private SkillPoses() {
    }

    public static void accept(SkillNetwork.Animation packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The packet is used only when the entity at its id is a Mob whose UUID matches, so a
        // reused id cannot animate a different mob.
        if (level != null && level.m_6815_(packet.id()) instanceof Mob mob && mob.m_20148_().equals(packet.uuid())) {
            receive(mob, packet);
        }
    }

    /** Applies a locally built animation packet; a zero duration clears the pose. */
    public static void preview(Mob mob, SkillNetwork.Animation packet) {
        // Unlike receive, a zero duration here clears the pose without comparing started values.
        if (!mob.m_20148_().equals(packet.uuid())) return;
        if (packet.duration() == 0) {
            STATES.remove(mob);
        } else {
            receive(mob, packet);
        }
    }

    /**
     * A zero-duration packet acts as a cancel and removes the state only if its started value
     * equals the stored one, so a stale stop leaves a newer activation running. Any other packet
     * replaces the stored state.
     */
    private static void receive(Mob mob, SkillNetwork.Animation packet) {
        State old = STATES.get(mob);
        if (packet.duration() == 0) {
            if (old != null && old.packet.started() == packet.started()) {
                STATES.remove(mob);
            }
            return;
        }
        // A started value of Long.MIN_VALUE means "now" and takes the current level time. A
        // non-finite yaw falls back to the mob's f_20883_.
        STATES.put(mob, new State(packet, packet.started() == Long.MIN_VALUE
            ? mob.m_9236_().m_46467_()
            : packet.started(),
            Float.isFinite(packet.bodyYaw()) ? packet.bodyYaw() : mob.f_20883_));
    }

    private static State current(Mob mob, float partial) {
        State state = STATES.get(mob);
        if (state == null) return null;
        // Example: with preparation 10, duration 20 and start 100, at time 129 with partial 0.5
        // elapsed is 29.5 and the state stays. At time 130 elapsed reaches 30, so the state is
        // removed and null is returned.
        double elapsed = mob.m_9236_().m_46467_() - state.start + partial;
        if (elapsed >= state.packet.preparation() + state.packet.duration() || !mob.m_6084_()) {
            STATES.remove(mob);
            return null;
        }
        return state;
    }

    public static boolean active(Mob mob, float partial) {
        return current(mob, partial) != null;
    }

    /** True while a trident skill animation is active. */
    public static boolean trident(Mob mob, float partial) {
        State state = current(mob, partial);
        return state != null && (state.packet.kind() == SkillRuntime.Kind.TRIDENT || state.packet.kind() == SkillRuntime.Kind.DROWNED_TRIDENT);
    }

    /**
     * True while a replicated bow-forward skill owns the arms.
     */
    public static boolean bowForward(Mob mob, float partial) {
        State state = current(mob, partial);
        return state != null && state.packet.kind() == SkillRuntime.Kind.BOW_FORWARD;
    }

    /**
     * Turns the whole body toward the skill's yaw during the release phase of spin and slam skills.
     */
    public static void applyBody(Object model, Mob mob, PoseStack poses, float partial) {
        // Other model types are left unrotated.
        if (!(model instanceof HumanoidModel<?>) && !(model instanceof IllagerModel<?>)) {
            return;
        }
        State state = current(mob, partial);
        if (state == null || (state.packet.kind() != SkillRuntime.Kind.SPIN && state.packet.kind() != SkillRuntime.Kind.SLAM)) return;
        // Ticks since preparation ended. The value is negative during preparation, and then no
        // turn is applied.
        double release = mob.m_9236_().m_46467_() - state.start + partial - state.packet.preparation();
        if (release < 0) return;
        // Turn rate per tick: 22 for slam, 18 for spin style 1, and 48 for any other spin style.
        // Example: a style 0 spin that is 2.5 ticks into release gets 48 × 2.5 = 120 added to
        // bodyYaw.
        double speed = state.packet.kind() == SkillRuntime.Kind.SLAM ? 22.0 : state.packet.style() == 1 ? 18.0 : 48.0;
        float desired = state.bodyYaw + (float) (speed * release);
        float body = Mth.m_14189_(partial, mob.f_20884_, mob.f_20883_);
        // The stack is turned by the interpolated body yaw minus the desired yaw, so the result
        // depends on where the body currently faces.
        poses.m_252781_(Axis.f_252436_.m_252977_(body - desired));
        if (AUDIT) {
            double[] audit = AUDITS.computeIfAbsent(mob, k -> new double[3]);
            audit[0]++;
            audit[1] = Math.max(audit[1], speed * release);
        }
    }

    /**
     * Circles the single passenger around the carrier during the release phase of a slam.
     */
    public static boolean positionPassenger(Mob carrier, Entity passenger, Entity.MoveFunction move) {
        // No partial tick is available here, so age is counted in whole ticks.
        State state = current(carrier, 0F);
        // The carrier must have exactly one passenger, and that passenger's vehicle must be this
        // carrier; otherwise false is returned and nothing is moved.
        if (state == null || state.packet.kind() != SkillRuntime.Kind.SLAM || carrier.m_20197_().size() != 1 ||
            passenger.m_20202_() != carrier) {
            return false;
        }
        double age = carrier.m_9236_().m_46467_() - state.start - state.packet.preparation();
        if (age < 0) return false;
        // The rate of 22 per tick is the same as the slam rate in applyBody, so the passenger
        // stays in step with the body's turn.
        float yaw = state.bodyYaw + (float) (22.0 * age);
        Vec3 forward = Vec3.m_82498_(0F, yaw);
        // Height is 1.55 above the carrier minus half of the passenger's m_20206_. For example,
        // 1.8 gives 1.55 - 0.9 = 0.65. The horizontal radius is 0.82.
        double y = carrier.m_20186_() + 1.55D - passenger.m_20206_() * 0.50D;
        move.m_20372_(passenger, carrier.m_20185_() + forward.f_82479_ * 0.82D, y, carrier.m_20189_() + forward.f_82481_ * 0.82D);
        return true;
    }

    /** Debug counters, collected only when hyrm.skill.renderAudit is set. */
    public static double[] renderAudit(Mob mob) {
        // Returns a copy, so callers cannot change the stored counters. A mob with no entry gets a
        // fresh all-zero array.
        return AUDITS.getOrDefault(mob, new double[3]).clone();
    }

    /**
     * Returns the snapshot taken before any part is changed, with its animator suspended. It
     * returns null when there is no rig, no active state or no snapshot. Slam preparation is
     * tested first; spin and dash pose only after preparation, and slam release is handled in a
     * later branch.
     */
    public static BetterCombatHumanoidAnimations.Snapshot apply(EntityModel<?> rendered, Mob mob, float partial) {
        Rig model = Rig.of(rendered);
        if (model == null) return null;
        State state = current(mob, partial);
        if (state == null) return null;
        double elapsed = mob.m_9236_().m_46467_() - state.start + partial;
        SkillNetwork.Animation p = state.packet;
        BetterCombatHumanoidAnimations.Snapshot before = BetterCombatHumanoidAnimations.Snapshot.forHumanoid(rendered);
        if (before == null) return null;
        before.suspendAnimator();

        // Illagers with crossed arms show the separate arms instead so they can be posed.
        if (model.crossed != null) {
            model.crossed.f_104207_ = false;
            model.rightArm.f_104207_ = true;
            model.leftArm.f_104207_ = true;
        }

        boolean preparing = elapsed < p.preparation();
        if (preparing && p.kind() == SkillRuntime.Kind.SLAM) {
            model.body.m_171327_(0.18F, 0F, 0F);
            model.head.f_104203_ += 0.35F;
            model.rightArm.m_171327_(-1.25F, -0.95F, 0.55F);
            model.leftArm.m_171327_(-1.25F, 0.95F, -0.55F);
        } else if (p.kind() == SkillRuntime.Kind.SPIN && !preparing) {
            // Clear inherited walking or stance rotations before the release pose is applied.
            model.head.f_104204_ = 0F;
            if (model.hat != null) model.hat.f_104204_ = 0F;
            // The main arm follows the mob's m_5737_ side, so poses are mirrored for left-handed
            // mobs.
            ModelPart main = mob.m_5737_() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
            ModelPart other = mob.m_5737_() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
            model.body.f_104204_ = 0F;
            model.head.f_104203_ = 0F;
            model.leftLeg.f_104204_ = 0F;
            model.rightLeg.f_104204_ = 0F;
            if (p.twoHanded()) {
                // The mirror sign flips the y and z angles, so one set of numbers serves both
                // handedness cases.
                float mirror = mob.m_5737_() == HumanoidArm.RIGHT ? 1F : -1F;
                main.m_171327_(-1.5707964F, -0.22F * mirror, -0.08F * mirror);
                other.m_171327_(-1.5707964F, 0.45F * mirror, 0.08F * mirror);
            } else {
                // A one-handed spin holds both arms straight out to the sides at a quarter turn
                // each.
                model.rightArm.m_171327_(0F, 0F, 1.5707964F);
                model.leftArm.m_171327_(0F, 0F, -1.5707964F);
            }
            if (AUDIT) {
                double[] audit = AUDITS.computeIfAbsent(mob, k -> new double[3]);
                audit[2]++;
            }
        } else if (p.kind() == SkillRuntime.Kind.TRIDENT || p.kind() == SkillRuntime.Kind.DROWNED_TRIDENT) {
            TridentStance.observed(mob);
            TridentStance.arm(mob.m_5737_() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm,
                p.kind() == SkillRuntime.Kind.DROWNED_TRIDENT ? TridentPoseStyle.DROWNED : TridentPoseStyle.PLAYER,
                rendered.f_102608_, mob.f_19797_ + partial, mob.m_5737_() == HumanoidArm.RIGHT);
        } else if (p.kind() == SkillRuntime.Kind.BOW || p.kind() == SkillRuntime.Kind.BOW_FORWARD) {
            float yaw = model.head.f_104204_;
            // Both arms point forward at a right angle plus the head pitch, and follow the head
            // yaw with different offsets per arm.
            model.rightArm.f_104203_ = -1.5707964F + model.head.f_104203_;
            model.leftArm.f_104203_ = model.rightArm.f_104203_;
            model.rightArm.f_104204_ = yaw - 0.1F;
            model.leftArm.f_104204_ = yaw + 0.5F;
            model.rightArm.f_104205_ = 0F;
            model.leftArm.f_104205_ = 0F;
        } else if (p.kind() == SkillRuntime.Kind.SLAM) {
            model.body.m_171327_(0F, 0F, 0F);
            model.head.f_104204_ = model.head.f_104203_ = 0F;
            model.rightLeg.m_171327_(0F, 0F, 0F);
            model.leftLeg.m_171327_(0F, 0F, 0F);
            // The falling pose starts 24 ticks after preparation, or earlier once the y component
            // of m_20184_ turns negative.
            boolean falling = elapsed - p.preparation() >= 24D || mob.m_20184_().f_82480_ < 0D;
            model.rightArm.m_171327_(falling ? -2.15F : -2.45F, -0.35F, 0F);
            model.leftArm.m_171327_(falling ? -2.15F : -2.45F, 0.35F, 0F);
            if (falling) {
                model.rightLeg.m_171327_(-1.4137167F, 0.31415927F, 0.07853982F);
                model.leftLeg.m_171327_(-1.4137167F, -0.31415927F, -0.07853982F);
            }
        } else if (p.kind() == SkillRuntime.Kind.SUMMON) {
            // Arm pivots move to x = ±5 and z = 0. The arms then sway by a cosine of age with an
            // amplitude of 0.25 rad.
            model.rightArm.f_104200_ = -5.0F;
            model.leftArm.f_104200_ = 5.0F;
            model.rightArm.f_104202_ = model.leftArm.f_104202_ = 0F;
            float bob = Mth.m_14089_((mob.f_19797_ + partial) * 0.6662F) * 0.25F;
            model.rightArm.m_171327_(bob, 0F, 2.3561945F);
            model.leftArm.m_171327_(bob, 0F, -2.3561945F);
        } else if (p.kind() == SkillRuntime.Kind.PARRY) {
            ModelPart main = mob.m_5737_() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
            ModelPart other = mob.m_5737_() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
            float mirror = mob.m_5737_() == HumanoidArm.RIGHT ? 1F : -1F;
            // With dual set, both arms guard symmetrically. Otherwise only the main arm moves,
            // with slightly different angles.
            main.m_171327_(-1.05F, (p.dual() ? -0.55F : -0.65F) * mirror, (p.dual() ? 0.35F : 0.25F) * mirror);
            if (p.dual()) other.m_171327_(-1.05F, 0.55F * mirror, -0.35F * mirror);
        } else if (p.kind() == SkillRuntime.Kind.DASH && !preparing) {
            double phase = elapsed - p.preparation();
            // The dash pose holds for the first 10 ticks of each 20-tick cycle. Example: phase 25
            // gives 5 and is posed; phase 14 is not, so the inherited pose stays.
            if (phase % 20D < 10D) {
                model.body.f_104203_ = 0.20944F;
                model.rightArm.m_171327_(-1.95F, -0.25F, 0F);
                model.leftArm.m_171327_(-1.65F, 0.25F, 0F);
                model.rightLeg.f_104203_ = 0.65F;
                model.leftLeg.f_104203_ = -0.35F;
            }
        }
        // Copying the head last makes the hat match any head change made above.
        if (model.hat != null) model.hat.m_104315_(model.head);
        return before;
    }

    /**
     * Gives humanoid and illager models one set of part fields. crossed is null for humanoid
     * models.
     */
    private record Rig(ModelPart head, ModelPart hat, ModelPart body, ModelPart rightArm, ModelPart leftArm,
                       ModelPart rightLeg, ModelPart leftLeg, ModelPart crossed) {
        static Rig of(EntityModel<?> model) {
            if (model instanceof HumanoidModel<?> h) {
                return new Rig(h.f_102808_, h.f_102809_, h.f_102810_, h.f_102811_, h.f_102812_, h.f_102813_, h.f_102814_, null);
            }
            if (model instanceof IllagerModel<?> i) {
                ModelPart root = i.m_142109_();
                // All seven named children must exist; otherwise null is returned and apply leaves
                // the model unchanged.
                if (root.m_233562_("head") && root.m_233562_("right_arm") && root.m_233562_("left_arm") && root.m_233562_("arms") &&
                    root.m_233562_("body") && root.m_233562_("right_leg") && root.m_233562_("left_leg")) {
                    return new Rig(root.m_171324_("head"), i.m_102934_(), root.m_171324_("body"), root.m_171324_("right_arm"),
                        root.m_171324_("left_arm"), root.m_171324_("right_leg"), root.m_171324_("left_leg"), root.m_171324_("arms"));
                }
            }
            return null;
        }
    }
}
