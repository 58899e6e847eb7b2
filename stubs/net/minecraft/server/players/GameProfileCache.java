// Stand-in for Minecraft's GameProfileCache (not the real class): the profiles of players seen, by UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public void m_11010_(GameProfile profile) {
        // Profiles are indexed by id only here. Minecraft's cache also keys them by name and saves
        // them to a file.
        if (profile.getId() != null) byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
