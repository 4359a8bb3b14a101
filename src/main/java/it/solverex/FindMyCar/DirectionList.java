/*
 * Shows a numbered list of route directions. onCreate styles the screen and reads a JSON string
 * from the launching intent's extra, keyed by the package name plus ".json". prendiValoriMaps
 * turns each step of the first route's first leg into a plain-text "N.=instruction" string and
 * sets an AdapterDirections on the ListView. The back image triggers normal back navigation.
 */
package it.solverex.FindMyCar;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionList extends FragmentActivity {

    TextView txt;
    ImageView imageBack;
    View header;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        imageBack = findViewById(R.id.imageViewBack);
        listView = findViewById(R.id.listViewDirectionList);

        txt = findViewById(R.id.tw_title);
        txt.setText("Find My Car - "+getResources().getString(R.string.info));

        header = findViewById(R.id.header);

        // From API 23 the colour is read through ContextCompat; older versions use
        // Resources.getColor.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            header.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        }
        else
            header.setBackgroundColor(getResources().getColor(R.color.red));

        //riceve json direction da activity di partenza e passa a prendivalori maps
        String json = getIntent().getStringExtra(getPackageName()+".json");
        // Must run after listView is found above, because prendiValoriMaps sets the adapter on it.
        prendiValoriMaps(json);



        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void prendiValoriMaps(String json) {

        String[] risultati = null;
        try {
            JSONObject results = new JSONObject(json);

            // Each pass reads the same routes[0].legs[0], so every pass rebuilds the same array.
            // If the object has no keys, the loop never runs and risultati stays null.
            for (int i = 0; i < results.length(); i++) {
                JSONObject route = results.getJSONArray("routes").getJSONObject(0);
                JSONArray legs = route.getJSONArray("legs");

                JSONObject leg = legs.getJSONObject(0);
                JSONArray steps = leg.getJSONArray("steps");
                risultati = new String[steps.length()];

                for (int ii = 0; ii < steps.length(); ii++) {
                    JSONObject step = steps.getJSONObject(ii);


                    String result = step.getString("html_instructions");
                    String resultTrim;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        resultTrim = Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                    } else {
                        // Before API 24, newlines, no-break spaces and object-replacement
                        // characters left by the HTML conversion become spaces, so each
                        // instruction stays on one line.
                        resultTrim = Html.fromHtml(result).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
                    }
                    // For example, a first step "Svolta a destra" becomes "1.=Svolta a destra".
                    // The adapter splits this on "=" into the number "1." and the text, which
                    // selects the right-arrow icon.
                    risultati[ii] = (ii + 1) + ".=" + resultTrim;
                }
            }

            // Setting the Adapter with the ListView
            listView.setAdapter(new AdapterDirections(DirectionList.this, risultati));

        } catch (JSONException e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
