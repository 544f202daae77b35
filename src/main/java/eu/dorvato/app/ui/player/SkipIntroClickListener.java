package eu.dorvato.app.ui.player;

import android.view.View;

/**
 * Click listener for the skip button in PlayerActivity.
 */
class SkipIntroClickListener implements View.OnClickListener {
    final PlayerActivity playerActivity;

    SkipIntroClickListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onClick(View v) {
        // Delegates entirely to PlayerActivity, which decides what is skipped and when.
        playerActivity.skipIntroOrRecap();
    }
}
