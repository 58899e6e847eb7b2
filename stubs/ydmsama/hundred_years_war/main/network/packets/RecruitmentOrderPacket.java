// Stand-in for the Hundred Years War mod's RecruitmentOrderPacket (not the real class): a player's recruitment cart sent to the server as an order.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager;

public class RecruitmentOrderPacket {
    /** One cart line: a unit level of a category, and how many. */
    public record RecruitmentEntry(String categoryId, String unitTypeId, int level, int quantity) {
    }

    private final List<RecruitmentEntry> entries;

    public RecruitmentOrderPacket(List<RecruitmentEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<RecruitmentEntry> getEntries() {
        return entries;
    }

    public static void encode(RecruitmentOrderPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entries.size());
        for (RecruitmentEntry entry : packet.entries) {
            buffer.m_130072_(entry.categoryId(), 64);
            buffer.m_130072_(entry.unitTypeId(), 256);
            buffer.m_130130_(entry.level());
            buffer.m_130130_(entry.quantity());
        }
    }

    public static RecruitmentOrderPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        if (size < 0 || size > 256) {
            throw new IllegalArgumentException("Too many recruitment lines: " + size);
        }
        List<RecruitmentEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new RecruitmentEntry(buffer.m_130136_(64), buffer.m_130136_(256), buffer.m_130242_(),
                    buffer.m_130242_()));
        }
        return new RecruitmentOrderPacket(entries);
    }

    public static void handle(RecruitmentOrderPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, RecruitmentOrderPacket packet) {
        if (player == null) {
            return;
        }
        RecruitmentOrderManager.CreationResult result =
                RecruitmentOrderManager.get(player.m_284548_()).createOrder(player, packet.entries);
        player.m_5661_(result.getMessage(), false);
    }
}
