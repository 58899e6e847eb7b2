// Stand-in for Minecraft's LocalCoordinates (not the real class): ^left ^up ^forward relative to the source's facing.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class LocalCoordinates implements Coordinates {
    private final double left;
    private final double up;
    private final double forwards;

    public LocalCoordinates(double left, double up, double forwards) {
        this.left = left;
        this.up = up;
        this.forwards = forwards;
    }

    @Override
    public Vec3 m_6955_(CommandSourceStack source) {
        double yaw = Math.toRadians(source.yRot() + 90.0F);
        double pitch = Math.toRadians(-source.xRot());
        double pitchUp = Math.toRadians(-source.xRot() + 90.0F);
        Vec3 forward = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
        Vec3 upward = new Vec3(Math.cos(yaw) * Math.cos(pitchUp), Math.sin(pitchUp), Math.sin(yaw) * Math.cos(pitchUp));
        Vec3 leftward = new Vec3(forward.f_82480_ * upward.f_82481_ - forward.f_82481_ * upward.f_82480_,
                forward.f_82481_ * upward.f_82479_ - forward.f_82479_ * upward.f_82481_,
                forward.f_82479_ * upward.f_82480_ - forward.f_82480_ * upward.f_82479_).m_82490_(-1.0D);
        // Uses the source position without its anchor; Minecraft offsets from the eyes or feet as
        // the source's anchor says.
        Vec3 origin = source.m_81371_();
        return new Vec3(origin.f_82479_ + forward.f_82479_ * forwards + upward.f_82479_ * up + leftward.f_82479_ * left,
                origin.f_82480_ + forward.f_82480_ * forwards + upward.f_82480_ * up + leftward.f_82480_ * left,
                origin.f_82481_ + forward.f_82481_ * forwards + upward.f_82481_ * up + leftward.f_82481_ * left);
    }

    public static LocalCoordinates m_119906_(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readLocal(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double up = readLocal(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double forwards = readLocal(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static double readLocal(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw WorldCoordinate.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
    }
}
