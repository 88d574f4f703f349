// Stand-in for Paper's API.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
    String getLine(int index);
    void setLine(int index, String line);
    void setGlowingText(boolean glowing);
}
