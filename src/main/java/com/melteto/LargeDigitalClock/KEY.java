/*
 * Collects the string keys used to read and write the app's preference file, plus an int VERSION,
 * as static constants so every reader and writer spells a key the same way.
 */
package com.melteto.LargeDigitalClock;

final class KEY {
    static final int VERSION = 110;

    // keys for preference file
    static final String prefVersion = "prefVersion";
    /**
     * Each key's value equals its field name, so stored keys and code can be matched by a plain
     * text search; changing a value would leave data saved under the old key unread.
     */
    static final String clockSize = "clockSize";
    static final String dateSize = "dateSize";
    static final String clockColor = "clockColor";
    static final String dateColor = "dateColor";
    static final String backColor = "backColor";
    static final String brightness = "brightness";
    static final String glowSpread = "glowSpread";
    static final String outlineWidth = "outlineWidth";
    static final String outlineOnly = "outlineOnly";
    static final String fontId = "fontId";
    static final String formatId = "formatId";
    static final String clockOrientation = "clockOrientation";
    static final String clockMovable = "clockMovable";
    static final String hasSecond = "hasSecond";
    static final String hasDate = "hasDate";
    static final String hasWeekday = "hasWeekday";
    static final String hasAMPM = "hasAMPM";
    static final String hasAlarmIcon = "hasAlarmIcon";
    static final String hasBatteryIcon = "hasBatteryIcon";
    static final String hasSettingIcon = "hasSettingIcon";
    static final String hasScreenSaverIcon = "hasScreenSaverIcon";
    static final String screenSaverMode = "screenSaverMode";
    static final String screenOnBrightness = "screenOnBrightness";
    static final String normalBrightness = "normalBrightness";
    static final String sleepBrightness = "sleepBrightness";
    static final String nightBrightness = "nightBrightness";
    static final String ACLaunchable = "ACLaunchable";
}
