/*
 * Stand-in server: one lifecycle event type, named so that handlers registered for it can be found
 * and run when the server fires it.
 */
package standin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public record EventType<O extends LifecycleEventOwner, E extends LifecycleEvent>(String name)
        implements LifecycleEventType.Prioritizable<O, E> {

    /** A handler together with the name of the event type it was registered for. */
    public record Handler<O extends LifecycleEventOwner>(String type, LifecycleEventHandler<LifecycleEvent> run)
            implements LifecycleEventHandlerConfiguration<O> {
    }

    @Override
    @SuppressWarnings("unchecked")
    public LifecycleEventHandlerConfiguration<O> newHandler(LifecycleEventHandler<? super E> handler) {
        return new Handler<>(name, event -> ((LifecycleEventHandler<LifecycleEvent>) handler).run(event));
    }
}
