// Stand-in for the Hundred Years War mod's BetterCombatClientCompatBridge (not the real class): the client end of HYW unit attack animations; Better Combat is absent, so it only records them.
package ydmsama.hundred_years_war.client.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BetterCombatClientCompatBridge {
    /** The last attack animation asked for, by entity id. */
    public record AttackAnimation(int hand, String name, float length, float upswing) {
    }

    private static final Map<Integer, AttackAnimation> ACTIVE = new ConcurrentHashMap<>();

    private BetterCombatClientCompatBridge() {
    }

    public static void handleAttackAnimation(int entityId, boolean stop, int hand, String name, float length,
            float upswing) {
        if (stop) {
            ACTIVE.remove(entityId);
        } else {
            ACTIVE.put(entityId, new AttackAnimation(hand, name, length, upswing));
        }
    }

    public static AttackAnimation activeAnimation(int entityId) {
        return ACTIVE.get(entityId);
    }
}
