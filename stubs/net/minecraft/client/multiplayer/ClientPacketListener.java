// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's end of the game connection: its profile and registries.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, RegistryAccess registryAccess) {
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    public GameProfile m_105151_() {
        return localGameProfile;
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }
}
