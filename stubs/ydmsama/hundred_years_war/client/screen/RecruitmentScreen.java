// Stand-in for the Hundred Years War mod's RecruitmentScreen (not the real class).
package ydmsama.hundred_years_war.client.screen;

public class RecruitmentScreen {
}
