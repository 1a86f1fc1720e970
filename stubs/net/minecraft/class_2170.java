package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

import java.util.function.Predicate;

/** Stand-in for Minecraft's command manager helpers. */
public class class_2170 {
	/** The permission level of operator commands. */
	public static final int field_31839 = 2;

	/** Passes for sources with at least this permission level. */
	public static Predicate<class_2168> method_71774(int level) {
		return source -> source.level >= level;
	}

	/** A literal node. */
	public static ArgumentBuilder<class_2168> method_9247(String name) {
		return new ArgumentBuilder<>(name, null);
	}

	/** An argument node. */
	public static ArgumentBuilder<class_2168> method_9244(String name, ArgumentType<?> type) {
		return new ArgumentBuilder<>(name, type);
	}
}
