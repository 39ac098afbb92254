/*
 * Lets the user view and edit their profile. Fields start from the static TPProfile values and can
 * be overwritten by importing data from the Facebook Graph API. The photo can be replaced from the
 * camera, the gallery or the Facebook picture, or removed. Saving builds a ChangeProfileRequest,
 * serializes it to JSON with Gson and sends it through CommandHandler on a background task. The
 * reply reaches CmdHandler only while this activity's handler is registered with TPParser, and it
 * shows a success or error dialog. A new photo is kept twice: as a Bitmap for display and as a
 * Base64 JPEG string for the request.
 */
package dalrotro.xtaxer.tp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.ChangeProfileRequest;
import com.dranodor.core.tp.network.cmds.ChangeProfileResponse;
import com.dranodor.core.tp.network.cmds.GetProfileRequest;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

import org.json.JSONObject;

public class ProfileDetailsActivity extends AppCompatActivity {
    private final String TAG = ProfileDetailsActivity.class.getSimpleName();

    /**
     * Request code for the camera capture; onActivityResult reads the returned thumbnail from the
     * result extras for this code.
     */
    private static final int RQ_CODE_PHOTO = 2;
    /**
     * Request code for the gallery pick; onActivityResult decodes the returned Uri with
     * downsampling through decodeUri.
     */
    private static final int RQ_CODE_PICTURE = 3;

    private EditText         txtEditName;
    private EditText         txtEditSurname;
    private TextView         txtPhone;
    private EditText         txtEditEmail;

    private ImageView        imgPhoto;

    private CallbackManager callbackManager;

    /**
     * Most recently chosen or downloaded photo; it is copied into TPProfile.currentPhoto only on
     * save, so leaving without saving keeps the old shared photo.
     */
    private Bitmap  changedImage;

    private Handler          handler = new CmdHandler();

    private Toolbar          mToolbar;

    /**
     * Base64 JPEG of the new photo, sent as the request's Avatar; null means no new photo was
     * chosen on this screen.
     */
    private String strUploadedPhoto = null;

    boolean isFacebookLogged = false;
    /**
     * Read permissions requested when doFacebookStuff starts a Facebook login.
     */
    private List<String> fbScope = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * Set by deletePhoto, and the shown code never resets it; a save then sends an empty Avatar
     * unless a new photo was chosen later, because strUploadedPhoto takes precedence.
     */
    boolean removeAvatar = false;

