/* Stand-in of Paper's org.bukkit.entity.Player: an Adventure audience with the members ForgeMarket calls. */
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, Audience {
    void playSound(Location location, Sound sound, float volume, float pitch);

    void saveData();
}
