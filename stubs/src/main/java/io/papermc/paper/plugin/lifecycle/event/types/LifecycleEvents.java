/* Stand-in of Paper's LifecycleEvents: the command and tag events the stand-in server fires. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import standin.EventType;

public final class LifecycleEvents {
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new EventType<>("commands");
    public static final TagEventTypeProvider TAGS = new TagEventTypeProvider() {
        @Override
        public <T> EventType<io.papermc.paper.plugin.bootstrap.BootstrapContext,
                ReloadableRegistrarEvent<io.papermc.paper.tag.PostFlattenTagRegistrar<T>>> postFlatten(
                io.papermc.paper.registry.RegistryKey<T> registryKey) {
            return new EventType<>("tags/" + registryKey);
        }
    };

    private LifecycleEvents() {
    }
}
