/* Stand-in of Paper's Registrar. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
