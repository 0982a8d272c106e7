package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for fullscreen windows and for telling external and wired displays apart by
 * flags, names and audio outputs.
 */
public abstract class DisplayClassifier {

    public static final List WIRELESS_KEYWORDS;

    public static final List WIRED_KEYWORDS;

    public static final List EXCLUDED_KEYWORDS;

    static {
        // "virtual", "overlay" and "scrcpy" also appear in the excluded list. That list is checked
        // first, so these names never count as wireless in isExternalDisplay.
        String[] wirelessNames = {"miracast", "wireless", "wi-fi", "wifi", "smart view", "smartview", "chromecast", "wfd", "virtual", "overlay", "scrcpy"};
        WIRELESS_KEYWORDS = StringUtils.listOf(wirelessNames);
        WIRED_KEYWORDS = StringUtils.listOf(new String[]{"hdmi", "usb", "external", "displayport", "dp", "monitor", "tv", "samsung dex", "dex"});
        EXCLUDED_KEYWORDS = StringUtils.listOf(new String[]{"virtual", "overlay", "scrcpy", "recorder", "screenrecord", "screen_record", "game booster", "game_booster", "link to windows", "your phone", "floating", "second space", "vdisplay"});
    }

    /**
     * Does nothing for a null window. The tag check means listeners go onto a decor view only
     * once, however often this is called.
     */
    public static final void enterFullscreen(Window window) {
        if (window != null) {
            MediaUtil.setDecorFitsSystemWindows(window, false);
            // 1792 is FLAG_LAYOUT_IN_SCREEN, FLAG_LAYOUT_NO_LIMITS and FLAG_FULLSCREEN combined.
            window.addFlags(1792);
            // Cutout mode exists from API 28. The changed attributes must be set back on the
            // window to take effect.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                LayoutUtil.applyCutoutMode(attributes);
                window.setAttributes(attributes);
            }
            SystemUiController systemUiController = new SystemUiController(4, window);
            systemUiController.apply();
            View decorView = window.getDecorView();
            // the tag marks decor views whose listeners are already installed
            Object tag = decorView.getTag(1262572097);
            Boolean bool = Boolean.TRUE;
            if (!StringUtils.areEqual(tag, bool)) {
                decorView.setTag(1262572097, bool);
                decorView.setOnApplyWindowInsetsListener(new InsetsListener(window));
                decorView.setOnSystemUiVisibilityChangeListener(new VisibilityListener(decorView, systemUiController));
            }
        }
    }

    /**
     * Returns true for a display that is on, not private, not the current or default one, and has
     * no excluded name. It must also be a presentation display, have a wired audio output, or have
     * a wired or wireless name.
     */
    public static final boolean isExternalDisplay(Context context, Display display, int currentDisplayId) {
        AudioManager audioManager;
        boolean hasWiredAudio;
        boolean matchesWired;
        // Id 0 is the default display, state 1 means off, and flag 4 marks a private display.
        if (display == null || display.getDisplayId() == currentDisplayId || display.getDisplayId() == 0 || display.getState() == 1 || (display.getFlags() & 4) != 0) {
            return false;
        }
        String name = display.getName();
        // A null name is treated as empty, so lower-casing cannot throw.
        if (name == null) {
            name = "";
        }
        String lowerCase = name.toLowerCase(Locale.ROOT);
        List excluded = EXCLUDED_KEYWORDS;
        if (excluded == null || !excluded.isEmpty()) {
            Iterator iterator = excluded.iterator();
            while (iterator.hasNext()) {
                if (StringUtil.contains(lowerCase, (String) iterator.next())) {
                    return false;
                }
            }
        }
        // presentation displays skip the audio and name checks
        if ((display.getFlags() & 8) == 0) {
            // This audio check is not tied to this display. Any wired output listed by
            // getDevices(2) is enough.
            Object systemService = context.getSystemService("audio");
            if (systemService instanceof AudioManager) {
                audioManager = (AudioManager) systemService;
            } else {
                audioManager = null;
            }
            if (audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(2);
                if (devices != null) {
                    int length = devices.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            hasWiredAudio = false;
                            break;
                        }
                        AudioDeviceInfo audioDeviceInfo = devices[index];
                        int type = audioDeviceInfo.getType();
                        int type2 = audioDeviceInfo.getType();
                        // HDMI, HDMI ARC, USB device and dock outputs, plus HDMI eARC on Android 12 and later
                        if (type == 9 || type2 == 10 || type2 == 11 || type2 == 13 || (Build.VERSION.SDK_INT >= 31 && type2 == 29)) {
                            hasWiredAudio = true;
                            break;
                        }
                        index++;
                    }
                    if (hasWiredAudio) {
                        return true;
                    }
                }
            }
            List wired = WIRED_KEYWORDS;
            if (wired == null || !wired.isEmpty()) {
                Iterator wiredIterator = wired.iterator();
                while (true) {
                    if (wiredIterator.hasNext()) {
                        if (StringUtil.contains(lowerCase, (String) wiredIterator.next())) {
                            matchesWired = true;
                            break;
                        }
                    } else {
                        matchesWired = false;
                        break;
                    }
                }
                if (matchesWired) {
                    return true;
                }
            }
            // Wireless names still count as external here. isWiredDisplay rejects them afterwards.
            List wireless = WIRELESS_KEYWORDS;
            if ((wireless == null || !wireless.isEmpty()) && !wireless.isEmpty()) {
                Iterator wirelessIterator = wireless.iterator();
                while (wirelessIterator.hasNext()) {
                    if (StringUtil.contains(lowerCase, (String) wirelessIterator.next())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Narrows isExternalDisplay. It rejects wireless names, then accepts a wired audio output, a
     * presentation flag or a wired name.
     */
    public static final boolean isWiredDisplay(ContextWrapper contextWrapper, Display display, int currentDisplayId) {
        AudioManager audioManager;
        String str;
        boolean isEmpty;
        if (!isExternalDisplay(contextWrapper, display, currentDisplayId) || display == null) {
            return false;
        }
        String name = display.getName();
        if (name == null) {
            name = "";
        }
        str = name.toLowerCase(Locale.ROOT);
        // This runs before the audio check, so a wireless-named display is refused even while a
        // wired audio output is present.
        List wireless = WIRELESS_KEYWORDS;
        if (wireless != null && wireless.isEmpty()) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        if (!isEmpty) {
            Iterator iterator = wireless.iterator();
            while (iterator.hasNext()) {
                if (StringUtil.contains(str, (String) iterator.next())) {
                    return false;
                }
            }
        }
        Object systemService = contextWrapper.getSystemService("audio");
        if (systemService instanceof AudioManager) {
            audioManager = (AudioManager) systemService;
        } else {
            audioManager = null;
        }
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(2);
            if (devices != null) {
                int length = devices.length;
                int index = 0;
                while (index < length) {
                    AudioDeviceInfo audioDeviceInfo = devices[index];
                    int type = audioDeviceInfo.getType();
                    int type2 = audioDeviceInfo.getType();
                    // HDMI, HDMI ARC, USB device and dock outputs, plus HDMI eARC on Android 12 and later
                    if (type == 9 || type2 == 10 || type2 == 11 || type2 == 13 || (Build.VERSION.SDK_INT >= 31 && type2 == 29)) {
                        return true;
                    }
                    index++;
                }
            }
        }
        if ((display.getFlags() & 8) == 0) {
            List wired = WIRED_KEYWORDS;
            if (wired != null && wired.isEmpty()) {
                return false;
            }
            Iterator wiredIterator = wired.iterator();
            while (wiredIterator.hasNext()) {
                if (StringUtil.contains(str, (String) wiredIterator.next())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
