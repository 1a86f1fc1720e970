package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;

/** Stand-in for Minecraft's tab list add packet: each player's profile, name and textures. */
public record class_2703(List<GameProfile> tabListAdd) {
	public static class_2703 method_43886(Collection<class_3222> players) {
		return new class_2703(players.stream().map(class_3222::method_7334).toList());
	}
}
