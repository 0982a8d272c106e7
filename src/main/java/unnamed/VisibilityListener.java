/*
 * Re-applies the controller's immersive setup whenever a visibility change reports the fullscreen
 * flag cleared, meaning the status bar is showing again. It holds the decor view as well as the
 * controller it calls back.
 */
package unnamed;

import android.view.View;

/**
 * When the system bars are shown again, the controller hides them again.
 */
@SuppressWarnings("deprecation")
public final class VisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final View decorView;

    public final SystemUiController controller;

    public VisibilityListener(View decorView, SystemUiController controller) {
        this.decorView = decorView;
        this.controller = controller;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Only FULLSCREEN is tested, so a change that leaves it set, such as the navigation bar
        // alone reappearing, does not trigger a re-hide.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            controller.apply();
        }
    }
}
