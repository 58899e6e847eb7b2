// Stand-in for Minecraft's MoveControl (not the real class): holds the wanted position and speed, turns them into walk input.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected float f_24979_;
    protected float f_24980_;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public boolean m_24995_() {
        return operation == Operation.MOVE_TO;
    }

    public double m_24999_() {
        return f_24978_;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void m_24988_(float forward, float right) {
        operation = Operation.STRAFE;
        f_24979_ = forward;
        f_24980_ = right;
        f_24978_ = 0.25D;
    }

    protected float walkSpeed() {
        return (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
    }

    public void m_8126_() {
        switch (operation) {
            case STRAFE -> {
                // The strafe is applied as given here; Minecraft first checks that the ground
                // ahead is walkable and otherwise moves straight forward.
                f_24974_.m_7910_(walkSpeed());
                f_24974_.m_21564_(f_24979_);
                f_24974_.m_21570_(f_24980_);
                operation = Operation.WAIT;
            }
            case MOVE_TO -> {
                operation = Operation.WAIT;
                double dx = f_24975_ - f_24974_.m_20185_();
                double dy = f_24976_ - f_24974_.m_20186_();
                double dz = f_24977_ - f_24974_.m_20189_();
                if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
                    f_24974_.m_21564_(0.0F);
                    return;
                }
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
                f_24974_.m_7910_(walkSpeed());
                double reach = Math.max(1.0F, f_24974_.m_20205_());
                // A fixed 0.6 rise is used here; Minecraft uses the mob's step height and also
                // jumps at blocks whose top is above the mob.
                if (dy > 0.6D && dx * dx + dz * dz < reach * reach) {
                    f_24974_.m_21569_().m_24901_();
                    operation = Operation.JUMPING;
                }
            }
            case JUMPING -> {
                f_24974_.m_7910_(walkSpeed());
                if (f_24974_.m_20096_()) operation = Operation.WAIT;
            }
            case WAIT -> f_24974_.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float from, float to, float maxStep) {
        float delta = to - from;
        while (delta < -180.0F) delta += 360.0F;
        while (delta >= 180.0F) delta -= 360.0F;
        delta = Math.max(-maxStep, Math.min(maxStep, delta));
        float result = from + delta;
        while (result < 0.0F) result += 360.0F;
        while (result >= 360.0F) result -= 360.0F;
        return result;
    }

    public double m_25000_() {
        return f_24975_;
    }

    public double m_25001_() {
        return f_24976_;
    }

    public double m_25002_() {
        return f_24977_;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
