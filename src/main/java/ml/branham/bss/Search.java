/*
 * Lets the user enter search text and choose one of four modes, then opens SermonsSearch with the
 * extras "SearchText" and "SearchOption". The radio listener stores the mode as 0 to 3, and
 * onSaveInstanceState keeps it across recreation. The "dubl" checkbox is saved to the default
 * preferences as soon as it changes.
 */
package ml.branham.bss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class Search extends AppCompatActivity implements View.OnClickListener {

    EditText SearchText;
    ImageButton StartSearch;
    SharedPreferences sp;
    final String LOG_TAG = "myLogs";
    CheckBox chb;
    /**
     * Stays 0, the S1 mode, until a radio button is clicked. It is kept across a recreation, as
     * the radio buttons are.
     */
    int SearchOption = 0;
    /**
     * Read from the default preferences in onCreate only; the checkbox listener writes the
     * preference but leaves this field unchanged.
     */
    static Boolean dubl;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The mode is restored before the views are wired, so a search started right away uses the
        // mode chosen before recreation.
        if (savedInstanceState != null) {
            SearchOption = savedInstanceState.getInt("SearchOption");
        }
        getSupportActionBar().hide();

        SearchText = (EditText) findViewById(R.id.SearchText);

        StartSearch = (ImageButton) findViewById(R.id.StartSearch);
        StartSearch.setOnClickListener(this);

        RadioButton radio1 = (RadioButton) findViewById(R.id.S1);
        radio1.setOnClickListener(radioButtonClickListener);
        RadioButton radio2 = (RadioButton) findViewById(R.id.S2);
        radio2.setOnClickListener(radioButtonClickListener);
        RadioButton radio3 = (RadioButton) findViewById(R.id.S3);
        radio3.setOnClickListener(radioButtonClickListener);
        RadioButton radio4 = (RadioButton) findViewById(R.id.S4);
        radio4.setOnClickListener(radioButtonClickListener);
        Log.d(LOG_TAG, "переменная " + "дист = " + Values.Dist);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        dubl = sp.getBoolean("dubl", false);
        chb = (CheckBox) findViewById(R.id.DoubleBox);
        if (dubl) chb.setChecked(true);
        else {
            chb.setChecked(false);
        }
        // The listener is attached after the initial state is set, so setting the box from the
        // stored value writes nothing back.
        chb.setOnCheckedChangeListener(myCheckChangeList);


    }

    /**
     * Commits at once, so "dubl" is stored even if the search is never started.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("dubl", isChecked);
            ed.commit();

        }
    };


    /**
     * Maps S1..S4 to modes 0..3. Any other id leaves SearchOption unchanged.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            switch (rb.getId()) {
                case R.id.S1:
                    SearchOption = 0;
                    break;
                case R.id.S2:
                    SearchOption = 1;
                    break;
                case R.id.S3:
                    SearchOption = 2;
                    break;
                case R.id.S4:
                    SearchOption = 3;
                    break;
            }
        }
    };


    /**
     * The text is sent as typed, even if empty. REORDER_TO_FRONT reuses a SermonsSearch instance
     * that is already open.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.StartSearch) {
            Intent i = new Intent(this, SermonsSearch.class);
            i.putExtra("SearchText", SearchText.getText().toString());
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("SearchOption", SearchOption);
            startActivity(i);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SearchOption", SearchOption);
    }

    protected void onPause(){
        super.onPause();
    }
}
