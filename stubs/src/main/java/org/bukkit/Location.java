/* Stand-in of Paper's org.bukkit.Location: the stand-in world has no coordinates to hold. */
package org.bukkit;

public class Location {
}
