/*
 * Opens sermons from the year list of the English sample and checks reading, copying, the
 * per-language bookmark and the audio player. read downloads, taps a row in ActivityYear and
 * builds SermonsActivity from the intent that row started. It returns the controller so a test can
 * run pause, stop and destroy, which write the bookmark. The player test uses Robolectric's fake
 * MediaPlayer, whose media is registered by URL before the screen starts.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SermonsActivityTest extends AppTest {
    /**
     * Recordings are looked up as this prefix plus the date and ".mp3".
     */
    static final String AUDIO = "http://www.sermon-audio.example/message/mp3/";

    /** Opens a sermon from the year list, as a tap does. */
    ActivityController<SermonsActivity> read(int row) {
        MainActivity main = download(0);
        main.findViewById(R.id.BtnYear).performClick();
        ActivityYear years = next(main, ActivityYear.class);
        shadowOf(filled(years, R.id.lvMain)).performItemClick(row);
        Intent intent = shadowOf(years).getNextStartedActivity();
        return Robolectric.buildActivity(SermonsActivity.class, intent).setup();
    }

    @Test
    public void readCopyAndBookmarkPerLanguage() {
        // Keys ending in 1 belong to language 1, so the English screen must start at position 0
        // and leave Mp31 alone.
        prefs().edit().putString("Date1", "47-0412").putInt("Mp31", 20000).commit();
        ActivityController<SermonsActivity> controller = read(0);
        SermonsActivity sermon = controller.get();
        assertEquals(0, sermon.posMpS);
        assertEquals("47-0412 Faith In Small Things", ((TextView) sermon.findViewById(R.id.sermonsName)).getText().toString());
        ListView list = filled(sermon, R.id.lvMain);
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping a paragraph copies its id, two spaces, its text, and the title in brackets.
        assertEquals("E-2  A mustard seed of faith can grow into a great tree.(47-0412 Faith In Small Things)",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        controller.pause().stop().destroy();
        assertEquals("47-0412", prefs().getString("Date0", ""));
        assertEquals("47-0412 Faith In Small Things", prefs().getString("Name0", ""));
        assertEquals(20000, prefs().getInt("Mp31", 0));
    }

    @Test
    public void playerPlaysPausesSeeksAndRestores() {
        // 125000 ms long with a 1000 ms preparation delay; ASSERT makes any call in a wrong player
        // state fail the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + "47-0412.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 1000));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // An English bookmark on this date with Mp30 at 20000 makes the player start from 20 s.
        prefs().edit().putString("Date0", "47-0412").putInt("Mp30", 20000).commit();
        ActivityController<SermonsActivity> controller = read(0);
        SermonsActivity sermon = controller.get();
        assertEquals(View.VISIBLE, sermon.findViewById(R.id.mPlayer).getVisibility());
        assertEquals(View.GONE, sermon.findViewById(R.id.btnPause).getVisibility());
        sermon.findViewById(R.id.btnResume).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(sermon.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, sermon.findViewById(R.id.btnPause).getVisibility());
        // tx2 shows 125000 ms as 2:5, with the seconds unpadded; tx1 shows 0:25, which is 20 s
        // restored plus about 5 s played once the 1 s preparation ends within the 6 s idle.
        assertEquals("2:5", ((TextView) sermon.findViewById(R.id.tx2)).getText().toString());
        assertEquals("0:25", ((TextView) sermon.findViewById(R.id.tx1)).getText().toString());

        SeekBar bar = sermon.findViewById(R.id.progressControl);
        bar.setProgress(60000);
        // Only the lifting of the finger is sent; it makes the screen seek to the bar's 60000.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(60000, sermon.mediaPlayer.getCurrentPosition());

        sermon.findViewById(R.id.btnPause).performClick();
        assertFalse(sermon.mediaPlayer.isPlaying());
        controller.pause().stop().destroy();
        // Destroy saves the paused player's position under the English key.
        assertEquals(60000, prefs().getInt("Mp30", 0));
    }

    @Test
    public void noRecordingHidesThePlayer() {
        // Row 1 is 53-0608A, which has no recording.
        SermonsActivity sermon = read(1).get();
        assertEquals("53-0608A", SermonsActivity.DateSermons);
        assertEquals(View.INVISIBLE, sermon.findViewById(R.id.mPlayer).getVisibility());
    }
}
