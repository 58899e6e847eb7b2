// Stand-in for the Hundred Years War mod's CombatAlertCoordinator (not the real class): a unit under attack calls nearby allied units to its position.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class CombatAlertCoordinator {
    private static final double SUPPORT_RANGE = 30.0D;
    private static final long SUPPORT_COOLDOWN = 100L;
    private static final Map<LivingEntity, AlertState> STATES = new WeakHashMap<>();

    private static final class AlertState {
        private long supportCooldownUntil;
        private UUID chainId;
    }

    private CombatAlertCoordinator() {
    }

    /** Calls allied units near source to position; returns how many answered. */
    public static int sharePosition(LivingEntity source, BlockPos position, UUID chainId, Set<UUID> visited,
            boolean ignoreCooldown) {
        AlertState state = STATES.computeIfAbsent(source, ignored -> new AlertState());
        long now = source.f_19797_;
        if (!ignoreCooldown && state.supportCooldownUntil > now) {
            return 0;
        }
        visited.add(source.m_20148_());
        state.chainId = chainId;
        int answered = 0;
        for (BaseCombatEntity recipient : findSupportRecipients(source, position, visited)) {
            if (acceptSharedPosition(recipient, position, chainId, visited)) {
                answered++;
            }
        }
        state.supportCooldownUntil = now + SUPPORT_COOLDOWN;
        return answered;
    }

    private static List<BaseCombatEntity> findSupportRecipients(LivingEntity source, BlockPos position,
            Set<UUID> visited) {
        List<BaseCombatEntity> result = new ArrayList<>();
        AABB area = source.m_20191_().m_82400_(SUPPORT_RANGE);
        for (BaseCombatEntity unit : source.m_9236_().m_45976_(BaseCombatEntity.class, area)) {
            if (unit != source && ServerRelationHelper.isRelationProtected(source, unit)
                    && canReceiveSharedPosition(unit, position, visited)) {
                result.add(unit);
            }
        }
        return result;
    }

    /** An idle, alive unit that is not already answering a call and fights at all. */
    private static boolean canReceiveSharedPosition(BaseCombatEntity recipient, BlockPos position, Set<UUID> visited) {
        return recipient.m_6084_() && !visited.contains(recipient.m_20148_())
                && recipient.getHywTarget() == null && !recipient.hasCombatAlertReturnPosition()
                && recipient.getAttackStrategy() != AttackStrategy.CEASE_FIRE
                && canAcceptInternalMoveAttack(recipient);
    }

    /** Sends the unit towards position, remembering where to return afterwards. */
    private static boolean acceptSharedPosition(BaseCombatEntity recipient, BlockPos position, UUID chainId,
            Set<UUID> visited) {
        if (!canReceiveSharedPosition(recipient, position, visited)) {
            return false;
        }
        visited.add(recipient.m_20148_());
        recipient.setCombatAlertReturnPosition(recipient.m_20183_());
        recipient.setMoveCommandTarget(position);
        return true;
    }

    private static boolean canAcceptInternalMoveAttack(BaseCombatEntity unit) {
        return !unit.commandHold() && unit.getGoalQueue().isEmpty();
    }

    public static boolean canRetaliateAgainst(BaseCombatEntity unit, LivingEntity attacker) {
        return attacker != null && attacker.m_6084_() && !ServerRelationHelper.isRelationProtected(unit, attacker);
    }
}
