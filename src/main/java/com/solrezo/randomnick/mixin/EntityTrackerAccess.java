package com.solrezo.randomnick.mixin;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Targeted by name string, so no compile-time reference to the nested tracker class is needed.
 */
@Mixin(targets = "net/minecraft/class_3898$class_3208") // ServerChunkLoadingManager$EntityTracker
public interface EntityTrackerAccess {
    // stopTracking: stop tracking the player for this entity's tracker
    @Invoker("method_18733") void randomnick$stopTracking(class_3222 player);
    // updateTrackedStatus: (re)evaluate whether the player should track this entity
    @Invoker("method_18736") void randomnick$updateTrackedStatus(class_3222 player);
}
