/*
 * Fetches ride-sharing orders for one location and lets the user pick one to join. onCreate and
 * onResume register the handler with TPParser and send a GetRideSharingOrdersRequest on a
 * background task. The reply comes back through CmdHandler on the main thread and replaces the
 * adapter's rows. Tapping a row opens JoinRideShareActivity for a result. Every path that sets a
 * result calls shutdown to unregister from TPParser before finish.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.GetRideSharingOrdersRequest;
import com.dranodor.core.network.commands.GetRideSharingOrdersResponse;
import com.dranodor.core.network.structures.RSOrderSimple;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Lists ride-sharing orders near the chosen location. The reply arrives through TPParser as
 * MSG_RSO_LIST. The screen finishes with RESULT_CREATE, with RESULT_OK after a successful join, or
 * with RESULT_CANCELED.
 */
public class RideSharingOrdersActivity extends Activity {

    /**
     * Custom result code for "create a new order". It differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so the caller can tell the three outcomes apart.
     */
    public static final int RESULT_CREATE = 6662;

    private final String TAG = RideSharingOrdersActivity.class.getSimpleName();

    private ListView listOrders;

    private RideSharingOrdersArrayAdapter ordersAdapter;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rso_list);

        listOrders = findViewById(R.id.list_orders);
        // The adapter gets a mutable, empty ArrayList because refreshOrders clears and refills
        // that same list in place.
        ordersAdapter = new RideSharingOrdersArrayAdapter(this, new ArrayList<RSOrderSimple>());
        listOrders.setAdapter(ordersAdapter);
        listOrders.setOnItemClickListener(itemClickListener);

        TPParser.setHandler(handler);
        requestOrderList();
    }

    private void requestOrderList() {
        Log.d(TAG, "Requesting order list...");
        GetRideSharingOrdersRequest request = new GetRideSharingOrdersRequest();

        // A manual location, when set, takes precedence over the device location; only the chosen
        // latitude and longitude go into the request.
        Location currentLocation = CurrentLocation.getCurrentLocation();
        LatLng manualLocation = CurrentLocation.getManualLocation();

        if (manualLocation == null) {
            request.LAT = currentLocation.getLatitude();
            request.LON = currentLocation.getLongitude();
        }
        else {
            request.LAT = manualLocation.latitude;
            request.LON = manualLocation.longitude;
        }

        // The send happens off the UI thread and returns nothing here; the answer arrives later as
        // a MSG_RSO_LIST message to the handler.
        SendCmdTask task = new SendCmdTask();
        task.execute(request);
    }

    /**
     * Unregisters this screen's handler from TPParser; each path that sets a result calls it
     * before finish.
     */
    private void shutdown() {
        TPParser.removeHandler();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers the handler and refetches each time the screen returns to the foreground,
        // for example when JoinRideShareActivity closes without RESULT_OK.
        TPParser.setHandler(handler);
        requestOrderList();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view){
        Log.d(TAG, "click_btnBack()");
        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }

    /**
     * Shows the message in ErrorDialogActivity on top of this screen, which stays open underneath.
     */
    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void click_btnCreateRso(View view){
        Log.d(TAG, "click_btnCreateRso()");
        setResult(RESULT_CREATE);
        shutdown();
        finish();
    }

    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

        /**
         * Serializes the command to JSON with Gson and passes the string to
         * CommandHandler.sendCmd; only the first argument is sent.
         */
        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }

    /**
     * Request code that ties onActivityResult to the join screen started from a row tap.
     */
    private final int CODE_JOIN_ORDER = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");
        switch (requestCode) {
            case CODE_JOIN_ORDER:
                // Any other result leaves the list open, and onResume then fetches it again.
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "joined successfully, finish screen");
                    setResult(RESULT_OK);
                    shutdown();
                    finish();
                }
                break;
        }
    }

    ////////////////////////////////////////////// handlers  //////////////////////////////////////////////////////

    private Handler handler = new CmdHandler();


    /**
     * Created as a field while the activity is constructed, so the no-argument Handler constructor
     * binds it to the main thread's Looper. handleMessage therefore runs on the UI thread and may
     * update the adapter directly; messages with any other what value are ignored.
     */
    private class CmdHandler extends Handler {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                // ride sharing orders response
                case TPParser.MSG_RSO_LIST:
                    // MSG_RSO_LIST is expected to carry a GetRideSharingOrdersResponse in obj. On
                    // failure, the numeric ErrorCode is shown as text.
                    GetRideSharingOrdersResponse response = (GetRideSharingOrdersResponse) msg.obj;
                    if (response.isSuccess()) {
                        ordersAdapter.refreshOrders(response.Orders);
                    }
                    else {
                        showErrorDialog(String.valueOf(response.ErrorCode));
                    }
                    break;
            }
        }
    }

    ////////////////////////////////////  List view click  //////////////////////////////////////////////////

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped order is passed whole as a Serializable extra, so the join screen
            // receives the same fields this row was drawn from.
            RSOrderSimple order = ordersAdapter.getItem(position);

            Intent intent = new Intent(RideSharingOrdersActivity.this, JoinRideShareActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable(JoinRideShareActivity.EXTRA_ORDER, order);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_JOIN_ORDER);
        }
    };
}
