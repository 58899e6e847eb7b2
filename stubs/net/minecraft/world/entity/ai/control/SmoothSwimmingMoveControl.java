// Stand-in for Minecraft's SmoothSwimmingMoveControl (not the real class): swims toward the wanted position in water.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    @Override
    public void m_8126_() {
        if (applyGravity && f_24974_.m_20069_()) f_24974_.m_20256_(f_24974_.m_20184_().m_82520_(0.0D, 0.005D, 0.0D));
        if (operation != Operation.MOVE_TO || f_24974_.m_21573_().m_26571_()) {
            f_24974_.m_7910_(0.0F);
            f_24974_.m_21570_(0.0F);
            f_24974_.m_21567_(0.0F);
            f_24974_.m_21564_(0.0F);
            return;
        }
        double dx = f_24975_ - f_24974_.m_20185_();
        double dy = f_24976_ - f_24974_.m_20186_();
        double dz = f_24977_ - f_24974_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
            f_24974_.m_21564_(0.0F);
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        // Body and head yaw are not set to match here, as Minecraft does.
        f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, maxTurnY));
        float speed = walkSpeed() * (f_24974_.m_20069_() ? inWaterSpeedModifier : outsideWaterSpeedModifier);
        f_24974_.m_7910_(speed);
        if (f_24974_.m_20069_()) {
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            f_24974_.m_146926_(m_24991_(f_24974_.m_146909_(), pitch, maxTurnX));
            f_24974_.m_21564_((float) Math.cos(Math.toRadians(f_24974_.m_146909_())) * speed);
            f_24974_.m_21567_((float) -Math.sin(Math.toRadians(f_24974_.m_146909_())) * speed);
        } else {
            // Minecraft also slows the mob on sharp turns out of water.
            f_24974_.m_21564_(speed);
        }
    }
}
