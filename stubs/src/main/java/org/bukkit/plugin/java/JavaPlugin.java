/*
 * Stand-in of Paper's org.bukkit.plugin.java.JavaPlugin: data folder, config.yml, logger, enabled
 * state and lifecycle manager of one plug-in, set up by PluginClassLoader.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private LifecycleEventManager<Plugin> lifecycle;
    private YamlConfiguration config;
    private boolean enabled;

    void init(Server server, String name, File dataFolder, LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.lifecycle = lifecycle;
    }

    void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    /** Copies the bundled config.yml into the data folder once; an existing file is kept. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A missing bundled config.yml is skipped silently, where Paper's saveResource throws
            // IllegalArgumentException.
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            try {
                // Unlike Paper, the bundled config.yml is not set as defaults, so absent keys get
                // only the caller's default.
                if (file.exists()) config.load(file);
            } catch (Exception e) {
                getLogger().severe("Cannot load config.yml: " + e.getMessage());
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            ((YamlConfiguration) getConfig()).save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
