/*
 * Puts a window into sticky immersive mode. It always uses the legacy system UI flags, and from
 * API 30 it also uses WindowInsetsController. apply can be called again whenever the bars
 * reappear, as VisibilityListener does.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides a window's system bars immersively: they come back only transiently on a swipe.
 */
public final class SystemUiController {

    public final Window window;

    public SystemUiController(Window window) {
        this.window = window;
    }

    @SuppressWarnings("deprecation")
    public final void apply() {
        View decorView = window.getDecorView();
        // LAYOUT_STABLE together with the two LAYOUT_ flags lays content out as if the bars were
        // gone, so the layout does not jump when they show or hide. IMMERSIVE_STICKY lets a swipe
        // show the bars only briefly, without clearing the hide flags.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // getInsetsController exists only from API 30 (R), so older devices rely on the flags
        // above alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            // The controller may be null; in that case the flags above are the only effect.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
