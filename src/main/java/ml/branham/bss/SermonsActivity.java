package ml.branham.bss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Shows one sermon's paragraphs in a list and, when the quotes table has an audio file for it,
 * streams that audio with a seek bar. The date from the launching intent drives both the paragraph
 * query and the audio lookup. On destroy, the list position and playback offset are written to
 * preferences under keys suffixed with the language index.
 */
public class SermonsActivity extends FragmentActivity implements  MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener, AudioManager.OnAudioFocusChangeListener, LoaderManager.LoaderCallbacks<Cursor>{
    DB db;
    String NameSermons;
    /**
     * Static so the nested static MyCursorLoader can read it on its background thread; it holds
     * whatever the most recently created instance stored.
     */
    static String DateSermons;
    ListView lvMain;
    SimpleCursorAdapter scAdapter;
    /**
     * Set to 1 when the saved bookmark date matches this sermon, which also means posMpS was
     * restored from preferences.
     */
    int mp3Set = 0;
    /**
     * 1 after the pause button and 0 after play; onAudioFocusChange restarts playback only when
     * this is 0, so regaining focus does not undo a user pause.
     */
    int pausSt =0;
    /**
     * 1 when the quotes row holds a file name, 0 when it holds "-".
     */
    int mp3 = 0;
    /**
     * Offset in milliseconds handed to seekTo once the player is prepared; 0 unless a matching
     * bookmark was found.
     */
    int posMpS = 0;
    final String LOG_TAG = "myLogs";
    TextView nameView;
    private TextView tx1,tx2,tx3;
    private final static int CM_COPY_ID = 1;
    int[] colors = new int[2];
    String Ide ="";
    int finalTime = 0, fontsize ;
    SeekBar progressControl;
    SharedPreferences sp;
    ClipData clipData;
    /**
     * posId is the list position to scroll to; PlayerCreate becomes 1 after the first play press
     * so later presses only resume; langI is the saved language index, -1 when none is stored.
     */
    int  posId = 0, fontsizept = 20,PlayerCreate= 0,langI;
    /**
     * Static for the same reason as DateSermons: loadInBackground reads it from the loader.
     */
    static int rowidstart;//rowid первого абзаца проповеди
    AudioManager am;
    MediaPlayer  mediaPlayer ;
    String lang = "ru";
    ClipboardManager clipboardManager;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up its styles; a stored value outside 0..5 leaves the theme unchanged.
        fontsize = sp.getInt("fontsize", 1);
        switch (fontsize){
            case 0:
                setTheme(R.style.AppThemeSmall); break;
            case 1:
                setTheme(R.style.AppTheme); break;
            case 2:
                setTheme(R.style.AppThemeBig); break;
            case 3:
                setTheme(R.style.AppThemeBigVery); break;
            case 4:
                setTheme(R.style.AppThemeNight); break;
            case 5:
                setTheme(R.style.AppThemeNightBig); break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sermons);
        // -1, or any value other than 0..2, keeps the default "ru", which is then passed to
        // db.open.
        langI = sp.getInt("lang",-1);
        if(!(langI == -1)){
            switch(langI){
                case 0:
                    lang = "en"; break;
                case 1:
                    lang = "fr"; break;
                case 2:
                    lang = "ru";

            }
        }
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // открываем подключение к БД
        db = new DB(this);
        db.open(lang);
        Intent intent = getIntent();
        DateSermons = intent.getStringExtra("Date");
        NameSermons = intent.getStringExtra("Name");
        // Ide is the paragraph id to jump to; when it is non-empty, the scan in
        // findParagraphPosition replaces this parsed value with the list index of a matching row,
        // if there is one.
        Ide = intent.getStringExtra("Ide");
        if(!Ide.contains("E") && !Ide.equals(""))
            posId = Integer.valueOf(Ide);

