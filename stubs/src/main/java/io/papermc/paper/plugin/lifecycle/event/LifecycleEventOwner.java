/* Stand-in of Paper's LifecycleEventOwner: a plug-in or its bootstrap context. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
