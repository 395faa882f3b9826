/* Stand-in of Paper's org.bukkit.plugin.Plugin: what the stand-in server needs of a loaded plug-in. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    boolean isEnabled();
}
