// Stand-in for the Hundred Years War mod's ClientModConfig (not the real class): HYW's client settings as plain fields.
package ydmsama.hundred_years_war.client.config;

public class ClientModConfig {
    public static final ClientModConfig INSTANCE = new ClientModConfig();

    public boolean enableUnitArrowTrails = true;
    public boolean renderTeamIndicatorOnLookedAtEntity = true;

    public static boolean shouldRenderTeamIndicatorOnLookedAtEntity() {
        return INSTANCE.renderTeamIndicatorOnLookedAtEntity;
    }
}
