// Stand-in for the Hundred Years War mod's ServerModConfig (not the real class): HYW's server settings as plain fields with their defaults.
package ydmsama.hundred_years_war.main.config;

public class ServerModConfig {
    public static final ServerModConfig INSTANCE = new ServerModConfig();

    private boolean allowEquipmentChange = true;
    private boolean enableUnitEquipmentDurability = true;
    private boolean allowSiegeRecall = true;
    private boolean allowSoldierRecall = true;
    private boolean nullOwnerUnitsFriendlyToEnemy;
    private boolean enableSupplySystem = true;
    private boolean enableGroupPathfinding = true;
    private double followDistanceInner = 3.0D;

    public boolean isAllowEquipmentChange() {
        return allowEquipmentChange;
    }

    public void setAllowEquipmentChange(boolean value) {
        allowEquipmentChange = value;
    }

    public boolean isEnableUnitEquipmentDurability() {
        return enableUnitEquipmentDurability;
    }

    public void setEnableUnitEquipmentDurability(boolean value) {
        enableUnitEquipmentDurability = value;
    }

    public boolean isAllowSiegeRecall() {
        return allowSiegeRecall;
    }

    public void setAllowSiegeRecall(boolean value) {
        allowSiegeRecall = value;
    }

    public boolean isAllowSoldierRecall() {
        return allowSoldierRecall;
    }

    public void setAllowSoldierRecall(boolean value) {
        allowSoldierRecall = value;
    }

    public boolean isNullOwnerUnitsFriendlyToEnemy() {
        return nullOwnerUnitsFriendlyToEnemy;
    }

    public void setNullOwnerUnitsFriendlyToEnemy(boolean value) {
        nullOwnerUnitsFriendlyToEnemy = value;
    }

    public boolean isEnableSupplySystem() {
        return enableSupplySystem;
    }

    public void setEnableSupplySystem(boolean value) {
        enableSupplySystem = value;
    }

    public boolean isEnableGroupPathfinding() {
        return enableGroupPathfinding;
    }

    public void setEnableGroupPathfinding(boolean value) {
        enableGroupPathfinding = value;
    }

    public double getFollowDistanceInner() {
        return followDistanceInner;
    }

    public void setFollowDistanceInner(double value) {
        followDistanceInner = value;
    }
}
