// Stand-in for Minecraft's FlyingMoveControl (not the real class): flies straight at the wanted position without gravity.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void m_8126_() {
        if (operation != Operation.MOVE_TO) {
            if (!hoversInPlace) f_24974_.m_20242_(false);
            f_24974_.m_21567_(0.0F);
            f_24974_.m_21564_(0.0F);
            return;
        }
        operation = Operation.WAIT;
        f_24974_.m_20242_(true);
        double dx = f_24975_ - f_24974_.m_20185_();
        double dy = f_24976_ - f_24974_.m_20186_();
        double dz = f_24977_ - f_24974_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
            f_24974_.m_21567_(0.0F);
            f_24974_.m_21564_(0.0F);
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
        // This is always the ground speed here; Minecraft uses the flying-speed attribute while
        // the mob is off the ground.
        float speed = walkSpeed();
        f_24974_.m_7910_(speed);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) > 1.0E-5D || Math.abs(horizontal) > 1.0E-5D) {
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            f_24974_.m_146926_(m_24991_(f_24974_.m_146909_(), pitch, maxTurn));
            f_24974_.m_21567_(dy > 0.0D ? speed : -speed);
        }
    }
}
