/*
 * Settings screen that stores a language index, a font-size index and a boolean in the default
 * SharedPreferences, opens web links, and shows a downloaded image. onCreate reads the stored
 * values to preset the two spinners and the checkbox, and each listener writes its new value back
 * with commit. QuoteTask then runs in the background: it fetches a text resource whose first line
 * is an image URL and second line a suffix, downloads that image through getImageBitmap, and shows
 * it in citD. onClick reads the suffix QuoteTask stored in post when the image is tapped.
 */
package ml.branham.bss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Settings extends FragmentActivity implements View.OnClickListener {
    /**
     * Default preferences, read once in onCreate and written by each spinner and checkbox
     * listener.
     */
    SharedPreferences sp;
    /**
     * Static copy of the "dubl" preference as read in onCreate; the checkbox listener updates the
     * preference but not this field.
     */
    static Boolean dubl;
    /**
     * Position in the fontlist array; the default 1 selects the second entry.
     */
    int fontsize;
    /**
     * Stays -1 when no "lang" key is stored, and then the spinner keeps its default first entry.
     */
    int langI;
    CheckBox chb;
    Button butSait;
    Button butFB;
    Button butVK;
    Button butInst;
    Button butYou;
    Button butDown;
    QuoteTask quoteTask;
    ImageView citD;
    /**
     * Set by QuoteTask on the background thread: url is the image address, post is appended to the
     * cit string when the image is tapped.
     */
    String url, post; // Цитата
    /**
     * Filled by getImageBitmap in the background and shown in onPostExecute on the UI thread.
     */
    Bitmap bm = null;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pref);
	Spinner spinner = (Spinner) findViewById(R.id.spinner);
	Spinner spinner2 = (Spinner) findViewById(R.id.lang);

	butFB = (Button) findViewById(R.id.butFb);
	butSait = (Button) findViewById(R.id.butSait);
	butVK = (Button) findViewById(R.id.butVk);
	butInst = (Button) findViewById(R.id.butInst);
	butYou = (Button) findViewById(R.id.butYou);
	butDown = (Button) findViewById(R.id.butDown);
	
	butSait.setOnClickListener(this);
        butFB.setOnClickListener(this);
        butVK.setOnClickListener(this);
        butInst.setOnClickListener(this);
        butYou.setOnClickListener(this);
        butDown.setOnClickListener(this);

	// получаем данные SharedPreferences
	sp = PreferenceManager.getDefaultSharedPreferences(this);
	dubl = sp.getBoolean("dubl", false);
	fontsize = sp.getInt("fontsize", 1);
	langI = sp.getInt("lang", -1);
	// адаптер для спинера языков
	ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
		this, R.array.langlist, android.R.layout.simple_spinner_item);
	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner2.setAdapter(adapter2);

	//set default value
	if(langI!=-1)
	    spinner2.setSelection(langI);

	spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view,
		    int position, long id) {
		// pass info to SharedPreferences
		SharedPreferences.Editor editor = sp.edit();
		// Stores the position, not the label, so the value depends on the order of the langlist
		// array.
		editor.putInt("lang", position);
		editor.commit();

	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }
	});

	// адаптер для спинера размера шрифта
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		this, R.array.fontlist, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	//set default value
	spinner.setSelection(fontsize);
	//set listener
	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view,
		    int position, long id) {
		// pass info to SharedPreferences
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("fontsize", position);
		editor.commit();

	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }
	});

	chb = (CheckBox) findViewById(R.id.DoubleBox);
	// The state is set before the listener is attached, so presetting it does not write back to
	// preferences.
	if (dubl == true)
	    chb.setChecked(true);
	else
	    chb.setChecked(false);
	chb.setOnCheckedChangeListener(myCheckChangeList);

	// цитата
	citD = (ImageView) findViewById(R.id.citD);
	citD.setClickable(true);
	citD.setOnClickListener(this);
	
	// A new task each time the activity is created, since an AsyncTask can be executed only once.
	quoteTask = new QuoteTask();
        quoteTask.execute();
    }

    // слушатель checkbox
    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
		boolean isChecked) {

	    SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean("dubl", isChecked);
	    editor.commit();

	}
    };
    
    @Override
    public void onClick(View v){
	Intent intent;
	Uri uri;
	
	// Every link button builds an ACTION_VIEW intent from its own string resource; butDown instead
	// starts MainActivity.
	switch (v.getId()) {
	case R.id.butDown:
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            break;
	case R.id.butVk:
	    String vkurl=getResources().getString(R.string.vkurl);
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(vkurl);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	case R.id.butFb:
	    String fb=getResources().getString(R.string.fb);
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(fb);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	case R.id.butYou:
	    String you=getResources().getString(R.string.you);
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(you);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	case R.id.butInst:
	    String inst=getResources().getString(R.string.inst);
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(inst);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	case R.id.butSait:
	    String sait=getResources().getString(R.string.sait);
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(sait);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	case R.id.citD:
	    // The tap target is the cit prefix joined with the suffix QuoteTask read.
	    String cit=getResources().getString(R.string.cit)+post;
	     intent = new Intent(Intent.ACTION_VIEW);
	     uri = Uri.parse(cit);
	     intent.setData(uri);
	     startActivity(intent);
            break;
	default:
            break;
	}

}
    /**
     * Opens a connection to the URL, decodes the stream into a bitmap and stores it in bm as well
     * as returning it.
     */
    private Bitmap getImageBitmap(String url) {
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
        }
        // On an IOException bm keeps its earlier value, null on first use.
        return bm;
    }

    class QuoteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
    	super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Defaults are set first so they remain when the download below fails.
            url=getResources().getString(R.string.defci);
            post=getResources().getString(R.string.defpost);

            InputStream in = null;
            try {
        	in = new URL(getResources().getString(R.string.citds)).openStream();
            } catch (IOException e) {
        	e.printStackTrace();
            }

            // без соединения остаются значения по умолчанию
            if (in != null) {
            // The fetched text is read as two lines: the first replaces url, the second replaces
            // post.
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));

            try {
        	url=rd.readLine();
            } catch (IOException e) {
        	e.printStackTrace();
            }
            try {
        	post=rd.readLine();
        	rd.close();
            } catch (IOException e) {
        	e.printStackTrace();
            }
            }
            // Uses either the fetched URL or the default one.
            bm = getImageBitmap(url);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
    	super.onPostExecute(result);

    	// Runs on the UI thread after doInBackground, so the bitmap can be set on the view here.
    	citD.setImageBitmap(bm);

        }
    }
}
