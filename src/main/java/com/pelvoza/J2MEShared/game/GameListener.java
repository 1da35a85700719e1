/*
 * Callback for Game events: landings and drops, started turns, and group removals.
 */
package com.pelvoza.J2MEShared.game;

public interface GameListener {
    public static final int EVENT_NONE=0;
    public static final int EVENT_MOVE=1;
    public static final int EVENT_DONE=2;

    void onEvent(Game game, int event);
}
