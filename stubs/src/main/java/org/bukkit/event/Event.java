/* Stand-in of Paper's org.bukkit.event.Event: the base of every event the stand-in fires. */
package org.bukkit.event;

public abstract class Event {
}
