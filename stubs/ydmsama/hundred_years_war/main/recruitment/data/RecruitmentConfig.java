// Stand-in for the Hundred Years War mod's RecruitmentConfig (not the real class).
package ydmsama.hundred_years_war.main.recruitment.data;

public class RecruitmentConfig {
    public static class ArmyLevelConfig {
    }
    public static class CountRange {
    }
    public static class ItemCost {
    }
    public static class RaceConfig {
    }
    public static class UnitEntry {
    }
    public static class UnitTypeConfig {
    }
}
