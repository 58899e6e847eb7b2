// Stand-in for the Hundred Years War mod's server-to-client notices (not a real class): one message for small client updates, named by kind with its data in a tag.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

public class ClientNoticePacket {
    private final String kind;
    private final CompoundTag data;

    public ClientNoticePacket(String kind, CompoundTag data) {
        this.kind = kind;
        this.data = data;
    }

    public String getKind() {
        return kind;
    }

    public CompoundTag getData() {
        return data;
    }

    public static void encode(ClientNoticePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.kind, 64);
        buffer.m_130079_(packet.data);
    }

    public static ClientNoticePacket decode(FriendlyByteBuf buffer) {
        String kind = buffer.m_130136_(64);
        CompoundTag data = buffer.m_130260_();
        return new ClientNoticePacket(kind, data == null ? new CompoundTag() : data);
    }

    public static void handle(ClientNoticePacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientPacketHandler.handleNotice(packet));
        context.get().setPacketHandled(true);
    }
}
