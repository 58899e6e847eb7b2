// Stand-in for Minecraft's client's I18n (not the real class).
package net.minecraft.client.resources.language;

public class I18n {
}
