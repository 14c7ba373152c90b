package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's drawing context. Nothing is drawn here.
 */
public class GuiGraphicsExtractor {
}
