/*
 * Downloads English, opens this list from the menu, and checks that it holds the three recorded
 * sermons, including the duplicate 53-0608A-2 but not 53-0608A, and that tapping one opens its
 * sermon with the player visible.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class AudioTest extends AppTest {

    @Test
    public void listsRecordingsAndOpensThePlayer() {
        MainActivity main = download(0);
        main.findViewById(R.id.BtnAudio).performClick();
        Audio audio = next(main, Audio.class);
        ListView list = filled(audio, R.id.lvMain);
        assertEquals("47-0412 53-0608A-2 65-1127", ListsTest.column(list, R.id.tvDate));
        shadowOf(list).performItemClick(1);
        SermonsActivity sermon = next(audio, SermonsActivity.class);
        assertEquals("53-0608A-2", SermonsActivity.DateSermons);
        assertEquals(View.VISIBLE, sermon.findViewById(R.id.mPlayer).getVisibility());
    }
}
