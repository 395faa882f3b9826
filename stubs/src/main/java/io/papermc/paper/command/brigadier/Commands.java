/* Stand-in of Paper's Commands registrar: registers a BasicCommand under a label and aliases. */
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

public interface Commands extends Registrar {
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
