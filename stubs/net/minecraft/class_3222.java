package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** Stand-in for Minecraft's server player: an online player with a position, experience and a connection. */
public class class_3222 extends class_1657 {
	private final class_3218 world;
	private final int id;
	public final class_3244 field_13987;
	public float field_7510;
	public int field_7495;
	public int field_7520;
	double x;
	double y = 64;
	double z;
	float yaw;
	float pitch;
	boolean removed;

	class_3222(class_3218 world, int id, GameProfile profile) {
		super(profile);
		this.world = world;
		this.id = id;
		field_13987 = new class_3244(this, profile.name());
	}

	/** The uuid. */
	public UUID method_5667() {
		return method_7334().id();
	}

	/** The entity id. */
	public int method_5628() {
		return id;
	}

	public class_3218 method_51469() {
		return world;
	}

	/** What a respawn packet needs to put the player back where they are. */
	public String method_52374(class_3218 world) {
		return "spawn at " + x + " " + y + " " + z;
	}

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	/** Sends the player their abilities. */
	public void method_7355() {
		field_13987.method_14364("abilities");
	}

	/** Sends the player their health again. */
	public void method_34225() {
		field_13987.method_14364("health 20.0");
	}

	/** A chat message; the console does not tell the action bar (overlay) apart. */
	public void method_7353(class_2561 text, boolean overlay) {
		field_13987.method_14364("chat: " + text);
	}

	/** Whether the player has left. */
	public boolean method_31481() {
		return removed;
	}

	/** The source of the commands this player types. */
	public class_2168 commandSource() {
		return new class_2168(world.method_8503(), this, world.method_8503().isOperator(field_13987.name) ? 4 : 0);
	}
}