        // Keys carry the language index, so langI 1 reads "Date1" and "Mp31" and each language
        // keeps its own bookmark; the audio offset is restored only when the bookmarked date is
        // this sermon.
        if(sp.getString("Date" + langI,"").equals(DateSermons)){
            posMpS = sp.getInt("Mp3" + langI, 0);
            mp3Set = 1;
        }
        // The first rowid must be known before the loader starts, because MyCursorLoader passes
        // rowidstart to db.getSermData.
        Cursor c = db.search("select rowid as _id from paragraphs where date = ? limit 1", new String[] {DateSermons});// rowid первого абзаца
        readFirstRowid(c);
        c.close();
        nameView = (TextView) findViewById(R.id.sermonsName);// заголововк проповеди
        nameView.setText(NameSermons);// заголововк проповеди
        // формируем столбцы сопоставления
        String[] from = new String[] { "id","text" };//данные
        int[] to = new int[] { R.id.idPar, R.id.sermonsPar};//куда данные
        // создаем адаптер и настраиваем список
        scAdapter = new SimpleCursorAdapter(this, R.layout.sermons_item, null, from, to, 0);
        lvMain = (ListView) findViewById(R.id.lvMain);
        lvMain.setAdapter(scAdapter);// список для отображения данных
        // универсальный запрос
        if(!Ide.equals("")) {//если есть привязка
            // The match's index in this cursor is used as the list position, so it lines up with
            // the list only while both queries return the same rows in the same order.
            Cursor c2 = db.search("select id from paragraphs where date = ? ", new String[]{DateSermons});//запрашиваем все данные номеров абзацев проповеди
            findParagraphPosition(c2);// ищем номер абзаца совпадающего с выделеным и устанавливаем позицию
            c2.close();//закрываем курсор
        }

        // Only the first quotes row for this date is read; it decides whether the player controls
        // show and is used to build audioUrl.
        Cursor c1 = db.search("select mp3 from quotes where date = ? limit 1", new String[]{DateSermons});// ссыдка на документ
        readAudioLink(c1);// запускаем если есть ссыдка
        c1.close();// закрываем



