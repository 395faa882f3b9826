/* Stand-in of Paper's PostFlattenTagRegistrar: adds registry entries to a tag. */
package io.papermc.paper.tag;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.tag.TagKey;

import java.util.Collection;

public interface PostFlattenTagRegistrar<T> extends Registrar {
    void addToTag(TagKey<T> tagKey, Collection<TypedKey<T>> values);
}