    /**
     * A plain tap opens the same context menu as a long press, which works because onCreate
     * registers imgPhoto for it.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContextMenu(v);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale from LocaleManager so this screen's resources
        // load in that language; this runs before onCreate resolves any resource.
        super.attachBaseContext(LocaleManager.setLocale(base));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_details);

        setupToolbar();

        txtEditName    = this.findViewById(R.id.txt_user_name);
        txtEditSurname = this.findViewById(R.id.txt_user_surname);
        txtPhone       = this.findViewById(R.id.txt_phone);
        txtEditEmail   = this.findViewById(R.id.txt_edit_email);

        imgPhoto = this.findViewById(R.id.img_photo);
        registerForContextMenu(imgPhoto);
        imgPhoto.setOnClickListener(photoClickListener);


        // Must run before any Facebook import, because doFacebookStuff depends on isFacebookLogged
        // and on the login callback registered here.
        setupFacebookSdk();
        // Routes parsed server replies to this screen's handler until shutdown() or onDestroy()
        // removes it.
        TPParser.setHandler(handler);

        init();
    }

    protected void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

            TextView toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.label_profile);

            // Elevation is set only on API level 21 exactly; every other version keeps the
            // toolbar's default.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                mToolbar.setElevation(2f);
            }
        }
    }

    private void init() {
        Log.d(TAG, "init()");

        // Null shared values are shown as empty text, so a field that was never set is sent as an
        // empty string if the profile is saved.
        txtEditName.setText(TPProfile.Name != null ? TPProfile.Name : "");
        txtEditSurname.setText(TPProfile.Surname != null ? TPProfile.Surname : "");
        txtPhone.setText(TPProfile.Phone != null ? TPProfile.Phone : "");
        txtEditEmail.setText(TPProfile.Email != null ? TPProfile.Email : "");
        if(TPProfile.currentPhoto != null){
            imgPhoto.setImageBitmap(TPProfile.currentPhoto);
        } else{
            imgPhoto.setImageResource(R.drawable.ic_dummyprofile);
        }
    }

    private void collectAndSendDetails() {
        ChangeProfileRequest request = new ChangeProfileRequest();
        request.Name          =  txtEditName.getText().toString();
        request.Surname       =  txtEditSurname.getText().toString();
        request.Email         =  txtEditEmail.getText().toString();
        request.FacebookToken =  TPProfile.FacebookToken;
        request.Language      =  LocaleManager.getLocale(getResources()).getLanguage();

        // Avatar choice: a new photo wins, otherwise an earlier delete sends an empty string, and
        // with neither the field keeps the request's default. For example, deleting and then
        // picking a gallery image sends the picked image.
        if(strUploadedPhoto != null){
            request.Avatar = strUploadedPhoto;
         } else if (removeAvatar){
            request.Avatar = "";
        }

        sendGoogleAnalyticsEvent(GA_Events.PROF_SAVE);
        // The shared photo is replaced before the server answers and nothing restores it, so it
        // shows the new picture even when the save later fails.
        if (changedImage != null) {
            TPProfile.currentPhoto = changedImage;
        }
        // The send runs off the main thread; the result arrives later through TPParser as a
        // message to CmdHandler.
        SendCmdTask task = new SendCmdTask();
        task.execute(request);

    }

    /**
     * Serializes only the first argument with Gson and hands the JSON text to
     * CommandHandler.sendCmd on a background thread, so callers pass exactly one message.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {
        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }


    /**
     * Called by both back paths before finish(); onDestroy separately passes this screen's handler
     * to TPParser.removeHandler.
     */
    private void shutdown() {
        TPParser.removeHandler();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        shutdown();
        finish();
    }

    @Override
    public void onDestroy() {
        // Undoes the setHandler call from onCreate by handing the same handler instance to
        // TPParser.
        TPParser.removeHandler(handler);
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view) {
        Log.d(TAG, "click_btnBack()");

        shutdown();
        finish();
    }

    /**
     * Saving gives no immediate feedback; CmdHandler shows the outcome once the reply arrives.
     */
    public void click_btnEdit(View view) {
        Log.d(TAG, "click_btnEdit()");

        collectAndSendDetails();
    }

    /**
     * Imports name, surname, email and picture from Facebook, logging in first when no access
     * token is cached.
     */
    public void click_btnFacebook(View view) {
        Log.d(TAG, "click_btnFacebook()");

        sendGoogleAnalyticsEvent(GA_Events.PROF_FACEBOOK);
        doFacebookStuff();
    }

    private void setupFacebookSdk() {
        Log.d(TAG, "setupFacebookSdk()");

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Records whether a token was already cached when the screen opened; the callbacks below
        // recompute it after each login attempt.
        isFacebookLogged = AccessToken.getCurrentAccessToken() != null;

        // The callback fires only because onActivityResult forwards results to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook callback: onSuccess()");

                isFacebookLogged = AccessToken.getCurrentAccessToken() != null;
                Log.d(TAG, "facebook: login = " + isFacebookLogged);

                // With a token now present, this call takes the Graph request branch instead of
                // starting another login.
                doFacebookStuff();
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "facebook callback: onError()");

                isFacebookLogged = AccessToken.getCurrentAccessToken() != null;
                Log.d(TAG, "facebook: login = " + isFacebookLogged);

