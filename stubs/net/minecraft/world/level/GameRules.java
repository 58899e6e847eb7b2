// Stand-in for Minecraft's GameRules (not the real class): named rule values, each level's copy starting at the defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<GameRules.Key<?>, Supplier<? extends GameRules.Value<?>>> DEFAULTS = new LinkedHashMap<>();

    /**
     * Only three rules exist here, so any other key reads as null and m_46207_ then throws
     * NullPointerException.
     */
    public static final GameRules.Key<GameRules.BooleanValue> f_46132_ = register("mobGriefing", true);
    public static final GameRules.Key<GameRules.BooleanValue> f_46134_ = register("doMobSpawning", true);
    public static final GameRules.Key<GameRules.BooleanValue> f_46135_ = register("doMobLoot", true);

    private final Map<GameRules.Key<?>, GameRules.Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((key, value) -> rules.put(key, value.get()));
    }

    private static GameRules.Key<GameRules.BooleanValue> register(String id, boolean initial) {
        GameRules.Key<GameRules.BooleanValue> key = new GameRules.Key<>(id);
        DEFAULTS.put(key, () -> new GameRules.BooleanValue(initial));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T m_46170_(GameRules.Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean m_46207_(GameRules.Key<GameRules.BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public static final class Key<T extends GameRules.Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() {
            return value;
        }

        public void m_46246_(boolean value, MinecraftServer server) {
            // The server argument is ignored here, while the game also runs the rule's change
            // callback with it.
            this.value = value;
        }
    }
}
