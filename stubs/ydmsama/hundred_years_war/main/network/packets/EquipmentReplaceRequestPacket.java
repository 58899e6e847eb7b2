// Stand-in for the Hundred Years War mod's EquipmentReplaceRequestPacket (not the real class): swaps the item in the player's hand with the weapon of a unit.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public class EquipmentReplaceRequestPacket {
    private final UUID targetEntityUUID;

    public EquipmentReplaceRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(EquipmentReplaceRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.targetEntityUUID);
    }

    public static EquipmentReplaceRequestPacket decode(FriendlyByteBuf buffer) {
        return new EquipmentReplaceRequestPacket(buffer.m_130259_());
    }

    public static void handle(EquipmentReplaceRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** The held item goes into the unit's main hand; what the unit held comes back to the player's hand. */
    public static void handlePacket(ServerPlayer player, EquipmentReplaceRequestPacket packet) {
        if (player == null || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
                || !(player.m_284548_().m_8791_(packet.targetEntityUUID) instanceof BaseCombatEntity unit)
                || !ServerRelationHelper.hasControlOver(player, unit)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            return;
        }
        ItemStack previous = unit.m_6844_(EquipmentSlot.MAINHAND);
        unit.m_8061_(EquipmentSlot.MAINHAND, held.m_41777_());
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
    }
}
