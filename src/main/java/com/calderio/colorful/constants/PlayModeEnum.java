package com.calderio.colorful.constants;

/**
 * Play modes of PlayService: LOOP steps through the list, SHUFFLE picks a random song, SINGLE
 * repeats the current one.
 */
public enum PlayModeEnum {
    LOOP,
    SHUFFLE,
    SINGLE
}
