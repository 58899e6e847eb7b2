// Stand-in for the Hundred Years War mod's RecruitmentUnlockData (not the real class).
package ydmsama.hundred_years_war.main.recruitment;

public class RecruitmentUnlockData {
}
