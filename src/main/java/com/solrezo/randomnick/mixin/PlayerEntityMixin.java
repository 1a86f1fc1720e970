package com.solrezo.randomnick.mixin;

import com.solrezo.randomnick.NickManager;
import com.solrezo.randomnick.RandomNick;
import com.mojang.authlib.GameProfile;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Swaps a player's identity (profile + display name) on the server. The authoritative game
// profile (field_7507) is left untouched; these hooks return the nicked one when active.
@Mixin(class_1657.class)
public abstract class PlayerEntityMixin {

    @Shadow
    @Final
    private GameProfile field_7507;

    /**
     * HEAD plus cancellable: a nicked profile skips the original body; null falls through to
     * vanilla.
     */
    @Inject(method = "method_7334", at = @At("HEAD"), cancellable = true)
    private void randomnick$nickedProfile(CallbackInfoReturnable<GameProfile> info) {
        GameProfile nicked = randomnick$nicked();
        if (nicked != null) info.setReturnValue(nicked);
    }

    @Inject(method = "method_5477", at = @At("HEAD"), cancellable = true)
    private void randomnick$nickedName(CallbackInfoReturnable<class_2561> info) {
        GameProfile nicked = randomnick$nicked();
        // The display name is rebuilt as literal text from the nicked profile's name.
        if (nicked != null) info.setReturnValue(class_2561.method_43470(nicked.name()));
    }

    /**
     * Reads the shadowed field, not method_7334, which would re-enter the hook above and recurse.
     */
    private GameProfile randomnick$nicked() {
        // The cast to Object is needed for instanceof on the mixin's own type.
        if (!((Object) this instanceof class_3222)) return null; // only server players can be nicked
        NickManager nicks = RandomNick.nicks();
        return nicks == null ? null : nicks.nickedProfile(this.field_7507);
    }
}