        am  = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested at startup before any playback; this activity then receives every
        // later focus change.
        am.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );

        tx1 = (TextView) findViewById(R.id.tx1);
        tx2 = (TextView) findViewById(R.id.tx2);

        progressControl = (SeekBar) findViewById(R.id.progressControl);
        // Returning false lets the SeekBar still handle the touch and move its thumb; seekChange
        // reads the progress on each touch event, so the seek follows the drag.
        progressControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                seekChange(view);
                return false;
            }
        });

        // создаем лоадер для чтения данных
         getSupportLoaderManager().initLoader(0, null, this);


        // обработка нажатия
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.sermonsPar);
                // The copied text is the paragraph number, a space, the paragraph text, then the
                // sermon name in parentheses, e.g. "12 Text...(Name)".
                String p = ((TextView) view.findViewById(R.id.idPar)).getText().toString() + " " + txt.getText().toString();
                String thisParagraph = p + "(" + NameSermons + ")";
                clipData = ClipData.newPlainText("text",thisParagraph);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getApplicationContext(), "Text Copied ", Toast.LENGTH_SHORT).show();
            }
        });

        if(!(Ide.equals(""))) {// если не пусто
            // отслеживаем события изменения списка после загрузки
            lvMain.post(new Runnable() {// ждет пока все прогрузится
                @Override
                public void run() {
                    lvMain.requestFocusFromTouch();// выделить
                    lvMain.setSelection(posId);// передвинуть
                }
            });
            lvMain.setSelection(posId);//прокрутить до
            lvMain.smoothScrollToPosition(posId);
            lvMain.setSelection(posId);
            lvMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {//выделить
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }

    }
    // ищем позицию абзаца с номером Ide
    private void findParagraphPosition(Cursor cursor) {//запускаем если  совпадение найденно
        // Counts rows from 0 and keeps the index of the last row whose id equals Ide; with no
        // match, posId keeps its earlier value. For example, ids "1","2","3" with Ide "3" give
        // posId 2.
        if (cursor != null) {//если есть данные в курсоре
            if (cursor.moveToFirst()) {//Код запущен если совпадение
                int i = 0;
                do {
                    String slug = cursor.getString(cursor.getColumnIndex("id"));//id совпадения
                    if (Ide.equals(slug)) {
                        posId = i;
                    }
                    i = i + 1;
                } while (cursor.moveToNext());//до последнего абзаца
            }
        } else
            Log.d(LOG_TAG, "Cursor is null");// если ошибка
    }
    // определяем rowid первого абзаца
    private void readFirstRowid(Cursor cursor) {//запускаем если
        // The query is limited to one row, so the loop runs at most once; with no rows, rowidstart
        // keeps its previous static value.
        if (cursor != null) {//если есть данные в курсоре
            if (cursor.moveToFirst()) {//Код запущен если есть данные
                do {
                    rowidstart =  cursor.getInt(cursor.getColumnIndex("_id"));//rowid абзаца
                } while (cursor.moveToNext());
            }
        } else{
            Log.d(LOG_TAG, "Cursor is null");
            Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос.", Toast.LENGTH_LONG).show();
        }
    }
    // проверяем есть ли ссыдка
    private void readAudioLink(Cursor cursor) {//запускаем если
        // The path segment depends on langI: 0 and 1 add a language folder, while 2, -1 and any
        // other value add none; "-" means no audio, and the player block is then hidden with
        // INVISIBLE, which still keeps its space in the layout.
        if (cursor != null) {//если есть данные в курсоре
            if (cursor.moveToFirst()) {//Код запущен если есть данные
                do {
                    audioUrl = cursor.getString(cursor.getColumnIndex("mp3"));//ссыдка
                    if(audioUrl.equals("-")){// если нет ссыдки
                        mp3 = 0;
                    }else {
                        mp3 = 1;// на true если ссыдка есть
                        String s = "";// дополнительный путь
                        switch (langI) {
                            case 0:
                                s = "message/"; break;
                            case 1:
                                s = "le_message/" ;break;
                            case 2:
                                s = "";

                        }
                        audioUrl = "http://www.sermon-audio.example/"+s+"mp3/"+audioUrl;
                    }
                    if (mp3 == 1) {// проверка на ссыдку
                        findViewById(R.id.mPlayer).setVisibility(View.VISIBLE);//Показать кнопки плеера
                    }else
                        findViewById(R.id.mPlayer).setVisibility(View.INVISIBLE);

                } while (cursor.moveToNext());
            }
        } else{
            Log.d(LOG_TAG, "Cursor is null");
            Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_COPY_ID, 0, R.string.copy_record);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The copy item is only acknowledged; returning true marks it handled without any further
        // action.
        if (item.getItemId() == CM_COPY_ID) {
            return true;
        }
        return super.onContextItemSelected(item);
    }
    private  void seekChange(View v){
        // Seeks only while playing, so a paused player keeps its position when the bar is touched.
        if(mediaPlayer.isPlaying()){
            SeekBar sb = (SeekBar)v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }
    private void releaseMP(){
        if(mediaPlayer != null){
            try{
                mediaPlayer.release();
                // Nulling the field lets the null checks in onAudioFocusChange and onDestroy skip
                // a released player.
                mediaPlayer = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private final Handler handler = new Handler();

    public void setTextSize(float textSize) {
        this.setTextSize(textSize);
    }
    String audioUrl = "";
    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.btnResume:
                // The first press builds the player. Playback begins in onPrepared, which starts
                // it, seeks to the restored posMpS and starts the seek bar updates; until then the
                // player takes no other call. Later presses only resume.
                if(PlayerCreate == 0){
                    // Any earlier player is released before a new one is built.
                    releaseMP();
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(audioUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    Log.d(LOG_TAG, "prepareAsync");
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.prepareAsync();
                    // Set before preparation finishes, so every later press takes the resume
                    // branch.
                    PlayerCreate = 1;
                    progressControl.setVisibility(View.VISIBLE);
                    findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "prepareAsync1");
                    Log.d(LOG_TAG, "prepareAsync2");

                }else {
                    if(!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    // A delay of 0 runs mUpdateSeekbar on the next message-loop turn; each run
                    // then reposts itself every 50 ms.
                    mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar,0);
                }
                // Focus is requested again on each play press, because a focus loss pauses the
                // player.
                am.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );//фокус на плеер
                pausSt = 0;
                break;
            case R.id.btnPause:
                    mediaPlayer.pause();
                   pausSt = 1;
                    break;
            case R.id.BtnName:
                break;
            default:
                break;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The database is closed while the activity is in the background and reopened in onResume;
        // the loader queries through this same DB object.
        db.close();
    }
    @Override
    protected void onResume() {
        super.onResume();
        db.reopen();
    }
    //*******************Loaders загрузчик
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        // The loader shares this DB but reads the date and first rowid from the static fields at
        // load time.
        return new MyCursorLoader(this, db);
    }
    // срабатывает по окончании чтения
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With swapCursor the adapter does not close the previous cursor; the loader manages the
        // cursors it delivers.
        scAdapter.swapCursor(cursor);// устанавливаем результат
        if(!(Ide.equals("")))// если не пусто
            lvMain.setSelection(posId);// передвинуть
    }
    // срабатывает при сбросе загрузчика
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    static class MyCursorLoader extends CursorLoader {
        DB db;
        public MyCursorLoader(Context context, DB db) {//из переменных данных db data rowidstart
            super(context);
            this.db = db;
        }
        @Override
        public Cursor loadInBackground() {//выполняем в фоновом потоке
            return db.getSermData(DateSermons, rowidstart); // универсальный код
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // AudioManager loss codes are negative and gain codes positive, so any loss, including a
        // duckable one, pauses; a gain resumes only if the user had not paused.
        if (focusChange <= 0) {
            if (mediaPlayer != null)
                mediaPlayer.pause();
        }else{
            if (pausSt == 0 && mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(LOG_TAG, "onPrepared");
        // Start comes before the seek, so playback begins at 0 and then jumps to posMpS.
        player.start();
        player.seekTo(posMpS);
        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
        Log.d(LOG_TAG, String.valueOf(posMpS));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(LOG_TAG, "onCompletion");
    }
    private Handler mSeekbarUpdateHandler = new Handler();
    private Runnable mUpdateSeekbar = new Runnable() {
        @Override
        public void run() {
            try{
               // A NullPointerException here, when mediaPlayer is null, skips the repost below,
               // which ends the update loop.
               progressControl.setMax(mediaPlayer.getDuration());//max
                progressControl.setProgress(mediaPlayer.getCurrentPosition());//позиция
                mSeekbarUpdateHandler.postDelayed(this, 50);
                finalTime = mediaPlayer.getDuration();
                // Prints minutes and then the remaining seconds, without zero padding: 125000 ms
                // gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5".
                tx2.setText(String.format("%d:%d",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime),//время
                        TimeUnit.MILLISECONDS.toSeconds(finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime)))//время
                );
                int cPos = mediaPlayer.getCurrentPosition();
                tx1.setText(String.format("%d:%d",
                        TimeUnit.MILLISECONDS.toMinutes(cPos),//время
                        TimeUnit.MILLISECONDS.toSeconds(cPos) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(cPos)))//время
                );

            } catch (NullPointerException e) {
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bookmark is the first visible row plus the date and name; the audio offset is stored
        // only when a player still exists, and commit writes synchronously.
        int pos = lvMain.getFirstVisiblePosition();// определяем позицию списка
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("position"+langI, pos);// сохраняем позицию отображения списка
        editor.putString("Date"+langI, DateSermons);
        editor.putString("Name"+langI, NameSermons);
        am.abandonAudioFocus(this);
        int To = 0;
        if(mediaPlayer != null) {
            To = mediaPlayer.getCurrentPosition();
            editor.putInt("Mp3"+langI, To);
            releaseMP();
        }
        editor.commit();
        // Shows the language, the date and the saved offset in milliseconds, which is 0 when there
        // was no player.
        Toast.makeText(getApplicationContext(), "Закладка сохранена " + lang + " " + DateSermons + " " + To, Toast.LENGTH_SHORT).show();
    }
}
