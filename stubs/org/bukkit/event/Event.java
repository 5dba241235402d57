// Stand-in for the Bukkit API (org.bukkit.event.Event): something the server fires to listeners.
package org.bukkit.event;

public abstract class Event {
}
