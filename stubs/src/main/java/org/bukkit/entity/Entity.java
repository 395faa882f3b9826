/* Stand-in of Paper's org.bukkit.entity.Entity: the members ForgeMarket calls. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;

public interface Entity {
    EntityScheduler getScheduler();

    boolean isDead();

    Location getLocation();
}
