// Stand-in for Minecraft's ServerPlayerGameMode (not the real class): the game mode of one player.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    public boolean m_143473_(GameType gameMode) {
        if (gameMode == gameModeForPlayer) return false;
        gameModeForPlayer = gameMode;
        // Only one ability flag follows the mode here. Minecraft resets every ability from the
        // mode and notifies players.
        player.m_150110_().f_35937_ = gameMode == GameType.CREATIVE;
        return true;
    }
}
