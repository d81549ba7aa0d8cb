package e8;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.miroro.beetv.PlayerActivity;

/** Hides the control row together with the controller. */
public final class v_2 implements PlayerView.ControllerVisibilityListener {

    private final PlayerActivity activity;

    public v_2(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        if (visibility != View.VISIBLE) {
            activity.controlLayout.setVisibility(View.GONE);
        }
    }
}
