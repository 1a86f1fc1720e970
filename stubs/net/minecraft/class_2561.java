package net.minecraft;

/** Stand-in for Minecraft's text; toString gives the plain text. */
public interface class_2561 {
	/** Literal text. */
	static class_5250 method_43470(String text) {
		return new class_5250(text);
	}
}
