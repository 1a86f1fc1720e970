package net.minecraft;

/** Stand-in for Minecraft's mutable text: the console prints plain text, so formatting is not kept. */
public class class_5250 implements class_2561 {
	private final StringBuilder text;

	class_5250(String text) {
		this.text = new StringBuilder(text);
	}

	/** Appends. */
	public class_5250 method_10852(class_2561 sibling) {
		text.append(sibling);
		return this;
	}

	/** Formatted. */
	public class_5250 method_27692(class_124 formatting) {
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
