/*
 * Drives the year and name lists over the downloaded English sample: their spinner filters, the
 * dubl preference that shows or hides duplicate dates, querying again after a pause, and the "Last
 * read" word that reopens a bookmark. Each test gets a screen through open, which downloads and
 * presses a menu button. It then reads rows with column after choose has waited for the list to be
 * laid out.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {

    <T extends Activity> T open(int button, Class<T> type) {
        MainActivity main = download(0);
        main.findViewById(button).performClick();
        return next(main, type);
    }

    /**
     * Joins one text view of every row that has a child view, so rows not yet laid out are missed;
     * choose waits until all rows have one.
     */
    static String column(ListView list, int id) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            all.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(' ');
        }
        return all.toString().trim();
    }

    static ListView choose(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        ListView list = filled(a, R.id.lvMain);
        // filled only waits for a non-empty adapter; this extra wait makes the child count match
        // the data, so column sees every row.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    @Test
    public void byYearFiltersAndOpens() {
        ActivityYear years = open(R.id.BtnYear, ActivityYear.class);
        assertEquals("47-0412 53-0608A 65-1127", column(filled(years, R.id.lvMain), R.id.tvDate));
        Spinner spinner = years.findViewById(R.id.date_spin);
        // Four entries: the whole range first, then one per year, so position 3 is 1965 and
        // position 2 is 1953.
        assertEquals(4, spinner.getCount());
        assertEquals("1947-1965", spinner.getItemAtPosition(0));
        ListView list = choose(years, R.id.date_spin, 3);
        assertEquals("65-1127", column(list, R.id.tvDate));
        // With dubl unset, 1953 shows only 53-0608A, and its duplicate 53-0608A-2 is left out.
        assertEquals("53-0608A", column(choose(years, R.id.date_spin, 2), R.id.tvDate));
        assertEquals("47-0412 53-0608A 65-1127", column(choose(years, R.id.date_spin, 0), R.id.tvDate));
        // The extras carry the date and "date name", the same form the Last read bookmark stores
        // in Name0.
        shadowOf(list = choose(years, R.id.date_spin, 3)).performItemClick(0);
        Intent intent = shadowOf(years).getNextStartedActivity();
        assertEquals("65-1127", intent.getStringExtra("Date"));
        assertEquals("65-1127 Hope For Tomorrow", intent.getStringExtra("Name"));
    }

    @Test
    public void byNameFiltersAndOpens() {
        ActivityName names = open(R.id.BtnName, ActivityName.class);
        assertEquals("Faith In Small Things Hope For Tomorrow Light On The Path",
                column(filled(names, R.id.lvMain), R.id.tvName));
        Spinner spinner = names.findViewById(R.id.year_spin);
        // The entries are az, then F, H and L, so position 2 picks H and position 3, used in later
        // tests, picks L.
        assertEquals(app.getString(R.string.az), spinner.getItemAtPosition(0));
        assertEquals("H", spinner.getItemAtPosition(2));
        ListView list = choose(names, R.id.year_spin, 2);
        assertEquals("Hope For Tomorrow", column(list, R.id.tvName));
        shadowOf(list).performItemClick(0);
        assertEquals("65-1127", next(names, SermonsActivity.class).DateSermons);
    }

    @Test
    public void duplicatesFollowTheDublSetting() {
        // With dubl true, 53-0608A-2 shows in every list and a search for "lantern" counts one
        // hit; with it false, that search returns to the form, as when nothing is found.
        prefs().edit().putBoolean("dubl", true).commit();
        ActivityYear years = open(R.id.BtnYear, ActivityYear.class);
        assertEquals("47-0412 53-0608A 53-0608A-2 65-1127", column(filled(years, R.id.lvMain), R.id.tvDate));
        assertEquals("53-0608A 53-0608A-2", column(choose(years, R.id.date_spin, 2), R.id.tvDate));
        // Built without an intent, the name screen reads the same preferences and database that
        // the download left.
        ActivityName names = Robolectric.buildActivity(ActivityName.class).setup().get();
        assertEquals("53-0608A 53-0608A-2", column(choose(names, R.id.year_spin, 3), R.id.tvDate));
        Intent lantern = new Intent(app, SermonsSearch.class).putExtra("SearchText", "lantern");
        SermonsSearch found = Robolectric.buildActivity(SermonsSearch.class, lantern).setup().get();
        assertEquals("(1)", ((TextView) found.findViewById(R.id.ResultCount)).getText().toString());

        prefs().edit().putBoolean("dubl", false).commit();
        names = Robolectric.buildActivity(ActivityName.class).setup().get();
        assertEquals("53-0608A", column(choose(names, R.id.year_spin, 3), R.id.tvDate));
        SermonsSearch none = Robolectric.buildActivity(SermonsSearch.class, lantern).setup().get();
        assertEquals(Search.class.getName(), started(none));
    }

    @Test
    public void listsQueryAgainAfterLeaving() {
        ActivityYear years = open(R.id.BtnYear, ActivityYear.class);
        filled(years, R.id.lvMain);
        // Spinner choices made after a pause and resume must still return rows.
        leaveAndReturn(years);
        assertEquals("65-1127", column(choose(years, R.id.date_spin, 3), R.id.tvDate));
        ActivityName names = Robolectric.buildActivity(ActivityName.class).setup().get();
        filled(names, R.id.lvMain);
        leaveAndReturn(names);
        assertEquals("Hope For Tomorrow", column(choose(names, R.id.year_spin, 2), R.id.tvName));
    }

    @Test
    public void lastReadReopensTheBookmark() {
        ActivityYear years = open(R.id.BtnYear, ActivityYear.class);
        assertEquals("Last read", tapWord(years, R.id.lastSermWord));
        // Before any bookmark exists, the tap only shows the blhis text followed by 0, English's
        // language number.
        assertEquals(app.getString(R.string.blhis) + 0, ShadowToast.getTextOfLatestToast());
        // Bookmark keys end in the language number, 0 here; position0 = 1 must select the second
        // paragraph.
        prefs().edit().putString("Date0", "65-1127").putString("Name0", "65-1127 Hope For Tomorrow").putInt("position0", 1).commit();
        for (Activity list : new Activity[]{years, Robolectric.buildActivity(ActivityName.class).setup().get()}) {
            // The year screen and the name screen each lay their own word over the button.
            assertEquals("Last read", tapWord(list, list == years ? R.id.lastSermWord : R.id.lastSermNWord));
            SermonsActivity sermon = next(list, SermonsActivity.class);
            assertEquals("65-1127", SermonsActivity.DateSermons);
            assertEquals("65-1127 Hope For Tomorrow", ((TextView) sermon.findViewById(R.id.sermonsName)).getText().toString());
            assertEquals(1, filled(sermon, R.id.lvMain).getSelectedItemPosition());
        }
    }
}
