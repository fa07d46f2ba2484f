/*
 * Lists entries for one language and lets the user filter them by a year picked from a spinner. A
 * tapped row, or the entry saved as the last one, opens SermonsActivity. onCreate applies a theme
 * from the "fontsize" preference and maps "lang" to a language code; with no language stored it
 * shows the pldownb message and sends the user to Settings. Otherwise it opens the DB, fills the
 * spinner from db.getDateList with a fixed "1947-1965" header first, and starts a loader whose
 * MyCursorLoader fills the list through getAllYear. onPause and onResume close and reopen the
 * shared db.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ActivityYear extends FragmentActivity implements View.OnClickListener ,
        LoaderManager.LoaderCallbacks<Cursor> {
    ListView lvMain;
    EditText etName, etEmail;
    int i=0;
    /**
     * Static so the static nested MyCursorLoader can read it; read from the "dubl" preference and
     * used to choose the getAllYear overload.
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
     * Spinner labels: "1947-1965" at index 0, then one entry per "year" row, or nothing at all for
     * an empty cursor.
     */
    List<String> dates;
    int fontsize;
    String lang = "ru";
    /**
     * 0 maps to en, 1 to fr, 2 to ru, -1 means unset; also the suffix on the saved "Date", "Name"
     * and "position" keys.
     */
    int langI=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything; fontsize 2, for example,
        // picks AppThemeBig, and values outside 0–5 set no theme.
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
        setContentView(R.layout.activity_year);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        langI = sp.getInt("lang", -1);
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
        // No language yet: Settings replaces the task and the rest of the screen is never built.
        if(langI == -1){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.pldownb), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, Settings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);}
        else {
        dubl = sp.getBoolean("dubl",false);
        lastSerm = (ImageButton)findViewById(R.id.lastSerm);
        lastSerm.setOnClickListener(this);

        colors = new int[]{ Color.parseColor("#559966CC"),  Color.parseColor("#55336699")};

        // формируем столбцы сопоставления
       String[] from = new String[] { "date", "name", "translator", "length" };
        // from and to pair up by index, e.g. "translator" fills R.id.tvTran.
        int[] to = new int[] { R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong };



        // открываем подключение к БД
        db = new DB(this);
        // If open returns false for this language, MainActivity is started as a new task.
        if(!db.open(lang)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {db.open(lang);}

        // Fills dates, which the spinner array below is sized from, so this call must stay ahead
        // of it.
        StartCursor();

        Spinner dateSpin = (Spinner) findViewById(R.id.date_spin);

        String[] mIndex =new String [dates.size()];
        mIndex = dates.toArray(mIndex);

        ArrayAdapter<String> dspinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mIndex);
        dspinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpin.setAdapter(dspinAdapter);
        dateSpin.setSelection(0);
        dateSpin.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // i counts selections, so the initial automatic selection of item 0 is ignored
                i++;
                String selectedType = parent.getItemAtPosition(position).toString();
                if (position>0){
                    // A real year fetches that year's cursor from db.getYear and sets a new
                    // adapter on the list, bypassing the loader.
                    Cursor cursor = db.getYear(selectedType, dubl);
                    String[] from = new String[] {"date", "name", "translator", "length"};
                    int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};
                    scAdapter = new SimpleCursorAdapter(ActivityYear.this, R.layout.item, cursor, from, to, 0);
                    lvData = (ListView) findViewById(R.id.lvMain);
                    lvData.setAdapter(scAdapter);

                }else if(position==0 && i>1){
                    Cursor cursor;
                    // Mirrors MyCursorLoader.loadInBackground so the full list looks the same as
                    // the initial load.
                    if(dubl){cursor = db.getAllYear();} else cursor = db.getAllYear(dubl);
                    String[] from = new String[] {"date", "name", "translator", "length"};
                    int[] to = new int[]{R.id.tvDate, R.id.tvName, R.id.tvTran, R.id.tvLong};
                    scAdapter = new SimpleCursorAdapter(ActivityYear.this, R.layout.item, cursor, from, to, 0);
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


        // Later spinner choices only change the adapter of this same view, so row clicks keep
        // working on filtered lists.
        lvData.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent,
                                     View view, int position, long id) {
                TextView TvN = (TextView)view.findViewById(R.id.tvName);
                TextView TvD = (TextView)view.findViewById(R.id.tvDate);
                // Taken from the row's text views; date "A" with name "B" gives Name "A B".
                String nm = TvD.getText().toString() + " " + TvN.getText().toString();
                Intent intent = new Intent(ActivityYear.this, SermonsActivity.class);
                intent.putExtra("Date",TvD.getText());
                intent.putExtra("Name",nm);
                // Left empty for list clicks; onClick sends the stored position instead.
                intent.putExtra("Ide","");
                startActivity(intent);
            }

        });

        }
    }

    /**
     * The cursor is closed right after its years are copied into dates.
     */
    private void StartCursor(){
        Cursor cursor = db.getDateList();
        fillDates(cursor);
        cursor.close();
    }

    private void fillDates(Cursor cursor) {

        dates = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            // The range header is added only when at least one year row exists and always sits at
            // position 0, which the spinner listener treats as "all years".
            dates.add("1947-1965");

            do {
                        int idColIndex = cursor.getColumnIndex("year");

                        String title = cursor.getString(idColIndex);
                        dates.add(title);
            } while (cursor.moveToNext());
        }

    }



    @Override
    public void onClick(View view) {


        if(view.getId() == R.id.lastSerm){
            // Per-language key, e.g. "Date0" for en; an empty string means nothing has been saved
            // for that language.
            date = sp.getString("Date"+langI, "");
            if (date.equals("")){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.blhis)+langI, Toast.LENGTH_SHORT).show();}

            else {

                Intent intent = new Intent(this, SermonsActivity.class);
                intent.putExtra("Date",date);
                intent.putExtra("Name",sp.getString("Name"+langI, "Not shoose"));
                // The saved int position goes out as a String extra, or "0" when absent.
                intent.putExtra("Ide", String.valueOf(sp.getInt("position"+langI, 0)));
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
    protected void onResume() {
        super.onResume();
        if (db != null) {
            // Same null guard as onPause, because db is never created on the Settings path.
            db.reopen();
        }
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        return new MyCursorLoader(this, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Fills whichever adapter scAdapter refers to at the moment the load finishes.
        scAdapter.swapCursor(cursor);
    }



    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }



    /**
     * Reaches dubl only because it is static; loadInBackground runs on a background thread.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // A true dubl uses the no-argument getAllYear; false is passed through to the
            // one-argument overload.
            if(dubl)
                return db.getAllYear();
            else return db.getAllYear(dubl);
        }

    }


}
