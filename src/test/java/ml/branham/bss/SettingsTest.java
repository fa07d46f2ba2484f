/*
 * Drives the settings screen under Robolectric and checks what its controls leave behind: saved
 * preferences, started view intents, the quote image and how the year list looks after a download.
 * Web content comes from StaticWeb, which one test points at another folder to make the quote
 * source unreachable.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StaticWeb;

public class SettingsTest extends AppTest {

    /**
     * Reaches settings as a user would, through the main screen's settings button.
     */
    Settings open() {
        MainActivity main = launch();
        main.findViewById(R.id.BtnSet).performClick();
        return next(main, Settings.class);
    }

    /**
     * Presses a button and returns the URL of the ACTION_VIEW intent it started.
     */
    String opened(Settings settings, int button) {
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void choicesAreKeptAndUsed() {
        Settings settings = open();
        ((Spinner) settings.findViewById(R.id.lang)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(4);
        settings.findViewById(R.id.DoubleBox).performClick();
        // The default of 1 differs from the expected 4, so the wait ends only once the spinner
        // choice is stored.
        waitFor(() -> prefs().getInt("fontsize", 1) == 4);
        assertEquals(2, prefs().getInt("lang", -1));
        assertEquals(true, prefs().getBoolean("dubl", false));

        settings.findViewById(R.id.butDown).performClick();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), download.getComponent().getClassName());
        // Builds MainActivity from the intent the download button started, so whatever that intent
        // carries reaches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, download).setup().get();
        // The download counts as finished once its progress dialog closes.
        waitFor(() -> !main.pd.isShowing());
        TextView name = filled(Robolectric.buildActivity(ActivityYear.class).setup().get(), R.id.lvMain)
                .getChildAt(0).findViewById(R.id.tvName);
        assertEquals("Вера в малом", name.getText().toString());
        // The text colour shows that the saved choices reach the year list.
        assertEquals(app.getColor(R.color.night_text), name.getCurrentTextColor());
    }

    @Test
    public void linksAndQuote() {
        Settings settings = open();
        assertEquals(app.getString(R.string.sait), opened(settings, R.id.butSait));
        assertEquals(app.getString(R.string.fb), opened(settings, R.id.butFb));
        assertEquals(app.getString(R.string.vkurl), opened(settings, R.id.butVk));
        assertEquals(app.getString(R.string.inst), opened(settings, R.id.butInst));
        assertEquals(app.getString(R.string.you), opened(settings, R.id.butYou));
        ImageView quote = settings.findViewById(R.id.citD);
        // The quote image loads in the background, so its size is read only once a drawable is
        // set.
        waitFor(() -> quote.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) quote.getDrawable()).getBitmap().getWidth());
        assertEquals("https://quotes.example/post/17", opened(settings, R.id.citD));
    }

    @Test
    public void quoteDefaultsWhenUnreachable() {
        // With no files there, each quote request throws FileNotFoundException.
        StaticWeb.serve(new File("target/offline"));
        Settings settings = open();
        ImageView quote = settings.findViewById(R.id.citD);
        waitFor(() -> quote.getDrawable() != null);
        // A failed load still sets a drawable, but one without a bitmap, and the link falls back
        // to post 1.
        assertNull(((BitmapDrawable) quote.getDrawable()).getBitmap());
        assertEquals("https://quotes.example/post/1", opened(settings, R.id.citD));
    }
}
