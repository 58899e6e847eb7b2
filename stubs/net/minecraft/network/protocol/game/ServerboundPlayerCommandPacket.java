// Stand-in for Minecraft's ServerboundPlayerCommandPacket (not the real class): a player's action (sneak, sprint, open inventory...).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Handling is not overridden, so this stub drops the packet, unlike Minecraft, where the server
 * listener carries out the action.
 */
public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;
    private final int data;

    public ServerboundPlayerCommandPacket(Entity entity, Action action) {
        this(entity, action, 0);
    }

    public ServerboundPlayerCommandPacket(Entity entity, Action action, int data) {
        this.id = entity.m_19879_();
        this.action = action;
        this.data = data;
    }

    public ServerboundPlayerCommandPacket(FriendlyByteBuf buffer) {
        this.id = buffer.m_130242_();
        this.action = buffer.m_130066_(Action.class);
        this.data = buffer.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(id);
        buffer.m_130068_(action);
        buffer.m_130130_(data);
    }

    public Action m_134320_() {
        return action;
    }

    public enum Action {
        PRESS_SHIFT_KEY,
        RELEASE_SHIFT_KEY,
        STOP_SLEEPING,
        START_SPRINTING,
        STOP_SPRINTING,
        START_RIDING_JUMP,
        STOP_RIDING_JUMP,
        OPEN_INVENTORY,
        START_FALL_FLYING
    }
}
