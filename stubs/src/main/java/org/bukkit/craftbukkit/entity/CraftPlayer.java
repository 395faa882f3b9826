/*
 * Stand-in server's player: a name with an offline-mode UUID, a 36-slot inventory whose slot 0 is
 * the main hand, the dialog on screen and the server-internal handle that the 1.21.6 bridge
 * reaches by reflection.
 */
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.PaperDialog;
import standin.Shown;
import standin.StandInServer;

public final class CraftPlayer implements Player, PlayerGameConnection {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final ItemStack[] slots = new ItemStack[36];
    private final ServerPlayer handle;
    private boolean online = true;
    private Shown open;

    public CraftPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = uuid(name);
        this.handle = new ServerPlayer(new ServerCommonPacketListenerImpl(packet -> {
            if (packet instanceof ClientboundShowDialogPacket show) show((Shown) show.dialog().value());
        }));
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public StandInServer server() {
        return server;
    }

    public Shown openDialog() {
        return open;
    }

    public void quit() {
        online = false;
        open = null;
    }

    public void show(Shown dialog) {
        open = dialog;
        dialog.print(name, server);
    }

    @Override
    public void showDialog(DialogLike dialog) {
        show(Shown.of((PaperDialog) dialog));
    }

    @Override
    public void closeDialog() {
        open = null;
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (!online) return null;
            ScheduledTask scheduled = new ScheduledTask() {
            };
            server.schedule(() -> {
                if (online) task.accept(scheduled);
                else if (retired != null) retired.run();
            });
            return scheduled;
        };
    }

    @Override
    public boolean isDead() {
        // Always false in this stub, whatever happens to the player.
        return false;
    }

    @Override
    public Location getLocation() {
        // A fresh default location on each call, not where the player stands.
        return new Location();
    }

    @Override
    public GameMode getGameMode() {
        // Fixed at survival in this stub, where Paper reports the player's real game mode.
        return GameMode.SURVIVAL;
    }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override
            public int firstEmpty() {
                for (int i = 0; i < slots.length; i++) if (slots[i] == null || slots[i].getType().isAir()) return i;
                return -1;
            }

            @Override
            public void setItem(int index, ItemStack item) {
                slots[index] = item == null ? null : item.clone();
            }

            @Override
            public ItemStack getItemInMainHand() {
                // Slot 0 always counts as the main hand here; Paper uses the player's selected
                // hotbar slot.
                return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
            }

            @Override
            public void setItemInMainHand(ItemStack item) {
                setItem(0, item);
            }
        };
    }

    public void printInventory() {
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && !slots[i].getType().isAir())
                server.print("[" + name + "]   slot " + i + (i == 0 ? " (hand)" : "") + ": " + Shown.item(slots[i]));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] chat: " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Shown.plain(message));
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The console has no speakers.
    }

    @Override
    public void saveData() {
        // The stand-in keeps inventories in memory only.
    }
}
