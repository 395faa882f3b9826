/* Stand-in of Paper's RegistryBuilderFactory: hands out an empty builder. */
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
