// Stand-in for Minecraft's ServerPlayer (not the real class): server, connection, game mode, permission level and received messages of a player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Component> messages = new ArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    public boolean m_143403_(GameType gameMode) {
        return f_8941_.m_143473_(gameMode);
    }

    protected int m_8088_() {
        return f_8924_.m_129944_(m_36316_());
    }

    @Override
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    public void m_9231_() {
        disconnected = true;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    @Override
    public void m_213846_(Component message) {
        m_240418_(message, false);
    }

    public void m_240418_(Component message, boolean overlay) {
        // The message is only stored and the overlay flag is ignored here; Minecraft sends it to
        // the player's connection.
        messages.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        m_240418_(message, overlay);
    }

    @Override
    public boolean m_6999_() {
        // This is a fixed true here; Minecraft answers with the level's command-feedback game
        // rule.
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    /** The system and action-bar messages this player received, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
