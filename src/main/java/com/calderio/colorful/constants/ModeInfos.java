package com.calderio.colorful.constants;

/**
 * ModeInfos interface.
 * It contains constants related to different modes used in the application.
 */
public interface ModeInfos {

    // Total count of modes available in the app
    int count = 5;

    // Mode identifiers corresponding to different functionalities
    int color_change = 0;    // Mode for changing colors
    int mode_change = 1;     // Mode for changing modes
    int local_music = 2;     // Mode for playing local music files
    int streaming = 3;       // Mode for streaming music or media
    int timing = 4;          // Mode for timing-related functionalities
}
