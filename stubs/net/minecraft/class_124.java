package net.minecraft;

/** Stand-in for Minecraft's formatting colours. */
public enum class_124 {
	field_1060, // green
	field_1061, // red
	field_1054, // yellow
	field_1075, // aqua
	field_1080 // gray
}
