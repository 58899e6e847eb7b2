// Stand-in for the Hundred Years War mod's AttackStrategy (not the real class): how a unit picks its fights.
package ydmsama.hundred_years_war.main.entity.utils;

public enum AttackStrategy {
    CEASE_FIRE("cease_fire"),
    DEFAULT("default"),
    FREE_FIGHT("free_fight"),
    FREE_ROAM("free_roam"),
    INDISCRIMINATE("indiscriminate");

    private final String id;

    AttackStrategy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "attack_strategy.hundred_years_war." + id;
    }

    public static AttackStrategy fromId(String id) {
        for (AttackStrategy strategy : values()) {
            if (strategy.id.equals(id)) {
                return strategy;
            }
        }
        throw new IllegalArgumentException("Unknown attack strategy: " + id);
    }
}
