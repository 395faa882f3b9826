/*
 * Runs before the plugin loads. On servers with the Paper dialog API it registers the
 * pause-screen and Quick Actions entry that opens the marketplace; on older servers it does
 * nothing, and the dialog classes are never loaded.
 */
package com.caltalin.market;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

public final class ForgeMarketBootstrap implements PluginBootstrap {
    @Override
    public void bootstrap(BootstrapContext context) {
        if (DialogUi.paperApiAvailable()) PaperDialogUi.registerEntry(context);
    }
}
