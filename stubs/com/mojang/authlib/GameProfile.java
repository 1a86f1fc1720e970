package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/** Stand-in for authlib's game profile: a player's uuid, name and properties (the skin among them). */
public record GameProfile(UUID id, String name, PropertyMap properties) {
}
