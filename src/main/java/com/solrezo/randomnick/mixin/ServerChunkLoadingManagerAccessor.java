/*
 * Mixin accessor that exposes the server chunk loading manager's entity tracker map, looked up by
 * entity id.
 */
package com.solrezo.randomnick.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3898.class)
public interface ServerChunkLoadingManagerAccessor {
    /**
     * Values come back as Object; casting one to EntityTrackerAccess reaches that tracker's
     * invokers.
     */
    @Accessor("field_18242") // entityTrackers, keyed by entity id
    Int2ObjectMap<Object> randomnick$getEntityTrackers();
}
