// Stand-in for Minecraft's PlayerList (not the real class): the players logged in, looked up by UUID or name, and the operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: the profile cache, the data sync, the list and the player's level take it. */
    public void placeNewPlayer(ServerPlayer player) {
        GameProfile profile = player.m_36316_();
        server.m_129927_().m_11010_(profile);
        // The server's data goes with the login; Forge lets mods send theirs to the joining player.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().m_8834_(player);
    }

    /** Logs a player out and takes it out of its level. */
    public void remove(ServerPlayer player) {
        player.m_9231_();
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
        player.m_284548_().m_143261_(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void op(GameProfile profile, int level) {
        operators.put(profile.getId(), level);
    }

    public boolean isOp(GameProfile profile) {
        return operators.containsKey(profile.getId());
    }

    /** The operator level of a profile, 0 for a player who is not an operator. */
    public int opLevel(GameProfile profile) {
        return operators.getOrDefault(profile.getId(), 0);
    }
}
