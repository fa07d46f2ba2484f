/*
 * Runs a paged text search over the paragraphs table and lists each hit with its date, sermon name
 * and id, with the searched words highlighted in red. onCreate applies the theme and font
 * preferences, opens the database for the chosen language and reads SearchOption, PageSearch and
 * SearchText from the intent. It then builds the query string wordToSearch and the highlight regex
 * wordToColor and calls StartCursor. StartCursor fetches one page through showResults and the
 * total through readResultCount, then sets the paging buttons. Tapping a row opens
 * SermonsActivity, a long press copies the row, and the database is closed in onPause and reopened
 * in onResume.
 */
package ml.branham.bss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SermonsSearch extends FragmentActivity implements View.OnClickListener{

	DB db;
	SimpleAdapter adapter;
	ListView lvMain;
	TextView nameView;
	/**
	 * Chooses how SearchText becomes a query: 0 is word prefixes, 1 is the whole phrase and 2 is
	 * whole words, all through FTS MATCH; 3 is a LIKE substring; any other value gives an empty
	 * query string.
	 */
	int SearchOption;
	String SearchText;
	Button BtnNext,BtnPrev;
	/**
	 * Rows per page: page n starts at offset (n-1)*50 and, with LimitEnd, ends at n*50.
	 */
	final int CountOnPage=50;
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_ID = "id";
	final String ATTRIBUTE_NAME_DATE = "date";
	final String ATTRIBUTE_NAME_NAME = "name";
	ArrayList<Map<String, Object>> data;
	List<String> paragraphs;
	List<String> ide;
	List<String> dates;
	List<String> names;
	/**
	 * fontsizept is the text size given to every row view; ResultCount holds the last count(*) and
	 * decides whether the next button shows.
	 */
	int fontsizept=20,ResultCount=0;
	/**
	 * The limits are strings because they are passed as query arguments; LimitEnd feeds only the
	 * next-page test and the toast, since the query itself takes CountOnPage as its row count.
	 */
	String LimitStart, LimitEnd, wordToSearch,dateDub;

 	final String LOG_TAG = "myLogs";
  ClipData clipData;
    ClipboardManager clipboardManager;
	 int[] colors = new int[2];
	    String wordToColor;
	int idGet;
	/**
	 * PageSearch counts pages from 1; nextPage and prevPage are 0 or 1 flags set at the end of
	 * StartCursor.
	 */
	int PageSearch=1,nextPage=1, prevPage=0;
	static String DateSermons;

	SharedPreferences sp;
	int textSizePref;
	/**
	 * When true, every paragraph is searched; when false, both queries keep only rows whose date
	 * is shorter than 9 characters. It is static, so every instance of this activity shares it.
	 */
	static Boolean dubl;

	/**
	 * Id of the single context menu item.
	 */
	private static final int CM_COPY_ID = 1;
	int fontsize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and setContentView so that the views
		// inflate with it; a value outside 0 to 5 keeps the default theme.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		fontsize = sp.getInt("fontsize", 1);
		switch (fontsize) {
			case 0:
				setTheme(R.style.AppThemeSmall);
				break;
			case 1:
				setTheme(R.style.AppTheme);
				break;
			case 2:
				setTheme(R.style.AppThemeBig);
				break;
			case 3:
				setTheme(R.style.AppThemeBigVery);
				break;
			case 4:
				setTheme(R.style.AppThemeNight);
				break;
			case 5:
				setTheme(R.style.AppThemeNightBig);
				break;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sermonssearch);

	    sp = PreferenceManager.getDefaultSharedPreferences(this);
		dubl = sp.getBoolean("dubl", false);
		fontsize = sp.getInt("fontsize", 1);
		// The night themes, 4 and 5, match no case here, so fontsizept keeps its starting value of
		// 20.
		switch (fontsize) {
			case 0:
				fontsizept=18;
				break;
			case 1:
				fontsizept=20;
				break;
			case 2:
				fontsizept=22;
				break;
			case 3:
				fontsizept=24;
				break;
		}
	    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

	    
		String lang="ru";

///////////////////ЯЗЫК
		int langPref = sp.getInt("lang", -1);
		if (langPref != -1) {
			switch (langPref) {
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
		// The settings screen is started, but onCreate keeps going, so the rest of the setup still
		// runs with lang set to ru.
		if (langPref==-1){
			Toast.makeText(getApplicationContext(), "Please download base", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(SermonsSearch.this, Settings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		// открываем подключение к БД
		db = new DB(this);
		// When the open fails, MainActivity is started, and onCreate still goes on to read the
		// intent and run the search.
		if(!db.open(lang))
		{
			Intent intent = new Intent(SermonsSearch.this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}
		else
		{
			db.open(lang);
		}

		Intent intent = getIntent();
		
		// получаем параметры
		SearchOption=intent.getIntExtra("SearchOption", 0);
		PageSearch= intent.getIntExtra("PageSearch", 1);
		// SearchText must be present in the intent, because its methods are called below.
		SearchText=  intent.getStringExtra("SearchText");
		Log.d(LOG_TAG, SearchText + SearchOption);
		BtnNext=(Button) findViewById(R.id.SearchNext);
		BtnNext.setOnClickListener(this);
		 BtnPrev = (Button) findViewById(R.id.SearchPrev);
		BtnPrev.setOnClickListener(this);
		


		// Three case forms joined by spaces. For example, "lord god" gives "lord god LORD GOD Lord
		// God ", the capitalised part coming from replaceFirstCharWordOfString with its trailing
		// space.
		wordToColor=SearchText.toLowerCase()+" "+SearchText.toUpperCase()+" "+replaceFirstCharWordOfString(SearchText);
				
		
		// For the input "god": option 0 gives "(god* OR GOD* OR god* OR God*) ", option 1 gives
		// "\"god\" OR \"GOD\" OR \"god\" OR \"God\" ", option 2 is option 0 without the stars, and
		// option 3 gives "%god%".
		switch (SearchOption) {
    	    case 0:  wordToSearch=replaceOfSearchString(SearchText);
    	    break;

    	    case 1:  wordToSearch=replaceOfSearchString1(SearchText);
    	    break;

    	    case 2:  wordToSearch=replaceOfSearchString2(SearchText);
    	    break;
			case 3:  wordToSearch=replaceOfSearchString3(SearchText);
				break;	default:  wordToSearch="";
    	    break;
    }

		// Joining the forms with '|' turns them into one regex for replaceAll in showResults; each
		// form is quoted, so it matches as typed, and no empty form is left to match everywhere.
		wordToColor=Pattern.quote(wordToColor.trim()).replaceAll(" +", "\\\\E|\\\\Q");
		StartCursor();
	}
	
	
	/**
	 * Turns PageSearch into row bounds. For page 3, LimitStart is "100" and LimitEnd is "150", and
	 * the page query reads 50 rows from offset 100.
	 */
	private void StartCursor() { 
		
		        if (PageSearch==1)
		        {        LimitStart="0";
		                 LimitEnd=""+CountOnPage;
		        }
		        else 
		        {        LimitStart=""+(PageSearch-1)*CountOnPage;
		                 LimitEnd=""+PageSearch*CountOnPage;
		        }

	 Log.d(LOG_TAG, "--- INNER JOIN with rawQuery---");
  // выполняем запрос
	  if (dubl) {

		  // Options below 3 hold FTS query syntax and use MATCH; option 3 holds a percent-wrapped
		  // pattern and uses LIKE.
		  if (SearchOption < 3) {
			   Cursor c1 = db.search("select id,text,date from paragraphs where " + " text MATCH ? limit ?,?", new String[]{wordToSearch, LimitStart, ""+CountOnPage});
		   showResults(c1);
		   c1.close();

		   // The count query keeps the same condition as the page query, so ResultCount counts
		   // exactly the rows that can be paged through.
		   Cursor c2 = db.search("select count(*) from paragraphs where " + "  text MATCH ? ", new String[]{wordToSearch});
				   Log.d(LOG_TAG, "start search");
		   Log.d(LOG_TAG, wordToSearch);
				   Log.d(LOG_TAG, "end word to search");

		   readResultCount(c2);
		   c2.close();
	}else{ Cursor c1 = db.search("select id,text,date from paragraphs where " + "    text LIKE ? limit ?,?", new String[]{wordToSearch, LimitStart, ""+CountOnPage});
		  showResults(c1);
		  c1.close();

		  Cursor c2 = db.search("select count(*) from paragraphs where " + "   text LIKE ? ", new String[]{wordToSearch});
          readResultCount(c2);
          c2.close();
					Toast.makeText(getApplicationContext(), "like "+ wordToSearch, Toast.LENGTH_LONG).show();

	}

		 }
	  else
	  {
		  if (SearchOption < 3) {
		 // The same pair of queries, each narrowed by the date-length filter.
		 Cursor c1 = db.search("select id,text,date from paragraphs where LENGTH(date) < 9 AND " + " text MATCH ? limit ?,?", new String[]{wordToSearch, LimitStart, ""+CountOnPage});
		  showResults(c1);
		  c1.close();
		  Log.d(LOG_TAG, "start search");
		  Log.d(LOG_TAG, wordToSearch);
		  Log.d(LOG_TAG, "end word to search");

		  Cursor c2 = db.search("select count(*) from paragraphs where  LENGTH(date) < 9 AND " + " text MATCH ? ", new String[]{wordToSearch});
		  readResultCount(c2);
		  c2.close();
					  }
		  else

		  {
			  Cursor c1 = db.search("select id,text,date from paragraphs where  LENGTH(date) < 9 AND " + "   text LIKE ? limit ?,?", new String[]{wordToSearch, LimitStart, ""+CountOnPage});
			  showResults(c1);
			  c1.close();

			  Cursor c2 = db.search("select count(*) from paragraphs where  LENGTH(date) < 9 AND " + " text LIKE ? ", new String[]{wordToSearch});
			  readResultCount(c2);
			  c2.close();

		  }
	  }
	  
	

 Log.d(LOG_TAG, "--- ---");
   
// проверяем есть ли еще записи
 if (ResultCount>Integer.parseInt(LimitEnd)) nextPage=1; else nextPage=0;
 if (Integer.parseInt(LimitStart)!=0) prevPage=1; else prevPage=0;

 if (nextPage!=0)  BtnNext.setVisibility(View.VISIBLE);
 if (prevPage!=0)  BtnPrev.setVisibility(View.VISIBLE);
 if (nextPage==0)   BtnNext.setVisibility(View.INVISIBLE);
 if (prevPage==0)   BtnPrev.setVisibility(View.INVISIBLE);

}
  
	/**
	 * Gives every text view in a row the preference font size and renders the paragraph view as
	 * HTML, so that the highlight tags become coloured text.
	 */
	class MySimpleAdapter extends SimpleAdapter{

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

	    @Override
	    public void  setViewText  (TextView view, String text) 
	    {
	    	super.setViewText(view,  text);
	        // TextView.setTextSize(float) takes the value in scaled pixels.
	        view.setTextSize(fontsizept);
	        
	    	// the paragraph text carries <font> highlighting of the searched words
	    	if (view.getId()==R.id.sermonsParS)  
	    	 {
				view.setText(Html.fromHtml(text));
	        }	 
	    
	    }
	    
	    
	    @Override
	    public void  setViewImage(ImageView v, int v_int)
	    {
	    	super.setViewImage(v,  v_int);
	
	    }
	}
	
	  /**
	   * Rebuilds data together with the parallel lists paragraphs, ide, dates and names, all
	   * filled in the same order, so a list position picks the matching id, date and name. For
	   * each row, a second query on quotes takes the name from the first row with the same date.
	   */
	  private void showResults(Cursor c) {
	    	
		  data = new ArrayList<Map<String, Object>>(20);
		  
		  Map<String, Object> m;
		  paragraphs = new ArrayList<String>();
		  ide= new ArrayList<String>();
		  dates= new ArrayList<String>();
		  names= new ArrayList<String>();

		  if (c != null) {
	 if (c.moveToFirst()) {
	 do {
	String date =c.getString(c.getColumnIndex("date"));
	String ide1= c.getString(c.getColumnIndex("id"));
		
	String  paragraphs1 =c.getString(c.getColumnIndex("text"));
	 // wordToColor is a regex alternation of the quoted forms. $0 puts each match back inside a
	 // red font tag, which MySimpleAdapter renders through Html.fromHtml.
	 paragraphs1=paragraphs1.replaceAll(wordToColor,"<font color=\"" + "red" + "\">$0</font>");

	Cursor c1 = db.search("select name from quotes where " +  " date = ? ", new String[] {date});
	c1.moveToFirst();   
	String names1=c1.getString(c1.getColumnIndex("name"));
	c1.close();

	paragraphs.add(paragraphs1);
	dates.add(date);
	ide.add(ide1);
	names.add(names1);

	// заполняем контейнер
	m = new HashMap<String, Object>();
	m.put(ATTRIBUTE_NAME_TEXT, paragraphs1);
	m.put(ATTRIBUTE_NAME_ID, ide1);
	m.put(ATTRIBUTE_NAME_DATE, date);
	m.put(ATTRIBUTE_NAME_NAME, names1);
	data.add(m);
	 }
	 while (c.moveToNext());

	  // массив имен атрибутов, из которых будут читаться данные
	  String[] from1 = { ATTRIBUTE_NAME_DATE,
		  ATTRIBUTE_NAME_NAME, ATTRIBUTE_NAME_ID, ATTRIBUTE_NAME_TEXT};
	  int[] to = { R.id.sermonsDateS, R.id.sermonsNameS, R.id.idParS,R.id.sermonsParS};
	// создаем адаптер
		  MySimpleAdapter adapter = new MySimpleAdapter(this, data, R.layout.search_item, from1, to);
		 // The adapter and click listener are replaced only when the cursor has at least one row;
		 // an empty page leaves the list as it was.
		 lvMain = (ListView) findViewById(R.id.lvMainS);
	lvMain.setAdapter(adapter);
	registerForContextMenu(lvMain);
	   lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 	        @Override
 	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 	      	  Log.d(LOG_TAG, ", id  =  " + id+ ", pos = " + position + ", date = " );
 	        	  // Position indexes the lists that were filled in the same order as the adapter
 	        	  // data.
 	        	  String paragraphId = ide.get(position);
 	        	String date = dates.get(position);
 	        	String name = names.get(position);

 					// SermonsActivity receives the sermon name, its date and the paragraph id to
 					// open.
 					Intent intent = new Intent(SermonsSearch.this, SermonsActivity.class);
	        	intent.putExtra("Name", name);
 				intent.putExtra("Date", date);
				intent.putExtra("Ide", paragraphId);
				startActivity(intent);
	        }
	    });
	 } 
	 }
	 else  Log.d(LOG_TAG, "Cursor is null");

	}
	  
	  
	  /**
	   * The count query returns one row, read by its column name count(*). A nonzero total shows
	   * the shown range and sets the "(N)" label; zero returns to Search with the same
	   * SearchOption and finishes this screen.
	   */
	  private void readResultCount(Cursor c) {
	  if (c != null) {
	  if (c.moveToFirst()) {
	  do {
	ResultCount=c.getInt(c.getColumnIndex("count(*)"));

	if(ResultCount!=0)
	{    
		Toast.makeText(getApplicationContext(), "Всего результатов " + ResultCount+". Показаны результаты с "
	                                          +LimitStart+" по " + LimitEnd, Toast.LENGTH_SHORT).show();
	TextView nameView = (TextView)findViewById(R.id.ResultCount);
	nameView.setText("("+ResultCount+")");
	  }
	else {

		Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос. "+ ResultCount, Toast.LENGTH_LONG).show();
		Intent intent = new Intent(SermonsSearch.this,Search.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("SearchOption", SearchOption);
		startActivity(intent);
		// Else the next search would bring this screen back to the front, with its old results.
		finish();
	         }
	 }
	 while (c.moveToNext());
	 }
	 }
	else{
		Log.d(LOG_TAG, "Cursor is null");
		Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос.", Toast.LENGTH_LONG).show();
	}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The views are looked up inside the long-pressed row, which the menu info holds (v is the
		// list). The row is copied to the clipboard as soon as the menu opens, so choosing the
		// item only consumes the event.
		v = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
		// These ids match the to array in showResults, so each view holds the paragraph, name or
		// id of that row.
		TextView textNote = (TextView) v.findViewById(R.id.sermonsParS);
		TextView textName = (TextView) v.findViewById(R.id.sermonsNameS);
		TextView textId = (TextView) v.findViewById(R.id.idParS);
		String selectedText=textNote.getText().toString();
		String selectedTextName=textName.getText().toString();
		String selectedTextId=textId.getText().toString();

		 Log.d(LOG_TAG, " selected Text is " + selectedText);
			menu.add(0, CM_COPY_ID, 0, R.string.copy_record);
			// The clip reads "id text  (name)"; toString on the displayed text drops the highlight
			// spans, so plain text is copied.
			clipData = ClipData.newPlainText("text", selectedTextId+" "+selectedText+"  (" +selectedTextName+ ")");

// Устанавливаем данные в буфер обмена
       clipboardManager.setPrimaryClip(clipData);
	Toast.makeText(getApplicationContext(), "Text Copied ",
							Toast.LENGTH_LONG).show();

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true because the copy already happened when the menu opened.
		if (item.getItemId() == CM_COPY_ID) {
		  return true;
		}
		return super.onContextItemSelected(item);
	  }

	 	 
	@Override
	public void onClick(View v) {
		// Next and Prev step PageSearch and rerun StartCursor on the same query; Prev is visible
		// only on pages after the first, so the page stays at 1 or above.
		switch (v.getId()) {
	    case R.id.SearchNext:
	       PageSearch=PageSearch+1;
	       StartCursor();
	    break;
	    case R.id.SearchPrev:
	        PageSearch=PageSearch-1;
	       StartCursor();
	    break;
	   case R.id.BtnName:
	    break;
	    default:
	      break;
	    }
	 

	 
}
	 

	@Override
	protected void onPause() 
	{
		super.onPause();
		     // The database is closed for as long as the activity is paused.
		     db.close();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onResume also runs right after onCreate, so reopen is called just after the first open.
		db.reopen();
	}
	 
	/**
	 * Capitalises the first letter of each word longer than one character and adds a space after
	 * it; for example, "a lord" gives "Lord ". The empty strings that double spaces leave after
	 * split are skipped by the length check.
	 */
	private static String replaceFirstCharWordOfString(String sourceString) {
	    String[] words=sourceString.split(" ");
	    String resultString = "";

	    for (int i=0; i<words.length;i++) {
	    	if (words[i].length()>1) {
	    		
	    		resultString = resultString +  words[i].substring(0, 1).toUpperCase() +  words[i].substring(1, words[i].length()) +" ";
	    		}       
	     }
	     return resultString;
	}  	
	
	/**
	 * Builds one bracketed OR group per word of two or more letters, each form ending in * for a
	 * prefix match; FTS MATCH treats the spaces between the groups as AND, so every word must
	 * occur.
	 */
	private static String replaceOfSearchString(String sourceString) {
	    String[] words=sourceString.split(" ");
	    String resultString = "";

	    for (int i=0; i<words.length;i++) {
	    	if (words[i].length()>1) {
	    		
	    		resultString = resultString + "(" +words[i].toLowerCase()+"* OR "+words[i].toUpperCase()+"* OR "+words[i]
	    				+"* OR "+words[i].substring(0,1).toUpperCase() +  words[i].substring(1,words[i].length())+"*) " ;
	    		}       
	     }
	     return resultString;

} 
	/**
	 * The whole input is kept as one quoted phrase in four case forms; an empty input gives empty
	 * phrases, which find nothing.
	 */
	private static String replaceOfSearchString1(String p) {

		  return "\""+p.toLowerCase()+"\" OR \""+p.toUpperCase()+"\" OR \""+p+"\" OR \""+(p.isEmpty() ? "" : p.substring(0,1).toUpperCase() +  p.substring(1,p.length()))+"\" " ;
	} 
	
	/**
	 * Builds the same groups as replaceOfSearchString but without the stars, so only whole words
	 * match.
	 */
	private static String replaceOfSearchString2(String sourceString) {
	    String[] words=sourceString.split(" ");
	    String resultString = "";

	    for (int i=0; i<words.length;i++) {
	    	if (words[i].length()>1) {
	    		
	    		resultString = resultString + "(" +words[i].toLowerCase()+" OR "+words[i].toUpperCase()+" OR "+words[i]
	    				+" OR "+words[i].substring(0,1).toUpperCase() +  words[i].substring(1,words[i].length())+") " ;
	    		}       
	     }
	     return resultString;
	} 
	/**
	 * The percent signs on both sides let LIKE find the text anywhere in a paragraph.
	 */
	private static String replaceOfSearchString3(String sourceString) {

	     return "%" + sourceString + "%";
	}
	public void setTextSize(float size) {
		setTextSize(size);
	}
		 
}
