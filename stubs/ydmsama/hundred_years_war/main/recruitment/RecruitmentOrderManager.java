// Stand-in for the Hundred Years War mod's RecruitmentOrderManager (not the real class).
package ydmsama.hundred_years_war.main.recruitment;

public class RecruitmentOrderManager {
    public static class CreationResult {
    }
}
