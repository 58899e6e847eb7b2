// Stand-in for Forge's FakePlayer (not the real class): a server player with no client behind it.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * This stub overrides nothing, whereas Forge's FakePlayer skips ticks and is invulnerable to all
 * damage.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
    }
}
