/* Stand-in of Paper's RegistryComposeEvent. */
package io.papermc.paper.registry.event;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.registry.RegistryBuilder;

public interface RegistryComposeEvent<T, B extends RegistryBuilder<T>> extends LifecycleEvent {
    WritableRegistry<T, B> registry();
}
