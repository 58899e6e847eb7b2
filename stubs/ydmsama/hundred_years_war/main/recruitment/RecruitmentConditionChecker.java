// Stand-in for the Hundred Years War mod's RecruitmentConditionChecker (not the real class): the extra requirements of a recruitment level.
package ydmsama.hundred_years_war.main.recruitment;

import net.minecraft.server.level.ServerPlayer;

import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public final class RecruitmentConditionChecker {
    private RecruitmentConditionChecker() {
    }

    /**
     * All conditions must hold; "level:N" asks for an experience level of at least N. Unknown conditions do not hold.
     */
    public static boolean checkConditions(ServerPlayer player, RecruitmentConfig.ArmyLevelConfig level) {
        if (level == null || level.getConditions() == null) {
            return true;
        }
        for (String condition : level.getConditions()) {
            if (condition == null || !check(player, condition.trim())) {
                return false;
            }
        }
        return true;
    }

    private static boolean check(ServerPlayer player, String condition) {
        if (condition.startsWith("level:")) {
            try {
                return player.f_36078_ >= Integer.parseInt(condition.substring("level:".length()).trim());
            } catch (NumberFormatException malformed) {
                return false;
            }
        }
        return false;
    }
}
