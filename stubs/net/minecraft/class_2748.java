package net.minecraft;

/** Stand-in for Minecraft's experience packet. */
public record class_2748(float experienceProgress, int totalExperience, int level) {
}
