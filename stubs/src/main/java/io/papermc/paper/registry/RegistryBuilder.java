/* Stand-in of Paper's RegistryBuilder. */
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
