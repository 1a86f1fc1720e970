package net.minecraft;

/** Stand-in for Minecraft's server chunk manager. */
public class class_3215 {
	public final class_3898 field_17254 = new class_3898();
}
