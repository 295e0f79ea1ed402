package com.brametia.scaryringtonestodays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The joined screens the screen tests run over. To add a screen, uncomment its line; the lines
 * stand apart so that branches adding different screens merge without conflicts.
 */
final class ScreenList {

    /** Soundboards: they bind SoundboardService. */
    static final Class<?>[] SOUNDBOARDS = {
            Audio229113.class,

            Audio229114.class,

            Audio229115.class,

            Audio229116.class,

            Audio229117.class,

            Audio229118.class,

            Audio229121.class,

            Audio229128.class,

            Audio229130.class,

            Audio229131.class,

            Audio229132.class,

            Audio229133.class,

            Audio229134.class,

            Audio229136.class,

            Audio229138.class,

            Audio229140.class,

            Audio229142.class,

            Audio229143.class,

            Audio229156.class,

            Audio229157.class,

            Audio229158.class,

            Audio229159.class,

            Audio229160.class,

            Audio229161.class,

            Audio229162.class,

            Audio229165.class,

            Audio229166.class,
    };

    /** Audio players: they bind AudioService and have the control bar. */
    static final Class<?>[] PLAYERS = {
            Audio229139.class,

            Audio338544.class,

            Audio338546.class,

            Audio338547.class,

            Audio338548.class,

            Audio338550.class,

            Audio338551.class,

            Audio338552.class,

            Audio338555.class,

            Audio338556.class,

            Audio338557.class,

            Audio338558.class,
    };

    /**
     * Linear scan of PLAYERS by class identity. A class listed only in SOUNDBOARDS, or in neither
     * array, gives false.
     */
    static boolean isPlayer(Class<?> screen) {
        return Arrays.asList(PLAYERS).contains(screen);
    }

    /** Parameters for a test over every screen. */
    static List<Object[]> all() {
        // Players come first, then soundboards. Each entry is {simple name, class}, and the name
        // fills the "{0}" in each test's name.
        List<Object[]> list = new ArrayList<>();
        list.addAll(players());
        for (Class<?> screen : SOUNDBOARDS)
            list.add(new Object[] { screen.getSimpleName(), screen });
        return list;
    }

    /** Parameters for a test over the audio players. */
    static List<Object[]> players() {
        // A fresh list and fresh arrays on every call, so a caller that filters or edits the
        // result never touches PLAYERS.
        List<Object[]> list = new ArrayList<>();
        for (Class<?> screen : PLAYERS)
            list.add(new Object[] { screen.getSimpleName(), screen });
        return list;
    }
}
