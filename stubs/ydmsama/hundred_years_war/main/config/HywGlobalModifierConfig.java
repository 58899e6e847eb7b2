// Stand-in for the Hundred Years War mod's HywGlobalModifierConfig (not the real class): global multipliers as plain fields.
package ydmsama.hundred_years_war.main.config;

public class HywGlobalModifierConfig {
    public static final HywGlobalModifierConfig INSTANCE = new HywGlobalModifierConfig();

    private double globalRangedAttackRangeMultiplier = 1.0D;
    private double globalSupplyConsumptionMultiplier = 1.0D;

    public double getGlobalRangedAttackRangeMultiplier() {
        return globalRangedAttackRangeMultiplier;
    }

    public void setGlobalRangedAttackRangeMultiplier(double value) {
        globalRangedAttackRangeMultiplier = value;
    }

    public double getGlobalSupplyConsumptionMultiplier() {
        return globalSupplyConsumptionMultiplier;
    }

    public void setGlobalSupplyConsumptionMultiplier(double value) {
        globalSupplyConsumptionMultiplier = value;
    }
}
