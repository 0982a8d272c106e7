/*
 * Static helpers for secondary screens. One puts a window into edge-to-edge fullscreen and
 * installs insets and visibility listeners once per decor view. Two others decide, from display
 * flags, lower-cased name keywords and the audio output devices, whether a display counts as
 * external and, within that, as wired. isWiredDisplay calls isExternalDisplay first, so its checks
 * only narrow that result. The keyword lists are fixed at class load and matched as substrings.
 */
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class DisplayClassifier {

    public static final List<String> WIRELESS_KEYWORDS;

    public static final List<String> WIRED_KEYWORDS;

    public static final List<String> EXCLUDED_KEYWORDS;

    static {
        // "virtual", "overlay" and "scrcpy" sit in both the wireless and the excluded lists.
        // Exclusion is checked first, so names holding them never pass isExternalDisplay.
        String[] wirelessNames = {"miracast", "wireless", "wi-fi", "wifi", "smart view", "smartview", "chromecast", "wfd", "virtual", "overlay", "scrcpy"};
        WIRELESS_KEYWORDS = Arrays.asList(wirelessNames);
        WIRED_KEYWORDS = Arrays.asList(new String[]{"hdmi", "usb", "external", "displayport", "dp", "monitor", "tv", "samsung dex", "dex"});
        EXCLUDED_KEYWORDS = Arrays.asList(new String[]{"virtual", "overlay", "scrcpy", "recorder", "screenrecord", "screen_record", "game booster", "game_booster", "link to windows", "your phone", "floating", "second space", "vdisplay"});
    }

    /**
     * Does nothing for a null window. Otherwise the flags, cutout mode and system UI state are
     * reapplied on every call, while the listeners below are attached only on the first call for a
     * given decor view.
     */
    public static final void enterFullscreen(Window window) {
        if (window != null) {
            MediaUtil.setDecorFitsSystemWindows(window, false);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // On API 28 and later the attributes are changed by the cutout helper and written back
            // with setAttributes so that the window applies them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                LayoutUtil.applyCutoutMode(attributes);
                window.setAttributes(attributes);
            }
            SystemUiController systemUiController = new SystemUiController(window);
            systemUiController.apply();
            View decorView = window.getDecorView();
            // the tag marks decor views whose listeners are already installed
            Object tag = decorView.getTag(1262572097);
            if (!Objects.equals(tag, Boolean.TRUE)) {
                decorView.setTag(1262572097, Boolean.TRUE);
                decorView.setOnApplyWindowInsetsListener(new InsetsListener(window));
                // Because of the tag guard, both listeners keep the window and the controller from
                // the first call on this decor view.
                decorView.setOnSystemUiVisibilityChangeListener(new VisibilityListener(decorView, systemUiController));
            }
        }
    }

    /**
     * Returns false for null, the caller's own display, the default display, displays that are off
     * or private, and names holding an excluded keyword. Presentation displays then pass; others
     * pass on any wired audio output or on a wired or wireless name keyword. For example, "HDMI
     * Screen" lower-cases to "hdmi screen" and matches "hdmi".
     */
    public static final boolean isExternalDisplay(Context context, Display display, int currentDisplayId) {
        AudioManager audioManager;
        if (display == null || display.getDisplayId() == currentDisplayId || display.getDisplayId() == Display.DEFAULT_DISPLAY || display.getState() == Display.STATE_OFF || (display.getFlags() & Display.FLAG_PRIVATE) != 0) {
            return false;
        }
        String name = display.getName();
        if (name == null) {
            name = "";
        }
        // Locale.ROOT keeps lower-casing independent of the device language, so keyword matching
        // behaves the same everywhere.
        String lowerCase = name.toLowerCase(Locale.ROOT);
        for (String keyword : EXCLUDED_KEYWORDS) {
            if (lowerCase.contains(keyword)) {
                return false;
            }
        }
        // presentation displays skip the audio and name checks
        if ((display.getFlags() & Display.FLAG_PRESENTATION) == 0) {
            // This audio check is not tied to this display. Any wired output listed by
            // getDevices(GET_DEVICES_OUTPUTS) is enough.
            Object systemService = context.getSystemService("audio");
            if (systemService instanceof AudioManager) {
                audioManager = (AudioManager) systemService;
            } else {
                audioManager = null;
            }
            if (audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                if (devices != null) {
                    for (AudioDeviceInfo audioDeviceInfo : devices) {
                        int type = audioDeviceInfo.getType();
                        // HDMI, HDMI ARC, USB device and dock outputs, plus HDMI eARC on Android 12 and later
                        if (type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC || type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_DOCK
                                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_HDMI_EARC)) {
                            return true;
                        }
                    }
                }
            }
            // Matching is by substring, so short keywords such as "dp", "tv" or "dex" also match
            // inside longer words in a name.
            for (String keyword : WIRED_KEYWORDS) {
                if (lowerCase.contains(keyword)) {
                    return true;
                }
            }
            // Wireless names also count as external here; only isWiredDisplay separates them out.
            for (String keyword : WIRELESS_KEYWORDS) {
                if (lowerCase.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Narrows isExternalDisplay. A wireless keyword in the name rejects the display; then any
     * wired audio output accepts it; then presentation displays pass while others need a wired
     * keyword. Example: "Wireless Display" is external by its keyword but not wired.
     */
    public static final boolean isWiredDisplay(ContextWrapper contextWrapper, Display display, int currentDisplayId) {
        AudioManager audioManager;
        if (!isExternalDisplay(contextWrapper, display, currentDisplayId) || display == null) {
            return false;
        }
        String name = display.getName();
        if (name == null) {
            name = "";
        }
        String lowerCase = name.toLowerCase(Locale.ROOT);
        // Checked before the audio scan, so a wireless name is rejected even while an HDMI or USB
        // output is present.
        for (String keyword : WIRELESS_KEYWORDS) {
            if (lowerCase.contains(keyword)) {
                return false;
            }
        }
        Object systemService = contextWrapper.getSystemService("audio");
        if (systemService instanceof AudioManager) {
            audioManager = (AudioManager) systemService;
        } else {
            audioManager = null;
        }
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null) {
                for (AudioDeviceInfo audioDeviceInfo : devices) {
                    int type = audioDeviceInfo.getType();
                    // HDMI, HDMI ARC, USB device and dock outputs, plus HDMI eARC on Android 12 and later
                    if (type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC || type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_DOCK
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_HDMI_EARC)) {
                        return true;
                    }
                }
            }
        }
        // Unlike in isExternalDisplay, presentation displays reach this test only after the audio
        // scan finds no wired output, and then pass without a name check.
        if ((display.getFlags() & Display.FLAG_PRESENTATION) == 0) {
            for (String keyword : WIRED_KEYWORDS) {
                if (lowerCase.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
