// Stand-in for Minecraft's GoalSelector (not the real class): picks, starts, stops and ticks goals by priority and flags.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean m_8036_() {
            return false;
        }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> f_25345_ = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        f_25345_.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(f_25345_)) {
            if (filter.test(wrapped.m_26015_()) && wrapped.m_7620_()) wrapped.m_8041_();
        }
        f_25345_.removeIf(wrapped -> filter.test(wrapped.m_26015_()));
    }

    public void m_25363_(Goal goal) {
        for (WrappedGoal wrapped : List.copyOf(f_25345_)) {
            if (wrapped.m_26015_() == goal && wrapped.m_7620_()) wrapped.m_8041_();
        }
        f_25345_.removeIf(wrapped -> wrapped.m_26015_() == goal);
    }

    public void m_25373_() {
        for (WrappedGoal wrapped : List.copyOf(f_25345_)) {
            if (wrapped.m_7620_() && (blockedByDisabledFlag(wrapped) || !wrapped.m_8045_())) wrapped.m_8041_();
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().m_7620_());
        for (WrappedGoal wrapped : List.copyOf(f_25345_)) {
            if (wrapped.m_7620_() || blockedByDisabledFlag(wrapped) || !flagsFree(wrapped) || !wrapped.m_8036_()) continue;
            for (Goal.Flag flag : wrapped.m_7684_()) {
                WrappedGoal previous = lockedFlags.getOrDefault(flag, NO_GOAL);
                previous.m_8041_();
                lockedFlags.put(flag, wrapped);
            }
            wrapped.m_8056_();
        }
        m_186081_(true);
    }

    public void m_186081_(boolean tickAll) {
        for (WrappedGoal wrapped : List.copyOf(f_25345_)) {
            if (wrapped.m_7620_() && (tickAll || wrapped.m_183429_())) wrapped.m_8037_();
        }
    }

    private boolean blockedByDisabledFlag(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            if (disabledFlags.contains(flag)) return true;
        }
        return false;
    }

    private boolean flagsFree(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            if (!lockedFlags.getOrDefault(flag, NO_GOAL).m_26002_(wrapped)) return false;
        }
        return true;
    }

    public Set<WrappedGoal> m_148105_() {
        return f_25345_;
    }

    public Stream<WrappedGoal> m_25386_() {
        List<WrappedGoal> running = new ArrayList<>();
        for (WrappedGoal wrapped : f_25345_) {
            if (wrapped.m_7620_()) running.add(wrapped);
        }
        return running.stream();
    }

    public void m_25355_(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void m_25374_(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    public void m_25360_(Goal.Flag flag, boolean enabled) {
        if (enabled) m_25374_(flag);
        else m_25355_(flag);
    }
}
