package com.bramerio.terpopuler.offline.terbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Names a missing class, then itself, as parents. */
    public static class Screen extends AndromoActivity {

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audioplayer_1581217216_31c66f1e44_activity_title);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.bramerio.terpopuler.offline.terbaru.Missing", Screen.class.getName()};
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentReachability().isReachable(this, "material");
        }
    }

    @Test
    public void startsWithThemeActionBarTitleAndUp() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertNotEquals(0, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        ActionBar actionBar = screen.getSupportActionBar();
        assertNotNull(actionBar);
        assertEquals("Popular Songs", actionBar.getTitle().toString());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void everyLayoutAndTheMenuInflate() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ViewStub stub = (ViewStub) screen.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        LinearLayout controls = (LinearLayout) screen.findViewById(R.id.music_controls);
        assertNotNull(controls.findViewById(R.id.seekbar));

        ViewGroup parent = (ViewGroup) screen.findViewById(R.id.contentAdLayout);
        LayoutInflater inflater = LayoutInflater.from(screen);
        int[] layouts = {R.layout.audio_track_info, R.layout.refresh_progress,
                R.layout.audio_list_row_audioplayer_1580905923_5563faf148,
                R.layout.audio_list_row_audioplayer_1580909660_e25816104b,
                R.layout.audio_list_row_audioplayer_1581217216_31c66f1e44};
        for (int layout : layouts) {
            assertNotNull(inflater.inflate(layout, parent, false));
        }

        Menu menu = new PopupMenu(screen, parent).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        assertNotNull(menu.findItem(R.id.shuffle_mode_off));
        assertNotNull(menu.findItem(R.id.repeat_mode_single));
    }
}
