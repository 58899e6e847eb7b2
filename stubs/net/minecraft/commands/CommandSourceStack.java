// Stand-in for Minecraft's CommandSourceStack (not the real class): who runs a command, where, with which permission; keeps every feedback message.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    /** One message a command sent back: its text and whether it reported a success or a failure. */
    public record Feedback(Component message, boolean success) {
    }

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final float yRot;
    private final float xRot;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;
    /**
     * Kept only by this stub; Minecraft's source passes feedback on and stores none.
     */
    private final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<>());

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, float yRot, float xRot, ServerLevel level,
                              int permissionLevel, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.yRot = yRot;
        this.xRot = xRot;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    /** The messages sent through this source, oldest first. */
    public List<Feedback> feedback() {
        synchronized (feedback) {
            return List.copyOf(feedback);
        }
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** The source's rotation in degrees (the game returns both as one Vec2). */
    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * allowLogging is ignored here; Minecraft also broadcasts the message to operators when it is
     * set and the source is not silent.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        feedback.add(new Feedback(text, true));
        if (source.m_6999_()) source.m_213846_(text);
    }

    public void m_81352_(Component message) {
        Component text = Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED);
        feedback.add(new Feedback(text, false));
        if (source.m_7028_()) source.m_213846_(text);
    }
}
