/*
 * Records which scoreboard team an initializer puts a mob on, so OwnerRelations.effectiveTeam can
 * treat that spawn-assigned team as a default and use the owner's team instead.
 */
package com.garmera.hywrecruitmentmanager.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

public final class NativeSpawnTeams {
    public static final String KEY = "hyw_recruitment_manager:native_spawn_team";
    private NativeSpawnTeams() {}

    public static void run(Mob entity, Runnable initializer) {
        if (entity.m_9236_().f_46443_) {
            initializer.run();
            return;
        }

        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        PlayerTeam before = scoreboard.m_83500_(entity.m_6302_());
        String beforeName = before == null ? null : before.m_5758_();

        try {
            initializer.run();
        } finally {
            PlayerTeam after = scoreboard.m_83500_(entity.m_6302_());
            if (after != null && !after.m_5758_().equals(beforeName)) {
                entity.getPersistentData().m_128359_(KEY, after.m_5758_());
            }
        }
    }

    public static boolean nativeDefault(Entity entity, Team team) {
        return entity instanceof Mob && team != null
                && team.m_5758_().equals(entity.getPersistentData().m_128461_(KEY));
    }
}
