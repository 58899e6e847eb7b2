/*
 * Adds an outer skin layer to mobs whose custom SkinSpec asks for a body overlay. For PlayerModel,
 * prepare copies each of the five base parts onto its paired part and applies
 * BetterCombatHumanoidAnimations.copyWearBends; for other humanoid models, render poses one shared
 * 64x64 body-only model from the source model, draws it and restores it. When the system property
 * hyrm.skin141 is true, both paths count frames and record the largest pose mismatch per mob, read
 * back through frames and error.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.CustomSkinRuntime;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Mob;

public final class CustomSkinLayers {
    /**
     * Built lazily on the first render and shared by every mob; each render snapshots and restores
     * it so one mob's pose does not carry over.
     */
    private static HumanoidModel<Mob> outer;
    /**
     * Only when hyrm.skin141 is "true" (case-insensitive); weak keys let a mob's entries vanish
     * once the mob is otherwise unreachable, and null turns all tracking off.
     */
    private static final Map<Mob, Integer> FRAMES =
            Boolean.getBoolean("hyrm.skin141") ? new WeakHashMap<>() : null;
    private static final Map<Mob, Float> ERRORS =
            Boolean.getBoolean("hyrm.skin141") ? new WeakHashMap<>() : null;

    private CustomSkinLayers() {
    }

    public static int frames(Mob mob) {
        // 0 when tracking is off or the mob has not been rendered through either path yet.
        return FRAMES == null ? 0 : FRAMES.getOrDefault(mob, 0);
    }

    public static float error(Mob mob) {
        return ERRORS == null ? 0.0F : ERRORS.getOrDefault(mob, 0.0F);
    }

    private static boolean enabled(Mob mob) {
        if (mob == null || !CustomSkinRuntime.allowed(mob)) return false;
        SkinSpec skin = CustomSkinRuntime.skin(mob);
        if (!skin.custom()) return false;
        // Null or disallowed mobs, and non-custom skins, never get the extra layer.
        return CustomSkinTextures.bodyOverlay(skin);
    }

    public static void prepare(EntityModel<?> model, Mob mob) {
        // Only PlayerModel goes through here; render skips PlayerModel, so a model takes one path
        // or the other.
        if (!(model instanceof PlayerModel<?> player) || !enabled(mob)) return;
        player.f_103378_.m_104315_(player.f_102810_);
        player.f_103375_.m_104315_(player.f_102811_);
        player.f_103374_.m_104315_(player.f_102812_);
        player.f_103377_.m_104315_(player.f_102813_);
        player.f_103376_.m_104315_(player.f_102814_);
        BetterCombatHumanoidAnimations.copyWearBends(player);
        if (FRAMES != null) {
            FRAMES.merge(mob, 1, Integer::sum);
            // Largest mismatch over the five part pairs, kept as the maximum across frames by the
            // merge below.
            float error = Math.max(poseError(player.f_102810_, player.f_103378_),
                    Math.max(poseError(player.f_102811_, player.f_103375_),
                            poseError(player.f_102812_, player.f_103374_)));
            error = Math.max(error, Math.max(poseError(player.f_102813_, player.f_103377_),
                    poseError(player.f_102814_, player.f_103376_)));
            ERRORS.merge(mob, error, Math::max);
        }
    }

    public static void render(EntityModel<?> model, Mob mob, PoseStack poses, VertexConsumer vertices,
                              int light, int overlay, float red, float green, float blue, float alpha) {
        // Any HumanoidModel that is not a PlayerModel, for a mob that passes enabled.
        if (!(model instanceof HumanoidModel<?> source) || model instanceof PlayerModel<?> || !enabled(mob)) return;
        if (outer == null) outer = new HumanoidModel<>(mesh().m_171576_().m_171583_(64, 64));
        // The snapshot is taken before copying so the finally block restores outer even if posing
        // or drawing throws.
        var snapshot = new BetterCombatHumanoidAnimations.Snapshot(outer);
        try {
            copy(source, outer);
            BetterCombatHumanoidAnimations.copyProcessor(source, outer, snapshot);
            // f_104207_ is cleared on head and hat, which mesh() also builds without cubes, so
            // only body, arms and legs are drawn.
            outer.f_102808_.f_104207_ = false;
            outer.f_102809_.f_104207_ = false;
            if (FRAMES != null) {
                FRAMES.merge(mob, 1, Integer::sum);
                float error = Math.max(poseError(source.f_102810_, outer.f_102810_),
                        Math.max(poseError(source.f_102811_, outer.f_102811_),
                                poseError(source.f_102812_, outer.f_102812_)));
                error = Math.max(error, Math.max(poseError(source.f_102813_, outer.f_102813_),
                        poseError(source.f_102814_, outer.f_102814_)));
                ERRORS.merge(mob, error, Math::max);
            }
            outer.m_7695_(poses, vertices, light, overlay, red, green, blue, alpha);
        } finally {
            snapshot.restore();
        }
    }

    /**
     * Largest absolute difference over the six compared fields, e.g. differences of 0.5 in
     * f_104200_ and 0.1 in f_104203_ give 0.5.
     */
    private static float poseError(ModelPart first, ModelPart second) {
        return Math.max(Math.max(Math.abs(first.f_104200_ - second.f_104200_),
                        Math.max(Math.abs(first.f_104201_ - second.f_104201_),
                                Math.abs(first.f_104202_ - second.f_104202_))),
                Math.max(Math.abs(first.f_104203_ - second.f_104203_),
                        Math.max(Math.abs(first.f_104204_ - second.f_104204_),
                                Math.abs(first.f_104205_ - second.f_104205_))));
    }

    private static void copy(HumanoidModel<?> from, HumanoidModel<?> to) {
        // m_102872_ runs first, then the three f_233553_ to f_233555_ fields are copied separately
        // for all seven parts.
        from.m_102872_(to);
        scale(from.f_102808_, to.f_102808_);
        scale(from.f_102809_, to.f_102809_);
        scale(from.f_102810_, to.f_102810_);
        scale(from.f_102811_, to.f_102811_);
        scale(from.f_102812_, to.f_102812_);
        scale(from.f_102813_, to.f_102813_);
        scale(from.f_102814_, to.f_102814_);
    }

    private static void scale(ModelPart from, ModelPart to) {
        to.f_233553_ = from.f_233553_;
        to.f_233554_ = from.f_233554_;
        to.f_233555_ = from.f_233555_;
    }

    private static MeshDefinition mesh() {
        // Humanoid mesh with empty head and hat; body, arms and legs use the
        // outer-layer UVs inflated by 0.25.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();
        CubeDeformation grow = new CubeDeformation(0.25F);
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 32)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow), PartPose.f_171404_);
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 32)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(48, 48)
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 32)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 48)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        return mesh;
    }
}
