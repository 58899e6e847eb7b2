// Stand-in for Minecraft's MobCategory (not the real class).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    AMBIENT("ambient"),
    AXOLOTLS("axolotls"),
    UNDERGROUND_WATER_CREATURE("underground_water_creature"),
    WATER_CREATURE("water_creature"),
    WATER_AMBIENT("water_ambient"),
    MISC("misc");

    private final String name;

    /**
     * Only the name is kept here; Minecraft's enum also holds spawn caps and flags.
     */
    MobCategory(String name) {
        this.name = name;
    }

    public String m_21607_() {
        return name;
    }
}
