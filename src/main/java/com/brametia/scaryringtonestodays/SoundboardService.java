/*
 * Supplies the five command actions AudioService asks for through its getters, each returning one
 * of the constants below, which all share the soundboard.action prefix.
 */
package com.brametia.scaryringtonestodays;

/**
 * The soundboards' player: AudioService under its own action strings, so the two players take
 * only their own commands.
 */
public class SoundboardService extends AudioService {
    /**
     * Public so that intents meant for this player can carry them as their action; each getter
     * returns its constant unchanged.
     */
    public static final String ACTION_PLAY = "com.brametia.scaryringtonestodays.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.brametia.scaryringtonestodays.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.brametia.scaryringtonestodays.soundboard.action.STOP";
    public static final String ACTION_NEXT = "com.brametia.scaryringtonestodays.soundboard.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.brametia.scaryringtonestodays.soundboard.action.PREVIOUS";

    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
