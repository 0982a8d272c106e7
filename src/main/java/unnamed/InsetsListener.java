/*
 * Keeps a window immersive. Whenever insets arrive with the system bars visible, it hides them
 * through the window's insets controller. It then hands the insets to the view's default handling,
 * so layout still happens.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides the system bars again when new insets show them, then applies the insets as usual.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    public final Window window;

    public InsetsListener(Window window) {
        this.window = window;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // WindowInsets.Type and the insets controller need API 30; on older versions only the
        // default handling runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets.isVisible(WindowInsets.Type.systemBars())) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
        return view.onApplyWindowInsets(insets);
    }
}
