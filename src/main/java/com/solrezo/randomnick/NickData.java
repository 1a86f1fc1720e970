package com.solrezo.randomnick;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

/**
 * The identity applied to one player: what their name shows as, plus an
 * optional borrowed skin. A {@code null} skin leaves the real skin untouched
 * and only the name changes.
 *
 * <p>This is a plain serialisable record so it can round-trip through
 * {@code nicknames.json}; {@link #applyTo} folds it into a profile.
 */
public record NickData(String nickname, String skinValue, String skinSignature) {
	/**
	 * Property key of the skin in a profile. SkinFetcher looks for the same name in the session
	 * profile.
	 */
	public static final String TEXTURES = "textures";

	/** Builds the profile the rest of the server should see for this player. */
	public GameProfile applyTo(GameProfile original) {
		// LinkedHashMultimap keeps the original property order and drops exact duplicate key/value
		// pairs.
		Multimap<String, Property> properties = LinkedHashMultimap.create();
		// Keep the real properties and drop only the textures.
		original.properties().forEach((key, property) -> {
			if (!TEXTURES.equals(key)) {
				properties.put(key, property);
			}
		});
		if (skinValue != null) {
			// A skin without a signature becomes a property built with only a name and value.
			properties.put(TEXTURES, skinSignature == null
					? new Property(TEXTURES, skinValue)
					: new Property(TEXTURES, skinValue, skinSignature));
		}
		// The real UUID is kept; only the name and textures change.
		return new GameProfile(original.id(), nickname, new PropertyMap(properties));
	}
}
