package net.minecraft;

/** Stand-in for Minecraft's respawn packet. */
public record class_2724(Object respawn, byte keptData) {
}
