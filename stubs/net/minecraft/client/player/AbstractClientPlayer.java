// Stand-in for Minecraft's AbstractClientPlayer (not the real class): a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Placed at the origin with yaw 0, unlike Minecraft, which uses the level's spawn point.
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }
}
