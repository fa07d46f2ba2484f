/*
 * Checks MainActivity's unpacking and download against the sample web server. It covers the three
 * bundled databases on first start, the update_<lang> counter of the last file fetched, the rows
 * each download leaves in the English database, and which screen each menu button and list opens
 * with and without a language or database. first and dates read bss_main_en.sqlite directly rather
 * than through DB, so they see every row in insertion order, duplicates included.
 */
package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StaticWeb;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartUnpacksAllAndSendsToSettings() {
        MainActivity main = launch();
        for (String lang : new String[]{"en", "fr", "ru"}) {
            assertTrue(lang, new File(Values.basepath + "bss_main_" + lang + ".sqlite").exists());
        }
        main.findViewById(R.id.BtnYear).performClick();
        // Without a download, a list button shows pldownb and sends the user to Settings.
        assertEquals(app.getString(R.string.pldownb), ShadowToast.getTextOfLatestToast());
        next(main, Settings.class);
    }

    @Test
    public void firstStartWithoutStorageSaysSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();
        assertEquals("Отсутствует карта памяти, распаковка невозможна.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFillsTheDatabase() {
        MainActivity main = download(0);
        // The counter holds the number of the last file fetched, 5; four quotes rows arrive, and a
        // toast names file 1.
        assertEquals("5", main.getPreferences(Context.MODE_PRIVATE).getString("update_en", ""));
        assertEquals(4, dates().split(" ").length);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(app.getString(R.string.file) + " 1"));
    }

    static final int[] LISTS = {R.id.BtnYear, R.id.BtnName, R.id.BtnSearch, R.id.BtnAudio};

    /** The first value that a query of the English database answers. */
    static String first(String sql) {
        // Flags 0 open the file read-write; the first column of the cursor's first row is the
        // answer.
        Cursor c = SQLiteDatabase.openDatabase(Values.basepath + "bss_main_en.sqlite", null, 0).rawQuery(sql, null);
        c.moveToFirst();
        return c.getString(0);
    }

    static String dates() {
        // Ordering by rowid follows insertion, so the string shows the order in which the download
        // wrote the sermons.
        return first("select group_concat(date, ' ') from (select date from quotes order by rowid)");
    }

    @Test
    public void menuOpensListsOnlyAfterADownload() {
        // The offline root brings no sermons, so every list button still leads to Settings.
        StaticWeb.serve(new File("target/offline"));
        MainActivity main = download(0);
        for (int button : LISTS) {
            main.findViewById(button).performClick();
            assertEquals(Settings.class.getName(), started(main));
        }
        StaticWeb.serve(StaticWeb.SAMPLES);
        main = launch();
        Class<?>[] screens = {ActivityYear.class, ActivityName.class, Search.class, Audio.class};
        for (int i = 0; i < LISTS.length; i++) {
            main.findViewById(LISTS[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        main.findViewById(R.id.BtnSet).performClick();
        assertEquals(Settings.class.getName(), started(main));
    }

    @Test
    public void replacementRemovesTheOldRows() {
        download(0);
        assertEquals("53-0608A 53-0608A-2 47-0412 65-1127", dates());
        // After the full download, 47-0412 is listed once and has exactly these four paragraphs in
        // E-1 to E-4 order, so no rows from an earlier copy remain.
        assertEquals("E-1 Good evening, friends, it is good to be together again.|E-2 A mustard seed of faith can grow into a great tree."
                + "|E-3 Then we will sing one more hymn before we go.|E-4 Let us bow our heads for a word of prayer.",
                first("select group_concat(id || text, '|') from paragraphs where date = '47-0412'"));
    }

    @Test
    public void nextDownloadStartsAfterTheLastFile() {
        MainActivity main = launch();
        // With update_en at 3, the next download starts at file 4, so only 47-0412 and 65-1127
        // arrive.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString("update_en", "3").commit();
        main = download(0);
        assertEquals("5", main.getPreferences(Context.MODE_PRIVATE).getString("update_en", ""));
        assertEquals("47-0412 65-1127", dates());
    }

    @Test
    public void downloadEndsAtFile3000() throws IOException {
        // This root holds only en_3000.txt, a copy of en_5.txt, which carries 65-1127.
        File web = new File("target/web3000"), last = new File(web, "sermons.example/search27_en/en_3000.txt");
        last.getParentFile().mkdirs();
        Files.copy(new File(StaticWeb.SAMPLES, "sermons.example/search27_en/en_5.txt").toPath(), last.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // launch first unpacks the databases; the counter at 2999 makes file 3000 the next one
        // requested.
        launch().getPreferences(Context.MODE_PRIVATE).edit().putString("update_en", "2999").commit();
        StaticWeb.serve(web);
        MainActivity main = download(0);
        assertEquals("3000", main.getPreferences(Context.MODE_PRIVATE).getString("update_en", ""));
        assertEquals("65-1127", dates());
    }

    @Test
    public void listsWithoutALanguageGoToSettings() {
        // With no lang preference, each list screen goes to Settings.
        for (Class<? extends Activity> list : new Class[]{ActivityYear.class, ActivityName.class}) {
            Activity screen = Robolectric.buildActivity(list).setup().get();
            assertEquals(Settings.class.getName(), started(screen));
        }
    }

    @Test
    public void listsWithoutTheDatabaseGoToMainActivity() {
        prefs().edit().putInt("lang", 0).commit();
        // Pointing basepath at a folder without the unpacked files makes DB.open miss the file, so
        // each screen, Audio included, starts MainActivity.
        Values.basepath = app.getExternalFilesDir(null) + "/";
        for (Class<? extends Activity> list : new Class[]{ActivityYear.class, ActivityName.class, Audio.class}) {
            Activity screen = Robolectric.buildActivity(list).setup().get();
            assertEquals(MainActivity.class.getName(), started(screen));
        }
    }
}
