// Stand-in for the Hundred Years War mod's EquipmentReplacementClientHelper (not the real class): the client's shift-click equipment and recall hints on units.
package ydmsama.hundred_years_war.client.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;

public final class EquipmentReplacementClientHelper {
    /** Recall answers from the server, by unit. */
    private static final Map<UUID, Boolean> RECALL_HINTS = new ConcurrentHashMap<>();

    private EquipmentReplacementClientHelper() {
    }

    public static void acceptScrollRecallHint(UUID unit, boolean recallable) {
        RECALL_HINTS.put(unit, recallable);
    }

    /** HYW units the player controls can be recalled into a scroll. */
    public static boolean supportsScrollRecallHint(Entity entity) {
        return entity instanceof BaseCombatEntity && SelectionHandler.getInstance().hasControl(entity);
    }

    /** Holding a scroll while looking at a unit the server said can be recalled. */
    public static boolean shouldShowScrollRecallHint(Minecraft client) {
        if (client == null || client.f_91074_ == null || !(client.f_91077_ instanceof EntityHitResult hit)
                || !(client.f_91074_.m_21205_().m_41720_() instanceof BaseScrollItem<?>)) {
            return false;
        }
        Entity target = hit.m_82443_();
        if (!supportsScrollRecallHint(target)) {
            return false;
        }
        Boolean recallable = RECALL_HINTS.get(target.m_20148_());
        if (recallable == null) {
            ClientPacketHandler.sendScrollRecallHintRequest(target.m_20148_());
            return false;
        }
        return recallable;
    }

    /** Replace when looking at an own HYW unit with something in hand. */
    public static EquipmentInteractionHintAction getInteractionHintAction(Minecraft client) {
        if (client == null || client.f_91074_ == null || !(client.f_91077_ instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof BaseCombatEntity unit)
                || !SelectionHandler.getInstance().hasControl(unit)) {
            return EquipmentInteractionHintAction.NONE;
        }
        return client.f_91074_.m_21205_().m_41619_() ? EquipmentInteractionHintAction.NONE
                : EquipmentInteractionHintAction.REPLACE;
    }

    /** Sneak-attacking an own unit asks the server to swap its equipment. */
    public static boolean tryHandleShiftAttack(Minecraft client) {
        if (getInteractionHintAction(client) == EquipmentInteractionHintAction.NONE || !client.f_91074_.m_6144_()) {
            return false;
        }
        ClientPacketHandler.sendEquipmentReplaceRequest(((EntityHitResult) client.f_91077_).m_82443_().m_20148_());
        return true;
    }

    public static boolean tryHandleShiftUse(Minecraft client) {
        return false;
    }
}
