// Stand-in for Minecraft's EntitySelector (not the real class): a parsed target that finds its entities or players on the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public enum Order {
        ARBITRARY, NEAREST, FURTHEST, RANDOM
    }

    public static final SimpleCommandExceptionType ERROR_NOT_ALLOWED = error("Selector not allowed");
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = error("No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = error("No player was found");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY =
            error("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            error("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED =
            error("Only players may be affected by this command, but the provided selector includes entities");

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final boolean usesSelector;
    private final String playerName;
    private final UUID entityUUID;
    private final Order order;
    private final double maxDistance;

    public EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, boolean usesSelector,
                          String playerName, UUID entityUUID, Order order, double maxDistance) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.usesSelector = usesSelector;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.order = order;
        this.maxDistance = maxDistance;
    }

    private static SimpleCommandExceptionType error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public int m_175119_() {
        return maxResults;
    }

    public boolean m_121138_() {
        return includesEntities;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.m_6761_(2)) throw ERROR_NOT_ALLOWED.create();
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> found = m_121160_(source);
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> found = m_121166_(source);
        if (found.size() != 1) throw NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return m_121166_(source);
        if (playerName != null) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                Entity entity = level.m_8791_(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        if (currentEntity) {
            Entity self = source.m_81373_();
            return self != null && self.m_6084_() ? List.of(self) : List.of();
        }
        List<Entity> candidates = new ArrayList<>();
        Iterable<ServerLevel> levels = maxDistance >= 0 ? List.of(source.m_81372_()) : source.m_81377_().m_129785_();
        for (ServerLevel level : levels) {
            for (Entity entity : level.m_8583_()) {
                if (entity.m_6084_() && inRange(source.m_81371_(), entity)) candidates.add(entity);
            }
        }
        return sortAndLimit(source.m_81371_(), candidates);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11259_(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (currentEntity) {
            return source.m_81373_() instanceof ServerPlayer self ? List.of(self) : List.of();
        }
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            // Keeps only living players for every selector; in Minecraft @a also matches dead
            // players.
            if (player.m_6084_() && (maxDistance < 0 || player.m_9236_() == source.m_81372_()) && inRange(source.m_81371_(), player)) {
                candidates.add(player);
            }
        }
        return sortAndLimit(source.m_81371_(), candidates);
    }

    private boolean inRange(Vec3 from, Entity entity) {
        return maxDistance < 0 || entity.m_20238_(from) <= maxDistance * maxDistance;
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 from, List<T> found) {
        switch (order) {
            case NEAREST -> found.sort(Comparator.comparingDouble(e -> e.m_20238_(from)));
            case FURTHEST -> found.sort(Comparator.comparingDouble(e -> -e.m_20238_(from)));
            case RANDOM -> Collections.shuffle(found);
            default -> {
            }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }
}
