// Stand-in for Minecraft's Options (not the real class): the key mappings and the few settings the mod reads.
package net.minecraft.client;

import java.io.File;

public class Options {
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public KeyMapping[] f_92059_ = {f_92089_};
    public boolean f_92062_;

    public Options(Minecraft minecraft, File gameDirectory) {
    }
}
