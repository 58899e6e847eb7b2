/*
 * Makes ItemProperties' two static property registries concurrent maps. After the class
 * initializer returns, both maps are replaced with ConcurrentHashMap copies, and every per-item
 * bucket is copied into a ConcurrentHashMap too. The computeIfAbsent call inside register is
 * redirected so buckets created later are also ConcurrentHashMap. @Mutable allows the final
 * shadowed fields to be reassigned.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemProperties.class)
public abstract class ClientConcurrentItemPropertiesMixin {

    @Shadow @Final @Mutable private static Map<Item, Map<ResourceLocation, ItemPropertyFunction>> f_117825_;
    @Shadow @Final @Mutable private static Map<ResourceLocation, ItemPropertyFunction> f_117820_;

    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void hyrm$threadSafeRegistry(CallbackInfo callback) {
        ConcurrentHashMap<Item, Map<ResourceLocation, ItemPropertyFunction>> properties = new ConcurrentHashMap<>();
        // Each existing inner map is copied, not reused. The outer field is swapped only after
        // every bucket has been copied.
        f_117825_.forEach((item, value) -> properties.put(item, new ConcurrentHashMap<>(value)));
        f_117825_ = properties;
        f_117820_ = new ConcurrentHashMap<>(f_117820_);
    }

    @Redirect(
            method = "register(Lnet/minecraft/world/item/Item;Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/item/ItemPropertyFunction;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"),
            remap = false
    )
    private static Object hyrm$threadSafeItemBucket(Map<Object, Object> properties, Object item, Function<Object, Object> ignored) {
        // The original bucket factory is ignored, and missing buckets are created as
        // ConcurrentHashMap to match the copies made at class initialization. An existing bucket
        // is returned as it is.
        return properties.computeIfAbsent(item, value -> new ConcurrentHashMap<>());
    }
}
