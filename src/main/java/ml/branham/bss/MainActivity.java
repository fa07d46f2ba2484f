/*
 * Sets up the main menu and brings the sermon databases up to date while a progress dialog is
 * shown. With no "lang" in the default preferences, UnpackTask extracts the Russian, English and
 * French databases that ship as zip assets. Otherwise DownloadTask makes sure the chosen
 * language's database exists, then fetches numbered text files and parses each into one "quotes"
 * row and many "paragraphs" rows. The number of the last loaded file is kept under "update_<code>"
 * in this activity's private preferences. onClick reads that same key to decide whether the
 * content screens can open.
 */
package ml.branham.bss;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class MainActivity extends AppCompatActivity  implements View.OnClickListener {

    final String LOG_TAG = "myLogs";
    DBHelper dbHelper;
    SQLiteDatabase db;
    SharedPreferences sPref;
    SharedPreferences sp;
    Button BtnSet, BtnYear, BtnName, BtnSearch, BtnAudio;
    DownloadTask downloadTask;
    UnpackTask unpackTask;
    ProgressDialog pd;
    /**
     * Language index from the default preferences: 0, 1 or 2; -1 when none has been chosen yet.
     */
    int lang;
    /**
     * Language code used in database file names, zip asset names, download paths and the "update_"
     * key; values of lang outside 0..2 leave it unchanged.
     */
    String langS;
    /**
     * Number of the last text file loaded for langS, read from "update_<code>"; each download pass
     * raises it by one before fetching.
     */
    int upd=0;
    /**
     * Cycles 0..6 across download passes; the free-space check and the progress toast run only on
     * passes that start at 0.
     */
    int it=0;
    /**
     * 1 on a pass that started with it == 0, otherwise 0; the toast for that pass is shown only
     * when it is 1.
     */
    int its = 0;
    /**
     * Set to 1 when free space falls under 300 MB; this stops the download and makes onPostExecute
     * show a warning.
     */
    int freeSpace=0;
    /**
     * Date holds a file's first line as read, including any leading "R". DateIns holds the same
     * value with the "R" removed and is what gets stored.
     */
    String Date, DateIns;


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // Every database, zip and extracted file lives here. DBHelper and unzip build their paths
        // from it, so it must be set before either task starts.
        Values.basepath = this.getExternalFilesDir(null) + "/";

        pd = new ProgressDialog(MainActivity.this);
        pd.setTitle(getResources().getString(R.string.pl_wait));
        pd.setMessage(getResources().getString(R.string.down));

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        lang = sp.getInt("lang", -1);
        // The dialog stays up until the started task dismisses it in onPostExecute.
        pd.show();
        if(lang == -1) {
            unpackTask = new UnpackTask();
            unpackTask.execute();
        }
        else {
            switch (lang) {
                case 0:
                    langS = "en";
                    break;
                case 1:
                    langS = "fr";
                    break;
                case 2:
                    langS = "ru";
                    break;
            }
            downloadTask = new DownloadTask();
            downloadTask.execute();
        }


        BtnSet = (Button) findViewById(R.id.BtnSet);
        BtnSet.setOnClickListener(this);
        BtnYear = (Button) findViewById(R.id.BtnYear);
        BtnYear.setOnClickListener(this);
        BtnName = (Button) findViewById(R.id.BtnName);
        BtnName.setOnClickListener(this);
        BtnSearch = (Button) findViewById(R.id.BtnSearch);
        BtnSearch.setOnClickListener(this);
        BtnAudio = (Button) findViewById(R.id.BtnAudio);
        BtnAudio.setOnClickListener(this);

    }

    /**
     * Each content button first checks "update_<langS>". An absent key and "0" mean the same here:
     * no file has been downloaded for this language. In that case the user gets a toast and is
     * sent to Settings; otherwise the screen is opened.
     */
    public void onClick(View v) {
        sPref = getPreferences(MODE_PRIVATE);
        switch (v.getId()) {
            case R.id.BtnSet:
                Intent i = new Intent(this, Settings.class);
                // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
                // stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                break;
            case R.id.BtnYear:
                if (sPref.getString("update_" + langS, "0").equals("0")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pldownb), Toast.LENGTH_LONG).show();
                    Intent i1 = new Intent(this, Settings.class);
                    startActivity(i1);
                } else {
                    Intent i1 = new Intent(this, ActivityYear.class);
                    i1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i1);
                }
                break;
            case R.id.BtnName:
                if (sPref.getString("update_" + langS, "0").equals("0")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pldownb), Toast.LENGTH_LONG).show();
                    Intent i1 = new Intent(this, Settings.class);
                    startActivity(i1);
                } else {
                    Intent i2 = new Intent(this, ActivityName.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i2);
                }
                break;
            case R.id.BtnSearch:
                if (sPref.getString("update_" + langS, "0").equals("0")) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.pldownb), Toast.LENGTH_LONG).show();
                    Intent i2 = new Intent(this, Settings.class);
                    startActivity(i2);
                } else {
                    Intent i3 = new Intent(this, Search.class);
                    i3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i3);
                }
                break;
            case R.id.BtnAudio:
                if (sPref.getString("update_" + langS, "0").equals("0")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pldownb), Toast.LENGTH_LONG).show();
                    Intent i4 = new Intent(this, Settings.class);
                    startActivity(i4);
                } else {
                    Intent i4 = new Intent(this, Audio.class);
                    i4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i4);
                }

                break;

        }
    }

    /**
     * Re-reads "lang" each time the menu returns, so a language picked in Settings applies to the
     * next button press. The "update_" key checked in onClick depends on langS.
     */
    protected void onResume(){
        super.onResume();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        lang = sp.getInt("lang", -1);
        if(lang != -1) {
            switch (lang) {
                case 0:
                    langS = "en";
                    break;
                case 1:
                    langS = "fr";
                    break;
                case 2:
                    langS = "ru";
                    break;
            }
        }
    }

    public void onUpdate(){
    }


    /**
     * Opens "bss_main_<langS>.sqlite", with langS taken when the helper is constructed. Its
     * callbacks create no tables, so the file extracted by unzip must already contain "quotes" and
     * "paragraphs".
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, Values.basepath + "bss_main_" + langS + ".sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "--- onCreate database ---");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }


    /**
     * Runs only when no language has been chosen. For each of ru, en and fr whose database file is
     * missing, it extracts the database and resets that language's "update_" key to "0"; nothing
     * is downloaded on this path.
     */
    class UnpackTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_TAG, "begin");


        }

        @Override
        protected Void doInBackground(Void... params) {

            sPref = getPreferences(MODE_PRIVATE);
            Log.d(LOG_TAG, "unzip");
            SharedPreferences.Editor ed = sPref.edit();

            File db_ru = new File(getExternalFilesDir(null)+"/bss_main_ru.sqlite");
            if (!(db_ru.exists())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                unzip("ru");
                ed.putString("update_ru", "0");
            }

            File db_en = new File(getExternalFilesDir(null)+"/bss_main_en.sqlite");
            if (!(db_en.exists())) {
                unzip("en");
                ed.putString("update_en", "0");
            }

            File db_fr = new File(getExternalFilesDir(null)+"/bss_main_fr.sqlite");
            if (!(db_fr.exists())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                unzip("fr");
                ed.putString("update_fr", "0");
            }
            // A single commit writes every reset key together once all extractions have finished.
            ed.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(LOG_TAG, "end");
            pd.dismiss();

        }


    }

    /**
     * Runs the download loop off the UI thread. Each pass loads one file inside its own
     * transaction and then saves the file number, so a later start resumes at upd + 1. The loop
     * ends after file 3000, when space runs low, or at the first IOException.
     */
    class DownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_TAG, "begin");


        }

        @Override
        protected Void doInBackground(Void... params) {

            MainActivity.this.getExternalFilesDir(null);
            Log.d(LOG_TAG, Values.basepath);
            String str = "";

            // A missing database is restored from the bundled zip first, and the counter is reset
            // to "0" so that every file is fetched again into the fresh copy.
            File dbFile = new File(getExternalFilesDir(null)+"/bss_main_"+ langS +".sqlite");
            if (!(dbFile.exists())) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                unzip(langS);
                Log.d(LOG_TAG, "unzip");
                sPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("update_"+ langS, "0");
                ed.commit();

            }

            Log.d(LOG_TAG, " внутри онапд");

            ContentValues cv = new ContentValues();

            Log.d(LOG_TAG, "do in bg1");

            dbHelper = new DBHelper(getApplicationContext());
            db = dbHelper.getWritableDatabase();
            sPref = getPreferences(MODE_PRIVATE);

            // An empty saved value leaves upd at its current value, starting at 0.
            String savedUpdate = sPref.getString("update_"+ langS, "");
            if (!savedUpdate.equals("")){
                MainActivity.this.upd = Integer.parseInt(savedUpdate);
            }
            Log.d(LOG_TAG, "Update =  = == = = = " + MainActivity.this.upd);

            try {
                do {

                    // Trace: pass 1 has it == 0, so space is checked, its becomes 1 and it becomes
                    // 1. Passes 2 to 7 have its == 0. On pass 7 it reaches 7 and wraps to 0, so
                    // passes 8, 15 and so on check again.
                    if (it == 0) {
                      its = 1;
                        long bytesAvailable = getExternalFilesDir(null).getFreeSpace();
                        Log.d("myLog", "Доступное место: " + bytesAvailable);
                        // 1048576 bytes make one MB. The break comes before upd++, so upd stays at
                        // the last file that was loaded.
                        long megAvailable = bytesAvailable / 1048576;
                        if (megAvailable < 300) {
                            freeSpace = 1;
                            break;
                        }
                    } else
                        its = 0;
                    it++;
                    if (it == 7) {
                        it = 0;
                    }

                    upd++;

                    // Files are numbered from 1 per language; upd 0 fetches "<code>_1.txt" first.
                    String FileURL = "https://sermons.example/search27_"+langS +"/"+langS+"_" + upd + ".txt";


                    BufferedReader reader;
                    URL url = new URL(FileURL);

                    InputStream r = url.openStream();
                    // Only lang 2, "ru", is decoded as windows-1251; all other languages are read
                    // as UTF-8.
                    if (MainActivity.this.lang == 2) {
                        InputStreamReader i = new InputStreamReader(r, "windows-1251");
                        reader = new BufferedReader(i);

                    } else {
                        InputStreamReader i = new InputStreamReader(r, "UTF-8");
                        reader = new BufferedReader(i);
                    }


                      // Each file's rows are written in one transaction, which ends after the file
                      // is fully read and the counter saved.
                      db.beginTransaction();

                    Log.d(LOG_TAG, "do in begin trans");


                    int lineNumber = 0;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Log.d(LOG_TAG, "do in bg2");
                    while ((str = reader.readLine()) != null) {


                        // The first seven lines form the header: date, name, translator, pdf, mp3,
                        // length and place. All of them go into cv, which is reused from file to
                        // file; each key is overwritten before the insert. A file shorter than
                        // seven lines inserts no "quotes" row.
                        if (lineNumber < 7) {
                            switch (lineNumber) {
                                case 0:
                                    Date = str;
                                // A leading "R" marks a replacement. "R1965-01-01" is stored as
                                // "1965-01-01", and older rows under either form of the date are
                                // deleted before the new ones are inserted.
                                if (Date.substring(0,1).equals("R")) {
                                    DateIns = Date.substring(1, Date.length());
                                    }
                                else DateIns = Date;
                                    cv.put("date", DateIns);
                                    Log.d(LOG_TAG, "Date = " + Date + " Name = " + upd);
                                    break;
                                case 1:
                                    cv.put("name", str);
                                    Log.d(LOG_TAG, str + " Name = " + upd);
                                    break;
                                case 2:
                                    cv.put("translator", str);
                                    break;
                                case 3:
                                    cv.put("pdf", str);
                                    break;
                                case 4:
                                    cv.put("mp3", str);
                                    break;
                                case 5:
                                    cv.put("length", str);
                                    break;
                                case 6:
                                    cv.put("place", str);
                                    // uid is the file number plus 1000, so file 5 gets uid 1005.
                                    cv.put("uid", upd + 1000);
                                    if (Date.substring(0, 1).equals("R")) {
                                        db.delete("quotes", "date = ?", new String[]{Date.substring(1, Date.length())});
                                        db.delete("quotes", "date = ?", new String[]{Date});
                                        Log.d(LOG_TAG, "REeeeeeererererrerererererrerereplllllllaaaacceeee ");
                                    }
                                    db.insert("quotes", null, cv);
                                    Log.d(LOG_TAG, "Date = " + Date + " Name = " + upd);
                                    break;
                            }
                        }

                        // Every line after the header is a paragraph. Its first space-separated
                        // token becomes "id" and the rest, including the leading space, becomes
                        // "text". For example, "12 In the beginning" gives id "12" and text " In
                        // the beginning".
                        if (lineNumber > 6) {
                            ContentValues cv2 = new ContentValues();
                            cv2.put("date", DateIns);

                            String[] Id = str.split(" ");
                            str = str.substring(Id[0].length());
                            cv2.put("id", Id[0]);
                            cv2.put("text", str);

                            // For a replacement, old paragraphs are deleted once, on the first
                            // body line, before any new paragraph is inserted.
                            if ((Date.substring(0, 1).equals("R"))&&(lineNumber==7)) {
                                db.delete("paragraphs", "date = ?", new String[]{Date.substring(1, Date.length())});
                                db.delete("paragraphs", "date = ?", new String[]{Date});
                                Log.d(LOG_TAG, "REeeeeeererererrerererererrerereplllllllaaaacceeee ");
                            }

                            Log.d(LOG_TAG, "id = " + Id[0] + " text = " + str);

                            db.insert("paragraphs", null, cv2);

                        }

                        lineNumber++;
                    }
                    reader.close();
                    Log.d(LOG_TAG, " " + upd);

                    // Taken now: the loop goes on to the next file before the UI thread runs this.
                    final int loaded = upd, shown = its;
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (shown == 1)
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.file) +" "+ loaded, Toast.LENGTH_LONG).show();
                         }
                    });

                    // Saving upd here lets the next start resume after this file.
                    sPref = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("update_"+ langS, String.valueOf(upd));
                    ed.commit();





                        // Marking the transaction successful is what keeps this file's rows when
                        // it ends; a transaction ended without it is rolled back.
                        db.setTransactionSuccessful();
                        db.endTransaction();


                } while (upd < 3000);

                if (freeSpace != 1) {
                    // Each file's transaction is ended in the loop; none is open when it ends.
                    if (db.inTransaction()) db.endTransaction();
                    str = "end trans" + Date;
                } else str = "неудачно";
                Log.d(LOG_TAG, str);
            } catch (IOException e) {
                Log.d(LOG_TAG, "error parse");
                // The failing file was not saved, so upd goes back to the last number that was
                // committed.
                upd--;
                // A file that broke off while being read is rolled back.
                if (db.inTransaction()) db.endTransaction();

            }

            Log.d(LOG_TAG, "do in bg3" + Date);

            dbHelper.close();

            Log.d(LOG_TAG, "do in bg3" + Date);

            db.close();

            return null;
        }

        /**
         * Runs on the UI thread once the loop has stopped; the low-space warning is shown here,
         * with the dialog closed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(LOG_TAG, "end");
            dbHelper.close();
            pd.dismiss();
            if (freeSpace == 1)
                Toast.makeText(getApplicationContext(), "Not free space on SD card", Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Copies the asset "bss_<a>.zip" into external storage and extracts it into Values.basepath.
     * When storage is not mounted it returns early with a toast; a ZipException is only printed.
     * It is called from the background tasks, so its toasts go through runOnUiThread.
     */
    public void unzip(String a) {
        // Проверяем наличие SD карты

        if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
            Log.d("MyLog", "SD-карта не доступна: " + Environment.getExternalStorageState());
            // unzip runs in a background task, and a toast is shown from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Отсутствует карта памяти, распаковка невозможна.", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        // копируем архив из assets
       copyAssets(a);



        // проводим распаковку
        String zipFile = getExternalFilesDir(null) + "/bss_" + a + ".zip";

        // Storage is checked again after the copy, before extraction is attempted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d("myLog", "SD-карта не доступна: " + Environment.getExternalStorageState());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "SD card not available", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        // extractAll writes the archive's entries into the same directory the database paths use.
        try {ZipFile zFile = new ZipFile(zipFile);
            zFile.extractAll(Values.basepath);}
        catch(ZipException e){
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset of the same name into getExternalFilesDir(null). An IOException is logged,
     * and the copy is left as far as it got.
     */
    private void copyAssets(String a) {
        AssetManager assetManager = getAssets();
        String filename = "bss_"+a+".zip";
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            File outFile = new File(getExternalFilesDir(null), filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch(IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        } 
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; closing is
     * left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
