/* Stand-in of Paper's LifecycleEventType: makes the handler configuration the manager stores. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;

public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent,
        C extends LifecycleEventHandlerConfiguration<O>> {
    C newHandler(LifecycleEventHandler<? super E> handler);

    /**
     * Here its configuration is plain, lacking Paper's priority and monitor setters.
     */
    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, LifecycleEventHandlerConfiguration<O>> {
    }
}
