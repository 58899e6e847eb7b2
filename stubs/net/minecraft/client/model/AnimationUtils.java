// Stand-in for Minecraft's AnimationUtils (not the real class): arm poses computed from the head's rotation.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public final class AnimationUtils {
    private AnimationUtils() {
    }

    /** Raises both arms level with the gaze to hold a crossbow in the right (or left) hand. */
    public static void m_102097_(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart main = rightHanded ? rightArm : leftArm;
        ModelPart support = rightHanded ? leftArm : rightArm;
        float side = rightHanded ? 1.0F : -1.0F;
        main.f_104204_ = head.f_104204_ - side * 0.3F;
        support.f_104204_ = head.f_104204_ + side * 0.6F;
        main.f_104203_ = head.f_104203_ - (float) Math.PI / 2.0F + 0.1F;
        support.f_104203_ = main.f_104203_ - 0.15F;
    }
}
