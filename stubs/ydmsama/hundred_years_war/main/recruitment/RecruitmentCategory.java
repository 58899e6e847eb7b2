// Stand-in for the Hundred Years War mod's RecruitmentCategory (not the real class): the fixed recruitment categories; each has one config file.
package ydmsama.hundred_years_war.main.recruitment;

public enum RecruitmentCategory {
    MELEE_INFANTRY("melee_infantry"),
    RANGED_INFANTRY("ranged_infantry"),
    MELEE_CAVALRY("melee_cavalry"),
    RANGED_CAVALRY("ranged_cavalry"),
    SIEGE("siege"),
    WORKER("worker"),
    SPECIAL("special");

    private final String id;

    RecruitmentCategory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "recruitment.hundred_years_war.category." + id;
    }

    /** The category with this id, or null. */
    public static RecruitmentCategory fromId(String id) {
        for (RecruitmentCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }
}
