// Stand-in for Minecraft's WorldCoordinates (not the real class): x y z, each absolute or relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Only resolves a position; Minecraft's WorldCoordinates also gives a rotation, reports its
 * relative axes and parses whole-number block positions.
 */
public class WorldCoordinates implements Coordinates {
    private final WorldCoordinate x;
    private final WorldCoordinate y;
    private final WorldCoordinate z;

    public WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Vec3 m_6955_(CommandSourceStack source) {
        Vec3 origin = source.m_81371_();
        return new Vec3(x.m_120867_(origin.f_82479_), y.m_120867_(origin.f_82480_), z.m_120867_(origin.f_82481_));
    }

    public static WorldCoordinates m_120889_(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.m_120871_(reader, centerCorrect);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.m_120871_(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate z = WorldCoordinate.m_120871_(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }
}