                // Still logged out: the login is not started again, which would repeat the error.
                if (isFacebookLogged) {
                    doFacebookStuff();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled login changes nothing; the fields keep their current values.
                Log.d(TAG, "facebook callback: onCancel()");
            }
        });
    }

    private void doFacebookStuff() {
        Log.d(TAG, "doFacebookStuff()");

        Log.d(TAG, "facebook: login = " + isFacebookLogged);

        // Without a token this starts the login. Its result arrives in onActivityResult, is passed
        // to callbackManager, and the registered callback then calls this method again once a token
        // exists.
        if (!isFacebookLogged) {
            LoginManager.getInstance().logInWithReadPermissions(this, fbScope);
        } else {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject me, GraphResponse response) {
                    // A Graph error is shown in the error dialog and leaves every field and the
                    // token untouched.
                    if (response.getError() != null) {
                        Log.e(TAG, "response error = " + response.getError().getErrorUserMessage());
                        showErrorDialog(response.getError().getErrorUserMessage());
                    } else {
                        Log.d(TAG, "Response = " + me.toString());
                        Log.d(TAG, "first_name = " + me.optString("first_name"));

                        // optString returns an empty string for a missing key, so an absent email
                        // clears the email box instead of keeping the old value.
                        txtEditName.setText(me.optString("first_name"));
                        txtEditSurname.setText(me.optString("last_name"));
                        txtEditEmail.setText(me.optString("email"));

                        JSONObject objPic = me.optJSONObject("picture");
                        if (objPic != null) {
                            JSONObject objPicData = objPic.optJSONObject("data");
                            if (objPicData != null) {
                                // A missing url yields an empty string; the download task then
                                // fails to open it, returns null and leaves the photo unchanged.
                                String urlPic = objPicData.optString("url");
                                new DownloadFbImageTask(imgPhoto).execute(urlPic);
                            }
                        }

                        // Kept in the shared profile so the next save sends it as FacebookToken.
                        TPProfile.FacebookToken = AccessToken.getCurrentAccessToken().getToken();
                    }
                }
            });

            Log.d(TAG, "execute facebook task");

            Bundle parameters = new Bundle();
            // Requested fields for the me endpoint; the picture arrives nested as
            // picture.data.url, which the callback above reads.
            parameters.putString("fields", "first_name,last_name,email,picture.width(603).height(579)");
            request.setParameters(parameters);

            request.executeAsync();
        }
    }

    /**
     * Downloads the Facebook picture off the main thread, then on the main thread shows it and
     * prepares it for upload exactly like a camera or gallery photo.
     */
    private class DownloadFbImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadFbImageTask(ImageView bmImage) {
            Log.d(TAG, "DownloadImageTask()");
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Log.d(TAG, "doInBackground");

            String urldisplay = urls[0];
            Log.d(TAG, "url = " + urldisplay);

            Bitmap bitmap = null;
            // Any failure, such as a malformed URL, a network error or undecodable data, is caught
            // and yields null; try-with-resources closes the stream either way.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            Log.d(TAG, "onPostExecute");

            Log.d(TAG, "result = " + result);

            if (result != null) {
                bmImage.setImageBitmap(result);
                changedImage = result;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 25, then Base64 with default flags, the same encoding
                // onActivityResult uses, so every new photo reaches the request in one format.
                result.compress(Bitmap.CompressFormat.JPEG, 25, baos);
                byte[] b = baos.toByteArray();
                strUploadedPhoto = Base64.encodeToString(b, Base64.DEFAULT);
            }
        }
    }

    /**
     * Both dialog helpers start a separate activity and pass the text through its EXTRA_INFO
     * extra.
     */
    private void showSuccessDialog(String msg) {
        Intent intent = new Intent(this, SuccessDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(SuccessDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread and may touch views. Only MSG_UPDATE_PROFILE, the change-profile reply, is handled; every
     * other code is ignored.
     */
    private class CmdHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // change profile response
                case TPParser.MSG_UPDATE_PROFILE: {
                    // msg.obj is cast directly, so anything other than a ChangeProfileResponse in
                    // obj throws ClassCastException.
                    ChangeProfileResponse response = (ChangeProfileResponse) msg.obj;
                    if (response.isSuccess()) {
                        // On success a GetProfileRequest is sent to fetch the profile again; its
                        // reply is not handled here, since only MSG_UPDATE_PROFILE is.
                        SendCmdTask task = new SendCmdTask();
                        task.execute(new GetProfileRequest());

                        showSuccessDialog(response.getStatus(ProfileDetailsActivity.this));
                    } else {
                        showErrorDialog(response.getStatus(ProfileDetailsActivity.this));
                    }
                    break;
                }
            }
        }
    }

    // on started context menu for client photo
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_photo_menu, menu);
        // The delete entry shows only when the shared Avatar is non-empty; TextUtils.isEmpty also
        // treats null as empty.
        menu.findItem(R.id.deletePhoto).setVisible(!TextUtils.isEmpty(TPProfile.Avatar));
    }

    // call on context menu item clicked
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items handled here consume the click by returning true; any other id goes to the
        // superclass.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.takePhoto:
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no EXTRA_OUTPUT the camera returns a small thumbnail under the data extra,
                // which onActivityResult reads.
                startActivityForResult(takePicture, RQ_CODE_PHOTO);
                break;
            case R.id.chooseFromGallery:
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, RQ_CODE_PICTURE);
                break;
            case R.id.deletePhoto:
                deletePhoto();
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Only marks the removal and clears the shared photo and the view; the server hears of it only
     * when the profile is saved.
     */
    private void deletePhoto()
    {
        Log.i(TAG, "deleteClientPhoto");
        removeAvatar = true;
        TPProfile.currentPhoto = null;
        imgPhoto.setImageResource(R.drawable.ic_dummyprofile);
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data){
        switch (requestCode) {
            case RQ_CODE_PHOTO:    // TAKE PHOTO
            case RQ_CODE_PICTURE: {
                // A cancelled or failed pick returns before the Facebook forwarding below; a
                // successful one breaks out of the switch and still reaches it.
                if (resultCode == RESULT_OK) {
                    sendGoogleAnalyticsEvent(GA_Events.PROF_PHOTO_CHANGE);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Bitmap thumbnail = null;
                            if (requestCode == RQ_CODE_PICTURE) {
                                try {
                                    thumbnail = decodeUri(data.getData());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            else { // takePhoto
                                // Camera results carry the bitmap itself rather than a Uri.
                                thumbnail = (Bitmap) data.getExtras().get("data");
                            }
                            // An image that cannot be opened or decoded leaves the photo as it was.
                            if (thumbnail == null) {
                                return;
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 25, baos);
                            byte[] b = baos.toByteArray();
                            strUploadedPhoto = Base64.encodeToString(b, Base64.DEFAULT);

                            imgPhoto.setImageBitmap(thumbnail);
                            changedImage = thumbnail;
                        }
                    });

                    break;
                }
                return;
            }
        }
        // Every other request code, including the Facebook login's, is forwarded so the registered
        // login callback can run.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decodes the picked image downsampled by a power of two while keeping both sides at least 200
     * pixels. The stream is opened twice because the bounds-only pass consumes the first one.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        // The new size we want to scale to
        final int REQUIRED_SIZE = 200;
        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;

        // Example: for 1600x1200 the loop halves to 800x600 (scale 2), then 400x300 (scale 4), and
        // stops because 150 is below 200, so the image decodes at about 400x300. If the bounds
        // could not be read, the loop never runs and scale stays 1.
        int scale = 1;
        while (width_tmp / 2 >= REQUIRED_SIZE && height_tmp / 2 >= REQUIRED_SIZE) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }


    private void refreshLocale()
    {
        Log.d(TAG, "refreshLocale()");

        // title
        ((TextView) this.findViewById(R.id.title_profile)).setText(R.string.label_profile);

        ((EditText) this.findViewById(R.id.txt_user_name)).setHint(R.string.hint_name);
        ((EditText) this.findViewById(R.id.txt_user_surname)).setHint(R.string.hint_surname);

        ((TextView) this.findViewById(R.id.title_email)).setText(R.string.label_email);
        ((EditText) this.findViewById(R.id.txt_edit_email)).setHint(R.string.hint_email);

        ((TextView) this.findViewById(R.id.title_language)).setText(R.string.label_language);

        ((Button) this.findViewById(R.id.btn_facebook)).setText(R.string.btn_facebook_import);
    }

    /**
     * Sets the screen name on the application's tracker before each hit, then sends an event in
     * the profile category with the given action.
     */
    private void sendGoogleAnalyticsEvent(String action)
    {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));

        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(ProfileDetailsActivity.class.getSimpleName());

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_PROFILE)
                .setAction(action)
                .build();
        tracker.send(params);
    }

}
