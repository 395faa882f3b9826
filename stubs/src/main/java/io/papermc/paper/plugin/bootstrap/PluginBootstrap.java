/* Stand-in of Paper's PluginBootstrap: run by the server before the plug-in itself loads. */
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
