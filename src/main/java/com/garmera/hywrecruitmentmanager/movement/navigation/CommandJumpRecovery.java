/*
 * Keeps a weakly keyed record per mob of where it last moved and when, and makes a commanded mob
 * jump through ManagedJumpAccess. The jump fires once the mob has made no progress for 20 units of
 * the level clock while its path target sits between 0.125 and 1.25 above it and close by. Any
 * disqualifying state drops the record, so stall time starts over when control resumes.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Jumps a commanded ground mob up a short rise when it stops making progress toward its path target. */
public final class CommandJumpRecovery {
    private static final Map<Mob, State> STATES = new WeakHashMap<>();

    private static final class State { Vec3 position; long progress, attempted; }

    private CommandJumpRecovery() {}

    public static void tick(Mob mob) {
        if (mob.m_9236_().f_46443_ || !NavigationController.isControlled(mob)
                || mob.m_20159_() || NavigationController.usesDirectFlight(mob)
                || mob.m_20072_() || mob.m_6147_()) {
            STATES.remove(mob);
            return;
        }
        Vec3 point = NavigationController.commandedPathTarget(mob);
        // Unlike the branch above, these early returns keep the record unchanged.
        if (point == null || !mob.m_20096_()) return;
        long now = mob.m_9236_().m_46467_();
        State state = STATES.computeIfAbsent(mob, ignored -> {
            State s = new State();
            s.position = mob.m_20182_();
            s.progress = now;
            return s;
        });
        // Moving more than 0.04 resets the stall timer; smaller drift counts as no progress.
        if (mob.m_20182_().m_82557_(state.position) > 0.04) {
            state.position = mob.m_20182_();
            state.progress = now;
        }
        Vec3 delta = point.m_82546_(mob.m_20182_());
        // Horizontal closeness allows the larger of 2.25 and m_20205_ squared, so a value of 2
        // allows 4. The second 20 spaces out repeated attempts.
        if (now - state.progress < 20L || now - state.attempted < 20L
                || delta.f_82480_ <= 0.125 || delta.f_82480_ > 1.25
                || delta.m_165925_() > Math.max(2.25, mob.m_20205_() * mob.m_20205_())) return;
        net.minecraft.world.phys.AABB raised = mob.m_20191_()
                .m_82386_(0.0, delta.f_82480_ + 0.05, 0.0).m_82406_(0.01);
        if (mob.m_9236_().m_186434_(mob, raised).iterator().hasNext()) return;
        // attempted is stamped only after the raised box is found free, so a blocked headroom is
        // tested again on the next call.
        state.attempted = now;
        ((com.garmera.hywrecruitmentmanager.mixin.ManagedJumpAccess) mob).hyrm$jumpFromGround();
        mob.f_19812_ = true;
    }
}
