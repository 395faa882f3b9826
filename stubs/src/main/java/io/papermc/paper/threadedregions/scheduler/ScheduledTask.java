/* Stand-in of Paper's ScheduledTask. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
