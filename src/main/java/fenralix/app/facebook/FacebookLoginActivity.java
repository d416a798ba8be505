package fenralix.app.facebook;

import app.norvevex.StorageHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.login.widget.LoginButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.storage.FileDownloader;

import app.upload.ProgressDialog;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;


/*
This activity is used for selecting photos from the facebook account
 */
public class FacebookLoginActivity extends Activity {
    public LoginButton loginButton;
    public CallbackManager callbackManager;
    public boolean useWebLogin;
    public String tag = "FenralixPhoto";

    /**
     * facebook access token.
     */
    public String accessToken = null;

    public String pendingUrl = null, selectedUrl = null;

    /**
     * Forwards the activity result to the callback registered for its request code.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        // The callback manager matches the result to the callback registered for its request
        // code. A result that no callback claims is dropped.
        callbackManager.onActivityResult(i, j, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the login SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // This must be assigned before any result can arrive, because onActivityResult uses it
        // with no null check.
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.facebook_login);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        // The button stays hidden because login is started from code below. It only supplies the
        // login manager and the read permissions.
        loginButton.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        useWebLogin = intent.getBooleanExtra("WEB_LOGIN", false);

        ArrayList<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        permissionNeeds.add("user_birthday");
        permissionNeeds.add("user_photos");

        loginButton.setReadPermissions(permissionNeeds);

        // Callback registration
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                accessToken = result.getAccessToken().getToken();
                new FetchPhotosTask().execute();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        // The callback is registered before the login starts, so the returning result finds it in
        // onActivityResult.
        loginButton.registerCallback(callbackManager, callback);

        // start the login with read permissions only
        // Only read permissions may be requested: the login manager throws on a publish
        // permission, which aborts onCreate before login starts.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }


    /**
     * The five lists are parallel: each photo appends one entry to every list at the same index.
     * PhotoListUpdater reads them by that index, so all five must stay the same length.
     */
    public class FetchPhotosTask extends AsyncTask<Void, Void, Void> {
        public String requestUrl;
        public ArrayList<String> photoUrls = new ArrayList<String>();
        public ArrayList<String> pictureUrls = new ArrayList<String>();
        public ArrayList<String> createdDates = new ArrayList<String>();
        public ArrayList<Integer> photoHeights = new ArrayList<Integer>();
        public ArrayList<Integer> photoWidths = new ArrayList<Integer>();

        public ProgressDialog progressDialog = null;

        // outer activity, used by PhotoListUpdater
        public final FacebookLoginActivity activity = FacebookLoginActivity.this;

        public FetchPhotosTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // accessToken must be set before the task runs, since it is concatenated into the URL
            // as it stands.
            requestUrl = "https://graph.facebook.com/me/albums?access_token=" + accessToken;

            // Only the text before '?' is logged, so the token in the query string never reaches
            // the log.
            Log.e("url1", requestUrl.split("\\?")[0]);
            try {
                String jsonString = FileDownloader.fetchString(FacebookLoginActivity.this, requestUrl);
                JSONObject object = new JSONObject(jsonString);
                JSONArray album = object.getJSONArray("data");
                if (album.length() > 0) {
                    for (int i = 0; i < album.length(); i++)
                    {
                        try {
                        object = album.getJSONObject(i);
                        if (object.has("id"))
                        {
                            String albumId = object.getString("id");
                            // The braces are sent URL-encoded as %7B and %7D and wrap the field
                            // list requested for each photo of the album.
                            String url = "https://graph.facebook.com/" + albumId + "?fields=photos" + URLEncoder.encode("{", "UTF-8") + "created_time,width,height,source,picture" + URLEncoder.encode("}", "UTF-8") + "&access_token=" + accessToken;

                            // This follows paging.next until a page has no paging object or no
                            // next link. Every page's photos are appended in order.
                            while (url != null) {
                                Log.e("url1", url.split("\\?")[0]);

                                jsonString = FileDownloader.fetchString(FacebookLoginActivity.this, url);

                                object = new JSONObject(jsonString);
                                JSONObject JSONpictures = object.getJSONObject("photos");
                                JSONArray pictures = JSONpictures.getJSONArray("data");
                                for (int p = 0; p < pictures.length(); p++) {
                                    JSONObject single_data = pictures.getJSONObject(p);
                                    String picture = single_data.getString("picture");
                                    String source = single_data.getString("source");
                                    int height = single_data.getInt("height");
                                    int width = single_data.getInt("width");
                                    // created_time needs at least 10 characters, or substring
                                    // throws and the per-album catch skips that album. For example, a
                                    // value shaped "yyyy-MM-ddThh:mm..." becomes "yyyy.MM.dd".
                                    String crea_time = single_data.getString("created_time");

                                    // keep only the date part, with dots as separators
                                    crea_time = crea_time.substring(0, 10);
                                    crea_time = crea_time.replace("-", ".");

                                    photoUrls.add(source);
                                    pictureUrls.add(picture);
                                    photoHeights.add(height);
                                    photoWidths.add(width);
                                    createdDates.add(crea_time);
                                }

                                if (object.has("paging")) {
                                    JSONObject paging = object.getJSONObject("paging");
                                    if (paging.has("next")) {
                                        url = paging.getString("next");
                                    } else url = null;
                                } else url = null;
                            }
                        }
                        } catch (Exception e) {
                            // a failed album is skipped so the remaining albums are still fetched
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // With no albums nothing is fetched, yet onPostExecute still runs and finishes
                    // the activity with an empty list.
                    return null;
                }
            } catch (Exception e) {
                // A failure reading the album list stops the whole fetch, and onPostExecute still
                // publishes whatever was collected.
                e.printStackTrace();
                return null;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // onPostExecute already runs on the UI thread, so runOnUiThread executes the updater
            // immediately.
            FacebookLoginActivity.this.runOnUiThread(new PhotoListUpdater(this));
        }

        @Override
        public void onPreExecute() {
            // This closes a dialog left by an earlier run of the same task object before a new one
            // is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(FacebookLoginActivity.this);
            // The dialog can't be cancelled by the user. PhotoListUpdater dismisses it once the
            // activity is finished.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
