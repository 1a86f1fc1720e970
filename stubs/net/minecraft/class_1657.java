package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's player entity: its game profile and name. PlayerEntityMixin injects into both methods. */
public abstract class class_1657 {
	private final GameProfile field_7507;

	protected class_1657(GameProfile profile) {
		field_7507 = profile;
	}

	/** The game profile. */
	public GameProfile method_7334() {
		return field_7507;
	}

	/** The name shown for this player. */
	public class_2561 method_5477() {
		return class_2561.method_43470(field_7507.name());
	}
}
