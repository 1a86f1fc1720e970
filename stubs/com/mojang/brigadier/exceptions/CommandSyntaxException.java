package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's syntax exception: the message is what the source is told. */
public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
