/*
 * Contract for a view holder: attach, show, hide, refresh, release and expose FlagBox state.
 */
package ui.callback;

import android.view.View;

import app.settings.FlagBox;

public interface ViewAdapter {

    void attachView(View view);

    void show();

    void hide();

    FlagBox getState();

    void release();

    void refresh();
}
