/*
 * Exercises the search form and the SermonsSearch results over the downloaded English sample: the
 * extras the form sends, the four match modes and the text each marks, pages of 50, copying a
 * pressed row, opening a paragraph, and the return to the form when nothing is found. search fills
 * the form and presses a radio button by mode index. highlighted reads back the text under the
 * colour spans of one result row.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends AppTest {

    /** Runs a search from the form, as the user does after a download. */
    SermonsSearch search(String text, int mode) {
        Search form = next(menu(R.id.BtnSearch), Search.class);
        ((EditText) form.findViewById(R.id.SearchText)).setText(text);
        // Mode index 0 to 3 picks S1 to S4, which the results receive as SearchOption 0 to 3; for
        // example, S3 gives 2.
        form.findViewById(new int[]{R.id.S1, R.id.S2, R.id.S3, R.id.S4}[mode]).performClick();
        form.findViewById(R.id.StartSearch).performClick();
        return next(form, SermonsSearch.class);
    }

    MainActivity menu(int button) {
        MainActivity main = download(0);
        main.findViewById(button).performClick();
        return main;
    }

    /**
     * Concatenates the text of every ForegroundColorSpan with no separator, so two marked words
     * read as one, e.g. "greattree".
     */
    static String highlighted(ListView list, int row) {
        CharSequence text = ((TextView) list.getChildAt(row).findViewById(R.id.sermonsParS)).getText();
        Spanned spanned = (Spanned) text;
        StringBuilder marked = new StringBuilder();
        for (ForegroundColorSpan span : spanned.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            marked.append(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)));
        }
        return marked.toString();
    }

    @Test
    public void formSendsTextModeAndKeepsDubl() {
        Search form = next(menu(R.id.BtnSearch), Search.class);
        ((EditText) form.findViewById(R.id.SearchText)).setText("seed");
        form.findViewById(R.id.S3).performClick();
        // The box click stores dubl true in preferences rather than in the intent.
        form.findViewById(R.id.DoubleBox).performClick();
        // The tap lands on the word laid over the button, which must start the search just as the
        // button does.
        assertEquals("Search", tapWord(form, R.id.StartSearchWord));
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals("seed", intent.getStringExtra("SearchText"));
        assertEquals(2, intent.getIntExtra("SearchOption", -1));
        assertEquals(true, prefs().getBoolean("dubl", false));
    }

    @Test
    public void resultsCopyAndOpenTheParagraph() {
        SermonsSearch results = search("faith", 0);
        assertEquals("(1)", ((TextView) results.findViewById(R.id.ResultCount)).getText().toString());
        ListView list = filled(results, R.id.lvMainS);
        assertEquals("faith", highlighted(list, 0));
        shadowOf(list).performItemClick(0);
        SermonsActivity sermon = next(results, SermonsActivity.class);
        assertEquals("47-0412", SermonsActivity.DateSermons);
        // Row 1 is E-2, the paragraph that holds "faith".
        assertEquals(1, filled(sermon, R.id.lvMain).getSelectedItemPosition());
    }

    @Test
    public void longPressCopiesThePressedRow() {
        ListView list = filled(search("light", 0), R.id.lvMainS);
        // The long press copies the paragraph, two spaces, then the sermon name in brackets.
        list.showContextMenuForChild(list.getChildAt(1));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("E-2 A lamp gives light to everyone in the house.  (Light On The Path)",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pagesOfFifty() {
        SermonsSearch results = search("light", 0);
        ListView list = filled(results, R.id.lvMainS);
        // 55 hits split into a page of 50 and a page of 5; Prev is hidden on the first page and
        // Next on the last.
        assertEquals("(55)", ((TextView) results.findViewById(R.id.ResultCount)).getText().toString());
        assertEquals(50, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, results.BtnPrev.getVisibility());
        // Paging after a pause and resume must still query.
        leaveAndReturn(results);
        results.BtnNext.performClick();
        list = filled(results, R.id.lvMainS);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, results.BtnNext.getVisibility());
        results.BtnPrev.performClick();
        assertEquals(50, filled(results, R.id.lvMainS).getAdapter().getCount());
        assertEquals(View.VISIBLE, results.BtnNext.getVisibility());
    }

    @Test
    public void eachModeFindsAndMarks() {
        // Mode 0 marks "musta" at a word's start, mode 1 marks each word on its own, mode 2 marks
        // a whole word, and mode 3 marks "ustar" inside mustard.
        assertEquals("musta", highlighted(filled(search("musta", 0), R.id.lvMainS), 0));
        assertEquals("greattree", highlighted(filled(search("great tree", 1), R.id.lvMainS), 0));
        assertEquals("seed", highlighted(filled(search("seed", 2), R.id.lvMainS), 0));
        assertEquals("ustar", highlighted(filled(search("ustar", 3), R.id.lvMainS), 0));
    }

    @Test
    public void nothingFoundGoesBackToTheForm() {
        // Mode 2 finds nothing for "musta"; the screen restarts Search with the same mode and
        // finishes.
        SermonsSearch results = search("musta", 2);
        Intent back = shadowOf(results).getNextStartedActivity();
        assertEquals(Search.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("SearchOption", -1));
        assertTrue(results.isFinishing());
        // Empty text also goes back to the form.
        assertEquals(Search.class.getName(), started(search("", 1)));
    }

    @Test
    public void typedTextIsMarkedAsItIs() {
        // The bracket stays part of the typed word, so "tree(" matches nothing and only "great" is
        // marked; the stored HTML has one <font tag, so it splits into two pieces.
        SermonsSearch results = search("great tree(", 1);
        assertEquals("great", highlighted(filled(results, R.id.lvMainS), 0));
        assertEquals(2, results.paragraphs.get(0).split("<font").length);
    }

    @Test
    public void modeOutlivesARotation() {
        // No download is needed here; the test checks only the form's own state.
        ActivityController<Search> form = Robolectric.buildActivity(Search.class).setup();
        form.get().findViewById(R.id.S3).performClick();
        // recreate runs the save and restore path, and the checked radio button must come back
        // with its mode.
        Search turned = form.recreate().get();
        assertTrue(((RadioButton) turned.findViewById(R.id.S3)).isChecked());
        turned.findViewById(R.id.StartSearch).performClick();
        assertEquals(2, shadowOf(turned).getNextStartedActivity().getIntExtra("SearchOption", -1));
    }
}
