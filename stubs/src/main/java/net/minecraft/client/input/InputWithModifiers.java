// Stand-in for Minecraft's InputWithModifiers, written for this project: the key or click behind a press.
package net.minecraft.client.input;

@FunctionalInterface
public interface InputWithModifiers {
    /** A plain press without Shift, Control or Alt. */
    InputWithModifiers NONE = () -> 0;

    int modifiers();
}
