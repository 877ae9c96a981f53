// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
