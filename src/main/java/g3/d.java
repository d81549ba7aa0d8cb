package g3;

import android.view.View;

import com.miroro.beetv.PlayerActivity;
import com.miroro.beetv.SettingsDialog;

/** Buttons of PlayerActivity: 7 opens the settings once. */
public final class d implements View.OnClickListener {

    private final int job;
    private final PlayerActivity activity;

    public d(int job, PlayerActivity activity) {
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (job) {
            case 7:
                activity.showFragmentOnce(new SettingsDialog(), "settings");
                break;
        }
    }
}
