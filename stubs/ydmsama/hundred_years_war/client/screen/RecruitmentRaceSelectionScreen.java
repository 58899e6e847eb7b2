// Stand-in for the Hundred Years War mod's RecruitmentRaceSelectionScreen (not the real class): the first recruitment screen, where a race (faction) is picked.
package ydmsama.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

public class RecruitmentRaceSelectionScreen extends Screen {
    private final List<String> races;
    private String selectedRace;

    public RecruitmentRaceSelectionScreen(List<String> races) {
        super(Component.m_237115_("screen.hundred_years_war.recruitment_race"));
        this.races = List.copyOf(races);
    }

    public List<String> getRaces() {
        return races;
    }

    /** The race's display name for the list. */
    public Component raceName(String race) {
        return Component.m_237115_(HywRaceRegistry.getTranslationKey(race));
    }

    public String getSelectedRace() {
        return selectedRace;
    }

    public void selectRace(String race) {
        if (races.contains(race)) {
            selectedRace = race;
        }
    }
}
