// Stand-in for the Hundred Years War mod's ClientRelationHelper (not the real class): the client's view of who is hostile to or shares control with the local player.
package ydmsama.hundred_years_war.client.utils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

public class ClientRelationHelper {
    private static final ClientRelationHelper INSTANCE = new ClientRelationHelper();

    /** Owners (players) hostile to the local player, as the server last told. */
    private final Set<UUID> enemyEntityUUIDs = ConcurrentHashMap.newKeySet();
    /** Owners who gave the local player control of their units. */
    private final Set<UUID> sharedControlEntityUUIDs = ConcurrentHashMap.newKeySet();

    public static ClientRelationHelper getInstance() {
        return INSTANCE;
    }

    public void setRelations(Set<UUID> enemies, Set<UUID> sharedControl) {
        enemyEntityUUIDs.clear();
        enemyEntityUUIDs.addAll(enemies);
        sharedControlEntityUUIDs.clear();
        sharedControlEntityUUIDs.addAll(sharedControl);
    }

    /** Control for own units and shared ones, hostile for ownerless units and enemies' units, else neutral. */
    public RelationSystem.RelationType getRelationWithPlayer(Entity entity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || entity == null) {
            return RelationSystem.RelationType.NEUTRAL;
        }
        UUID owner = entity instanceof Player other ? other.m_20148_()
                : entity instanceof OwnableEntity ownable ? ownable.m_21805_() : null;
        if (owner == null) {
            return entity instanceof BaseCombatSupport
                    ? RelationSystem.RelationType.HOSTILE : RelationSystem.RelationType.NEUTRAL;
        }
        if (owner.equals(player.m_20148_()) || sharedControlEntityUUIDs.contains(owner)) {
            return RelationSystem.RelationType.CONTROL;
        }
        return enemyEntityUUIDs.contains(owner) ? RelationSystem.RelationType.HOSTILE : RelationSystem.RelationType.NEUTRAL;
    }
}
