// Stand-in for Minecraft's MultiPlayerGameMode (not the real class): the local player's game mode and its entity interaction.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
    }

    public void m_105279_(GameType mode) {
        this.localPlayerMode = mode;
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    /** Uses the hand on entity; a spectator passes. */
    public InteractionResult m_105226_(Player player, Entity entity, InteractionHand hand) {
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : entity.m_6096_(player, hand);
    }
}
