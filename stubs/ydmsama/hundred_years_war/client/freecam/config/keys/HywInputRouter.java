// Stand-in for the Hundred Years War mod's HywInputRouter (not the real class): routes raw key events to the key mappings HYW owns while the RTS view is up.
package ydmsama.hundred_years_war.client.freecam.config.keys;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class HywInputRouter {
    private static final Set<KeyMapping> OWNED = ConcurrentHashMap.newKeySet();
    private static final Map<KeyMapping, Integer> CLICKS = new ConcurrentHashMap<>();

    private HywInputRouter() {
    }

    public static void register(KeyMapping mapping) {
        OWNED.add(mapping);
    }

    public static boolean isOwned(KeyMapping mapping) {
        return OWNED.contains(mapping);
    }

    /** Feeds one key event: a press (action 1) clicks every owned mapping bound to the key when activate is set. */
    public static void routeOwnedEvent(InputConstants.Key key, int action, int modifiers, boolean activate) {
        for (KeyMapping mapping : OWNED) {
            if (!key.equals(mapping.getKey())) {
                continue;
            }
            mapping.m_7249_(action != 0);
            if (action == 1 && activate) {
                CLICKS.merge(mapping, 1, Integer::sum);
            }
        }
    }

    /** One routed click (or, failing that, one of the mapping's own clicks) is used up. */
    public static boolean consumeClick(KeyMapping mapping) {
        Integer clicks = CLICKS.get(mapping);
        if (clicks != null && clicks > 0) {
            CLICKS.put(mapping, clicks - 1);
            return true;
        }
        return mapping.m_90859_();
    }

    /** Whether a raw press event is this mapping's key. */
    public static boolean isActiveEvent(KeyMapping mapping, InputConstants.Key key, int action) {
        return action == 1 && key != null && key.equals(mapping.getKey());
    }

    public static void clear(KeyMapping mapping) {
        CLICKS.remove(mapping);
        while (mapping.m_90859_()) {
            // drain the clicks already counted on the mapping
        }
    }

    /** Lets go of every owned key and forgets pending clicks. */
    public static void releaseAll() {
        CLICKS.clear();
        for (KeyMapping mapping : OWNED) {
            mapping.m_7249_(false);
        }
    }
}
