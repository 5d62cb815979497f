package com.calderio.colorful.constants;

/**
 * Global interface.
 * Contains constants used throughout the application.
 */
public interface Global {

    // Preference keys
    String CUSTOM_COLOR_LIST = "custom_color_list"; // Key for custom color list preferences
    String CUSTOM_DEGREE_LIST = "custom_degree_list"; // Key for custom degree list preferences
    String FIRST_ENTER = "first_enter"; // Key to check if it's the first entry into the app
    String FIRST_BULLETIN = "first_bulletin"; // Key for the first bulletin notification
    String IS_AUTO_CONNECT = "is_auto_connect"; // Key for auto-connect settings

    // Device name filters
    String NAME_BROADCAST_FILTER = "ELK_"; // Filter for broadcast device names
    String NAME_FILTER = "ELK-"; // Filter for device names
    String NAME_WAVY_FILTER = "ELK~"; // Filter for wavy device names

    // Additional features
    String RGB_PLAY = "rgbPlay"; // Key for RGB play feature
    String SharedPreferencesKey = "SmartLedApp"; // Key for shared preferences
    String SKIN = "skin"; // Key for skin settings

    // Channels
    String DUO_CO_STRIP_CHANNEL = "duoCoStrip"; // Channel for duo-colored strip
    String NOWYEY_CHANNEL = "nowyey"; // Channel for Nowyey devices
    String SMARTLED_CHANNEL = "smartled"; // Channel for Smart LED devices
    String SMARTLED_NEW_CHANNEL = "smartledNew"; // Channel for new Smart LED devices
    String STAR_LIGHT_CHANNEL = "astronautLamp"; // Channel for astronaut lamp devices
}
