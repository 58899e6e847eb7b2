// Stand-in for Minecraft's ModelManager (not the real class): the baked-model store; no models are loaded.
package net.minecraft.client.resources.model;

public class ModelManager {
}
