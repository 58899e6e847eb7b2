// Stand-in for Minecraft's Activity (not the real class): a named brain activity.
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity f_37984_ = new Activity("panic");
    public static final Activity f_37991_ = new Activity("avoid");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
