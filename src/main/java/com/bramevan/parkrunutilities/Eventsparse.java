/*
 * Lets the user pick their event from the published events list. When a mobile or wifi connection
 * is present, onCreate starts DownloadHtmlString, whose background step reads the whole JSON file
 * into one string. onPostExecute then walks events.features, keeps each feature's event name,
 * short name and country code in eventList, and shows the short names in the list. The search box
 * filters that list as the user types, and tapping a row saves the event to shared preferences and
 * closes the screen.
 */
package com.bramevan.parkrunutilities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Eventsparse extends AppCompatActivity implements SearchView.OnQueryTextListener {

    // URL parkrun Events list.
    static String url = "https://images.parkrun.com/events.json";
    String result = null;
    ListView listView;

    // Hashmap for ListView
    ArrayList<HashMap<String, String>> eventList;
    ListAdapter adapter;

    // Keys in events.json
    private static final String TAG_EVENTNAME = "eventname";
    private static final String TAG_EVENTSHORTNAME = "EventShortName";
    private static final String TAG_COUNTRYCODE = "countrycode";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.eventlisthttp);
        listView = (ListView)findViewById(R.id.eventsList);
        // Needed for setFilterText in onQueryTextChange to filter the rows.
        listView.setTextFilterEnabled(true);

        // Hashmap for ListView
        eventList = new ArrayList<>();

        //calling AsyncTask and get html page
        DownloadHtmlString task = new DownloadHtmlString();
        // Without a connection no download starts and the list stays empty.
        if (isInternetOn()) {
            try {
                task.execute(new String[]{url});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(this,"There is currently no internet connection, try again later",Toast.LENGTH_LONG).show();
        }
    }

    //class to execute download
    public class DownloadHtmlString extends AsyncTask<String, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(Eventsparse.this);
            pDialog.setMessage("Loading events...");
            // The user can't dismiss the dialog, so the screen stays blocked until onPostExecute
            // closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                URL request = new URL(url[0]);
                URLConnection tc = request.openConnection();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(tc.getInputStream()))) {
                    String line;
                    String htmlPage = "";

                    // readLine drops line breaks, so the lines are joined without them.
                    while ((line = in.readLine())!= null) {
                        htmlPage += line;
                    }
                    return htmlPage;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any download or read failure returns null, which onPostExecute reports as a list
            // that could not be loaded.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(pDialog.isShowing())
                pDialog.dismiss();
            /**
             * Updating parsed JSON data into ListView
             * */
            try {
                // A failed download is reported as an unreadable list.
                if (result == null) throw new JSONException("No events downloaded");
                JSONObject jsonRootObject = new JSONObject(result);
                // Expected shape: {"events":{"features":[{"properties":{...}}]}}. The features
                // array is fetched as its JSON text and parsed again into a JSONArray.
                String obj = jsonRootObject.getJSONObject("events").getString("features");
                JSONArray jsonArray = new JSONArray(obj);

                // looping through All Events
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    JSONObject d = c.getJSONObject("properties");
                    // getString throws if any feature lacks one of the three keys. That ends the
                    // loop before the adapter is set, so no rows appear and the error toast shows.
                    String eventname = d.getString(TAG_EVENTNAME);
                    String eventshortname = d.getString(TAG_EVENTSHORTNAME);
                    String countrycode = d.getString(TAG_COUNTRYCODE);

                    // tmp hashmap for single event
                    HashMap<String, String> events = new HashMap<>();

                    // adding each child node to HashMap key => value
                    events.put(TAG_EVENTSHORTNAME, eventshortname);
                    events.put(TAG_EVENTNAME, eventname);
                    events.put(TAG_COUNTRYCODE, countrycode);

                    // adding event to eventList
                    eventList.add(events);

                    // respond to click events on the list
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                        {
                            // The row's data is the HashMap built for that event in eventList, and
                            // the position counts within the filtered list.
                            HashMap<String, Object> events = (HashMap<String, Object>) parent.getItemAtPosition(position);

                            SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            String tempEmail = getPrefs.getString("defaultEmail", "");
                            SharedPreferences.Editor editor = getPrefs.edit();

                            // The short name is stored as "name" and the full event name as
                            // "eventID".
                            editor.putString("name", (String) events.get(TAG_EVENTSHORTNAME));
                            editor.putString("eventID", (String) events.get(TAG_EVENTNAME));
                            editor.putString("countryCode", (String) events.get(TAG_COUNTRYCODE));

                            // An empty default email becomes the event name plus "@parkrun.com".
                            // An address that already ends in that domain, with text before it, is
                            // replaced for the new event. Any other address the user set is kept.
                            if (tempEmail.length() == 0) {
                                editor.putString("defaultEmail", events.get(TAG_EVENTNAME) + "@parkrun.com");
                            } else if (tempEmail.length() > 12) {
                                if (tempEmail.substring(tempEmail.length() - 12).equals("@parkrun.com")) {
                                    editor.putString("defaultEmail", events.get(TAG_EVENTNAME) + "@parkrun.com");
                                }
                            }
                            editor.apply();
                            // Country code 85 turns on enforceOrder, which the scanner reads to
                            // require an athlete scan before a position scan; other codes leave
                            // the preference as it was.
                            if (Integer.parseInt((String) events.get(TAG_COUNTRYCODE)) == 85) {
                                getPrefs.edit().putBoolean("enforceOrder", true).apply();
                            }
                            Toast.makeText(getApplicationContext(), "'" + events.get(TAG_EVENTSHORTNAME) + "' set as default Event Name", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
                // Only the short name is bound to each row, in the view with id name, and
                // filtering matches against that text.
                adapter = new SimpleAdapter(Eventsparse.this, eventList, R.layout.event_list_item,
                        new String[] {TAG_EVENTSHORTNAME},new int[]{R.id.name});
                listView.setAdapter(adapter);
            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(Eventsparse.this, "The events list could not be loaded, try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Online means mobile data or wifi is connected or connecting. Every other state, or a type the
     * device lacks, returns false.
     */
    public boolean isInternetOn() {
        // get Connectivity Manager object to check connection
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // let's check if the network is connected
        if (((getState(cm, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED) ||
                (getState(cm, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING) ||
                (getState(cm, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING) ||
                (getState(cm, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED))) {
            return true;
        } else if (((getState(cm, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED) ||
                (getState(cm, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED))) {
            return false;
        }
        return false;
    }

    /** The state of one network type; a type the device doesn't have counts as unknown. */
    private NetworkInfo.State getState(ConnectivityManager cm, int type) {
        NetworkInfo info = cm.getNetworkInfo(type);
        return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.events_menu, menu);

        // The search view is shown expanded from the start, and its text changes go to
        // onQueryTextChange.
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        final MenuItem item = menu.findItem(R.id.event_search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query removes the filter so every event shows again.
        if (TextUtils.isEmpty(newText)) {
            this.listView.clearTextFilter();
        } else {
            this.listView.setFilterText(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling.
        return false;
    }
}
