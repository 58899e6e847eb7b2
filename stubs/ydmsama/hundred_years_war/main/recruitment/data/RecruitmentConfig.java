// Stand-in for the Hundred Years War mod's RecruitmentConfig (not the real class): one recruitment category's JSON config, as Gson reads it.
package ydmsama.hundred_years_war.main.recruitment.data;

import java.util.List;
import java.util.Map;

public class RecruitmentConfig {
    /** Race id to that race's units, by category. */
    private Map<String, RaceConfig> races;
    /** Category id to units without a race section. */
    private Map<String, List<UnitTypeConfig>> unitTypes;

    public Map<String, RaceConfig> getRaces() {
        return races;
    }

    public void setRaces(Map<String, RaceConfig> races) {
        this.races = races;
    }

    public Map<String, List<UnitTypeConfig>> getUnitTypes() {
        return unitTypes;
    }

    public void setUnitTypes(Map<String, List<UnitTypeConfig>> unitTypes) {
        this.unitTypes = unitTypes;
    }

    public static class RaceConfig {
        private String translationKey;
        private Map<String, List<UnitTypeConfig>> categories;

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public Map<String, List<UnitTypeConfig>> getCategories() {
            return categories;
        }

        public void setCategories(Map<String, List<UnitTypeConfig>> categories) {
            this.categories = categories;
        }
    }

    public static class UnitTypeConfig {
        private String id;
        private String raceId;
        private String translationKey;
        private List<ArmyLevelConfig> levels;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRaceId() {
            return raceId;
        }

        public void setRaceId(String raceId) {
            this.raceId = raceId;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public List<ArmyLevelConfig> getLevels() {
            return levels;
        }

        public void setLevels(List<ArmyLevelConfig> levels) {
            this.levels = levels;
        }
    }

    public static class ArmyLevelConfig {
        private int level;
        private String translationKey;
        private int expCost;
        private int timeCostSeconds;
        private List<ItemCost> itemCosts;
        private List<UnitEntry> units;
        private List<String> conditions;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public int getExpCost() {
            return expCost;
        }

        public void setExpCost(int expCost) {
            this.expCost = expCost;
        }

        public int getTimeCostSeconds() {
            return timeCostSeconds;
        }

        public void setTimeCostSeconds(int timeCostSeconds) {
            this.timeCostSeconds = timeCostSeconds;
        }

        public List<ItemCost> getItemCosts() {
            return itemCosts;
        }

        public void setItemCosts(List<ItemCost> itemCosts) {
            this.itemCosts = itemCosts;
        }

        public List<UnitEntry> getUnits() {
            return units;
        }

        public void setUnits(List<UnitEntry> units) {
            this.units = units;
        }

        public List<String> getConditions() {
            return conditions;
        }

        public void setConditions(List<String> conditions) {
            this.conditions = conditions;
        }
    }

    public static class ItemCost {
        private String itemId;
        private int count;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public static class UnitEntry {
        private String entityType;
        private CountRange countRange;
        private int equipmentLevel;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String entityType) {
            this.entityType = entityType;
        }

        public CountRange getCountRange() {
            return countRange;
        }

        public void setCountRange(CountRange countRange) {
            this.countRange = countRange;
        }

        public int getEquipmentLevel() {
            return equipmentLevel;
        }

        public void setEquipmentLevel(int equipmentLevel) {
            this.equipmentLevel = equipmentLevel;
        }
    }

    public static class CountRange {
        private int min = 1;
        private int max = 1;

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }
    }
}
