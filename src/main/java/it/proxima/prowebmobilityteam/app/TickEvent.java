/*
 * Immutable event that carries one action string, fixed at construction.
 */
package it.proxima.prowebmobilityteam.app;

public class TickEvent {
    public final String action;

    public TickEvent(String action) {
        this.action = action;
    }
}
