// Stand-in for Forge's LivingBreatheEvent (not the real class): whether and how much a living entity breathes this tick.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingBreatheEvent extends LivingEvent {
    private boolean canBreathe;
    private boolean canRefillAir;
    private int consumeAirAmount;
    private int refillAirAmount;

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        super(entity);
        this.canBreathe = canBreathe;
        this.canRefillAir = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
    }

    public boolean canBreathe() {
        return canBreathe;
    }

    public void setCanBreathe(boolean value) {
        canBreathe = value;
    }

    public boolean canRefillAir() {
        return canRefillAir;
    }

    public void setCanRefillAir(boolean value) {
        canRefillAir = value;
    }

    public int getConsumeAirAmount() {
        return consumeAirAmount;
    }

    public void setConsumeAirAmount(int amount) {
        consumeAirAmount = amount;
    }

    public int getRefillAirAmount() {
        return refillAirAmount;
    }

    public void setRefillAirAmount(int amount) {
        refillAirAmount = amount;
    }
}
