/*
 * Lists entries for one language and lets the user filter them by an "alp" value picked from a
 * spinner. A tapped row, or the entry saved in preferences as the last one, opens SermonsActivity.
 * onCreate applies a theme from the "fontsize" preference and maps the "lang" preference to a
 * language code; with no language stored it sends the user to Settings and builds nothing else.
 * Otherwise it opens the DB for that language, fills the spinner from db.getAlpList and starts a
 * loader whose MyCursorLoader fills the list in the background. Spinner choices replace the list
 * adapter directly, and onPause and onResume close and reopen the shared db.
 */
package ml.branham.bss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ActivityName extends FragmentActivity implements View.OnClickListener ,
        LoaderManager.LoaderCallbacks<Cursor> {
    Button BtnMain;
    ListView lvMain;
    EditText etName, etEmail;


    int i=0;
    /**
     * Static so the static nested MyCursorLoader can read it; set from the "dubl" preference in
     * onCreate and used to choose which getAllData overload supplies the list.
     */
    static Boolean dubl;
    ListView lvData;
    DB db;
    SimpleCursorAdapter scAdapter;
    final String LOG_TAG = "myLogs";
    Cursor cursor;
    String date;
    ImageButton lastSerm;
    SharedPreferences sp;
    int [] colors = new int[2];
    /**
     * Spinner labels built by fillDates: a header string at index 0, then one entry per "alp" row,
     * so an empty cursor leaves the list empty.
     */
    List<String> dates;
    int fontsize;
    String lang = "ru";
    /**
     * Stored language index: 0 maps to en, 1 to fr, 2 to ru, and -1 means nothing is stored; it is
     * also the suffix on the "Date", "Name" and "position" preference keys.
     */
    int langI=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // setTheme runs before super.onCreate and setContentView so the chosen style applies to
         // the inflated layout; a fontsize outside 0–5 leaves the theme unchanged, and a stored 4,
         // for example, selects AppThemeNight.
         sp = PreferenceManager.getDefaultSharedPreferences(this);
        fontsize = sp.getInt("fontsize", 1);
        switch (fontsize){
            case 0: setTheme(R.style.AppThemeSmall); break;
            case 1: setTheme(R.style.AppTheme); break;
            case 2: setTheme(R.style.AppThemeBig); break;
            case 3: setTheme(R.style.AppThemeBigVery); break;
            case 4: setTheme(R.style.AppThemeNight); break;
            case 5: setTheme(R.style.AppThemeNightBig); break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        langI = sp.getInt("lang", -1);
        // Any index other than -1, 0, 1 or 2 leaves lang at its default "ru".
        if (langI != -1) {
            switch (langI) {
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
        }
        // With no language stored, control passes to Settings with the task cleared, and none of
        // the views below are wired up.
        if(langI==-1)
        {
            Toast.makeText(getApplicationContext(),"Please download base", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, Settings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);}
        else {
            dubl = sp.getBoolean("dubl", false);
            lastSerm = (ImageButton) findViewById(R.id.lastSermN);
            lastSerm.setOnClickListener(this);

            colors = new int[]{Color.parseColor("#559966CC"), Color.parseColor("#55336699")};

            // формируем столбцы сопоставления
            String[] from = new String[]{"date", "name", "translator", "length"};
            // Each name in from is bound by position to the view id in to, so both arrays must
            // keep the same length and order.
            int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};


            // открываем подключение к БД
            db = new DB(this);
            // If open returns false for this language, MainActivity is started as a new task.
            if (!db.open(lang)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                db.open(lang);
            }

            // Must run before the spinner is built, because it fills dates, which sizes mIndex
            // below.
            StartCursor();


            Spinner dateSpin = (Spinner) findViewById(R.id.year_spin);

            // toArray copies dates index for index, so spinner position n shows dates entry n.
            String[] mIndex =new String [dates.size()];
            mIndex = dates.toArray(mIndex   );

            ArrayAdapter<String> dspinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mIndex);
            dspinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dateSpin.setAdapter(dspinAdapter);
            dateSpin.setSelection(0);
            dateSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // i counts selections, so the initial automatic selection of item 0 is ignored
                    i++;
                    String selectedType = parent.getItemAtPosition(position).toString();
                    // Position 0 is the header added in fillDates, so only positions above 0 are
                    // real "alp" values.
                    if (position > 0) {
                        // Each real selection builds a fresh adapter over the cursor db.getAlp
                        // returns for that value and puts it on the list, bypassing the loader.
                        Cursor cursor = db.getAlp(selectedType, dubl);
                        String[] from = new String[]{"date", "name", "translator", "length"};
                        int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};
                        scAdapter = new SimpleCursorAdapter(ActivityName.this, R.layout.item, cursor, from, to, 0);
                        lvData = (ListView) findViewById(R.id.lvMain);
                        lvData.setAdapter(scAdapter);

                    } else if (position == 0 && i>1) {
                        Cursor cursor;
                        // Same dubl choice of overload as MyCursorLoader.loadInBackground, so the
                        // restored list matches the first one loaded.
                        if (dubl) {
                            cursor = db.getAllData();
                        } else cursor = db.getAllData(dubl);
                        String[] from = new String[]{"date", "name", "translator", "length"};
                        int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};
                        scAdapter = new SimpleCursorAdapter(ActivityName.this, R.layout.item, cursor, from, to, 0);
                        lvData = (ListView) findViewById(R.id.lvMain);
                        lvData.setAdapter(scAdapter);

                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });


            // создаем адаптер, используя курсор
            scAdapter = new SimpleCursorAdapter(this, R.layout.item, null, from, to, 0);
            lvData = (ListView) findViewById(R.id.lvMain);
            lvData.setAdapter(scAdapter);

            // добавляем контекстное меню к элементам списка
            registerForContextMenu(lvData);

            // создаем лоадер для чтения данных
            getSupportLoaderManager().initLoader(0, null, this);
            Log.d(LOG_TAG, "--- INNER JOIN with rawQuery---");
            Log.d(LOG_TAG, "--- ---");


            // Spinner selections set new adapters on this same R.id.lvMain view, so this click
            // listener stays in effect for filtered lists.
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    TextView TvN = (TextView) view.findViewById(R.id.tvName);
                    TextView TvD = (TextView) view.findViewById(R.id.tvDate);
                    // Built from the clicked row's text, not from the cursor; a row showing date
                    // "A" and name "B" sends Name "A B".
                    String nm = TvD.getText().toString() + " " + TvN.getText().toString();
                    Log.d(LOG_TAG, "itemClick: position = " + position + ", id = "
                            + id + ", selected Item Name is " + TvN.getText() + ", Date is " + TvD.getText());
                    Intent intent = new Intent(ActivityName.this, SermonsActivity.class);
                    intent.putExtra("Date", TvD.getText());
                    intent.putExtra("Name", nm);
                    // An empty Ide marks a launch from the list; onClick sends the saved position
                    // instead.
                    intent.putExtra("Ide", "");
                    startActivity(intent);
                }

            });

        }
    }

    /**
     * Copies the alp list into dates and closes the cursor straight away, so only the strings
     * outlive this call.
     */
    private void StartCursor() {
        Cursor cursor = db.getAlpList();
        fillDates(cursor);
        cursor.close();
    }

    private void fillDates(Cursor cursor) {

        dates = new ArrayList<String>();
        if (cursor.moveToFirst()) {

            // The R.string.az header is added only when the cursor has at least one row, and it
            // always takes position 0.
            dates.add(getResources().getString(R.string.az));


            do {
                int idColIndex = cursor.getColumnIndex("alp");

                String title = cursor.getString(idColIndex);
                dates.add(title);
            } while (cursor.moveToNext());
        }

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.lastSermN) {
            // Keys carry the language index, e.g. "Date2" for ru, so each language keeps its own
            // last entry.
            date = sp.getString("Date"+langI, "");

            // An empty stored date means nothing has been saved for this language; the toast text
            // ends with that index.
            if (date.equals("")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.blhis) + langI, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SermonsActivity.class);
                intent.putExtra("Date", date);
                intent.putExtra("Name", sp.getString("Name" + langI, "Not shoose"));
                // position is stored as an int but sent as a String extra, falling back to "0"
                // when absent.
                intent.putExtra("Ide", String.valueOf(sp.getInt("position" + langI, 0)));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // закрываем подключение при выходе
        if(db!=null) {
            // Closed on every pause and opened again in onResume.
            db.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        return new MyCursorLoader(this, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps into whatever scAdapter currently holds, which after a spinner choice is the
        // adapter that choice created.
        scAdapter.swapCursor(cursor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (db != null) {
            // Guarded like close in onPause, since db stays null when onCreate left early for
            // Settings.
            db.reopen();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Static nested loader that reaches dubl only through the static field; its loadInBackground
     * runs off the main thread.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // When dubl is true the no-argument getAllData is used; otherwise false is passed to
            // the one-argument overload.
            if (dubl)
                return db.getAllData();
            else
                return db.getAllData(dubl);
        }
    }

}
