/* Stand-in of Paper's BootstrapContext. */
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface BootstrapContext extends PluginProviderContext, LifecycleEventOwner {
    LifecycleEventManager<BootstrapContext> getLifecycleManager();
}
