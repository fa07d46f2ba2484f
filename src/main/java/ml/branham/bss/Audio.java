/*
 * Shows the sermons of the language chosen in preferences whose mp3 column is not "-", and opens
 * SermonsActivity for a tapped row. onCreate maps the stored language number to a database suffix,
 * opens DB, binds a query cursor to the list through SimpleCursorAdapter and sets the click
 * handler. onPause closes the database.
 */
package ml.branham.bss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the sermons of the chosen language that have a recording; a tap opens the sermon, where
 * the player is.
 */
public class Audio extends FragmentActivity {
    DB db;
    SharedPreferences sp;
    String lang = "ru";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored number 0, 1 or 2 picks en, fr or ru; -1 (nothing chosen yet) or any other
        // number keeps the default ru.
        switch (sp.getInt("lang", -1)) {
            case 0:
                lang = "en";
                break;
            case 1:
                lang = "fr";
                break;
            case 2:
                lang = "ru";
                break;
        }

        db = new DB(this);
        // When the file is missing, MainActivity is started, but this method goes on against the
        // empty database that DB.open creates, so the list comes up empty.
        if (!db.open(lang)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Unlike DB's lists, this query does not check length(date), so a duplicate such as
        // 53-0608A-2 is still listed if it has a recording.
        Cursor cursor = db.search("select rowid as _id, date, name, translator, length from quotes where mp3 != ? order by date",
                new String[]{"-"});
        String[] from = new String[]{"date", "name", "translator", "length"};
        int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};
        ListView lvData = (ListView) findViewById(R.id.lvMain);
        lvData.setAdapter(new SimpleCursorAdapter(this, R.layout.item, cursor, from, to, 0));
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both extras are read from the row's text views, not the cursor, so Name is the
                // date, a space and the name.
                TextView TvN = (TextView) view.findViewById(R.id.tvName);
                TextView TvD = (TextView) view.findViewById(R.id.tvDate);
                Intent intent = new Intent(Audio.this, SermonsActivity.class);
                intent.putExtra("Date", TvD.getText());
                intent.putExtra("Name", TvD.getText().toString() + " " + TvN.getText().toString());
                intent.putExtra("Ide", "");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        db.close();
    }
}
