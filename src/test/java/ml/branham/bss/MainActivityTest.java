package ml.branham.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartUnpacksAllAndSendsToSettings() {
        MainActivity main = launch();
        for (String lang : new String[]{"en", "fr", "ru"}) {
            assertTrue(lang, new File(Values.basepath + "bss_main_" + lang + ".sqlite").exists());
        }
        main.findViewById(R.id.BtnYear).performClick();
        assertEquals(app.getString(R.string.pldownb), ShadowToast.getTextOfLatestToast());
        next(main, Settings.class);
    }

    @Test
    public void downloadFillsTheDatabase() {
        MainActivity main = download(0);
        assertEquals("5", main.getPreferences(Context.MODE_PRIVATE).getString("update_en", ""));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Values.basepath + "bss_main_en.sqlite", null, 0);
        Cursor c = db.rawQuery("select count(*) from quotes", null);
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
    }
}
