/*
 * Builds the client's requests, turns each into JSON with Gson and passes the text to sendCmd,
 * which frames it through Command and writes it through ConnectionService. Several senders first
 * check the shared XConfiguration.PROGRAM_STATE and sessId and return false without sending when
 * either is wrong, so those requests are refused until a nonzero session id has been stored.
 * Program-state changes and each sent tracking request are reported to the optional Handler set by
 * setHandler.
 */
package com.dranodor.core.network;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.navigation.CellNavigation;
import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.network.commands.AuthRequest;
import com.dranodor.core.network.commands.CancelOrderRequest;
import com.dranodor.core.network.commands.CarTrackingRequest;
import com.dranodor.core.network.commands.GetGuiElementsRequest;
import com.dranodor.core.network.commands.LocationAdjustmentRequest;
import com.dranodor.core.network.commands.MakeOrderRequest;
import com.dranodor.core.network.commands.TrackingRequest;
import com.dranodor.core.network.structures.Ids;
import com.dranodor.core.network.structures.PositionTrck;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler {

    public static final byte MSG_UPDATE_PROGRAM_STATE = CommandParser.MSG_UPDATE_PROGRAM_STATE;
    public static final byte MSG_REQUEST_TRACK = 60;
    protected static final String TAG = "CMD";
    /**
     * Null until setHandler is called; every post checks for null, so running without a handler
     * only drops the notifications.
     */
    protected static Handler cmdHandler = null;

    public static void setHandler(Handler handler) {
        cmdHandler = handler;
    }

    /**
     * Sets program state 1 and clears sessId before building the request, so this frame goes out
     * with session id 0, and XConnectedThread accepts replies marked 0 only while sessId is still
     * 0. POS stays unset when no location is known, and Gson leaves null fields out by default.
     */
    public static void AUTH() {
        setProgramState((byte) 1);
        XConfiguration.sessId = 0;

        AuthRequest request = new AuthRequest();
        request.IMEI = XConfiguration.IMEI;
        request.IMSI = XConfiguration.IMSI;
        request.SIMSN = XConfiguration.SIMSN;
        request.MCC = CellNavigation.getNetMCC();
        request.CVER = CompanyManager.ver;
        request.PVER = XConfiguration.PROTOCOL_VERSION;
        request.CMPID = XConfiguration.appCompId;

        Location loc = CurrentLocation.getCurrentLocation();
        if (loc != null) {
            request.POS = new PositionTrck(loc.getLatitude(), loc.getLongitude());
        }

        Gson gson = new Gson();
        String strCmd = gson.toJson(request);

        sendCmd(strCmd);
    }

    /**
     * Allowed only in program state 5 with a live session; a null location is refused instead of
     * being sent empty, and POS is a one-element array.
     */
    public static boolean LA(Location loc) {

        if (XConfiguration.PROGRAM_STATE != 5) {
            Log.w(TAG, "Cannot send location adjustment: Invalid program state");
            return false;
        }

        if (XConfiguration.sessId == 0) {
            Log.w(TAG, "Cannot send tracking: sessId = 0");
            return false;
        }

        if (loc == null) {
            Log.w(TAG, "Cannot send tracking: LOC = 0");
            return false;
        }

        LocationAdjustmentRequest request = new LocationAdjustmentRequest();
        PositionTrck[] pos = {new PositionTrck(loc.getLatitude(), loc.getLongitude())};
        request.POS = pos;

        Gson gson = new Gson();
        String strCmd = gson.toJson(request);

        sendCmd(strCmd);
        return true;
    }

    /**
     * Both overloads only unwrap the coordinates and leave all checks to TRACK.
     */
    public static boolean TRACK_GPS(Location loc) {
        if (loc == null) {
            Log.w(TAG, "Cannot send tracking: LOC = 0");
            return false;
        } else {
            return TRACK(loc.getLatitude(), loc.getLongitude());
        }
    }

    public static boolean TRACK_GPS(LatLng loc) {
        if (loc == null) {
            Log.w(TAG, "Cannot send tracking: LOC = 0");
            return false;
        } else {
            return TRACK(loc.latitude, loc.longitude);
        }
    }

    /**
     * Sends only in program state 3, with a session and at least one selected company. IDS depends
     * on SHOW_ONE: either the default company alone or every selected company. Returns true only
     * after the frame has been passed to sendCmd and MSG_REQUEST_TRACK has been posted.
     */
    private static boolean TRACK(double latitude, double longitude) {
        Log.d(TAG, "TRACK");
        if (XConfiguration.PROGRAM_STATE != 3) {
            Log.w(TAG, "Cannot send tracking: Invalid program state");
            return false;
        }

        if (XConfiguration.sessId == 0) {
            Log.w(TAG, "Cannot send tracking: sessId = 0");
            return false;
        }

        if (CompanyManager.getSelectedCompaniesCount() == 0) {
            Log.w(TAG, "Cannot send tracking: No company is selected!");
            return false;
        }

        JSONObject cmd = new JSONObject();
        try {
            cmd.put(Cmd.KEY_CMD, Cmd.CMD_TRACK);

            TrackingRequest request = new TrackingRequest();
            PositionTrck[] pos = {new PositionTrck(latitude, longitude)};
            request.POS = pos;

            if (XConfiguration.SHOW_ONE) {
                Company cmp = CompanyManager.getDefaultCompany();

                if (cmp == null) {
                    Log.w(TAG, "Cannot send tracking: No default company is picked!");
                    return false;
                }

                Ids[] ids = {new Ids(CompanyManager.getDefaultCompany().getId())};
                request.IDS = ids;

            } else {
                // The array is sized by the selected count; the loop walks every company id in
                // iterator order and fills one slot for each selected company.
                Ids[] ids = new Ids[CompanyManager.getSelectedCompaniesCount()];

                int i = 0;
                Iterator<Integer> itr = CompanyManager.getIterator();
                Company comp;
                while (itr.hasNext()) {
                    comp = CompanyManager.getById(itr.next());
                    if (comp.isSelected()) {
                        ids[i++] = new Ids(comp.getId());
                    }
                }

                request.IDS = ids;
            }

            Gson gson = new Gson();
            String strCmd = gson.toJson(request);

            sendCmd(strCmd);

            if (cmdHandler != null) {
                // Posted after sending, so the handler's owner learns that a tracking request went
                // out; skipped when no handler is set.
                Message msg = cmdHandler.obtainMessage(MSG_REQUEST_TRACK);
                msg.sendToTarget();
            }
            return true;
        } catch (JSONException ex) {
            Log.e(TAG, "TRACK command building error", ex);
        }

        return false;
    }

    /**
     * Needs a session but no particular program state. It sets the caller's CELL flag to false
     * before serialising, so the object that was passed in is changed.
     */
    public static boolean MKORD(MakeOrderRequest request) {
        if (XConfiguration.sessId == 0) {
            Log.w(TAG, "Cannot send MKO: sessId = 0");
            return false;
        }

        request.CELL = false;

        Gson gson = new Gson();
        String strCmd = gson.toJson(request);

        sendCmd(strCmd);
        return true;
    }

    /**
     * Allowed in program states 5 and 6; the current position is attached when it is known and
     * left out otherwise.
     */
    public static boolean GTC() {
        // Get tracking car
        if ((XConfiguration.PROGRAM_STATE != 5)
                && (XConfiguration.PROGRAM_STATE != 6)) {
            Log.w(TAG, "Cannot send car tracking request: Invalid program state");
            return false;
        }

        if (XConfiguration.sessId == 0) {
            Log.w(TAG, "Cannot send GTC: sessId = 0");
            return false;
        }

        CarTrackingRequest request = new CarTrackingRequest();
        Location curLoc = CurrentLocation.getCurrentLocation();

        if (curLoc != null) {
            request.POS = new PositionTrck(curLoc.getLatitude(), curLoc.getLongitude());
        }

        Gson gson = new Gson();
        String strCmd = gson.toJson(request);
        sendCmd(strCmd);

        return true;
    }

    /**
     * Accepted in states 4, 5 and 6 with a session; this method sets no fields on the request.
     */
    public static boolean CANCEL_ORDER() {
        if ((XConfiguration.PROGRAM_STATE != 4)
                && (XConfiguration.PROGRAM_STATE != 5)
                && (XConfiguration.PROGRAM_STATE != 6)) {
            Log.w(TAG, "Cannot send cancel order request: Invalid program state");
            return false;
        }

        if (XConfiguration.sessId == 0) {
            Log.w(TAG, "Cannot send CANCEL_ORDER: sessId = 0");
            return false;
        }

        CancelOrderRequest request = new CancelOrderRequest();
        Gson gson = new Gson();
        String strCmd = gson.toJson(request);

        sendCmd(strCmd);
        return true;

    }

    /**
     * Runs no state or session checks and always returns true; the body carries the company id and
     * the requested element ids.
     */
    public static boolean GET_GUI_ELEMENTS(int cmpId, ArrayList<String> elements) {
        Log.d(TAG, String.format(Locale.getDefault(), "get elements for %d", cmpId));
        GetGuiElementsRequest request = new GetGuiElementsRequest();
        request.ELEMENT_IDS = elements;
        request.COMPANY_ID = cmpId;

        Gson gson = new Gson();
        String strCmd = gson.toJson(request);
        sendCmd(strCmd);

        return true;
    }

    /**
     * Writes a fixed byte array as it is, without Command.makeSndCommand, so no session id is read
     * from XConfiguration.
     */
    public static void PING() {
        Log.d(TAG, "PING()");
        byte[] data = {-35, -1, 10, 0, 0, 0, 0, 0, 0, 0};
        ConnectionService.sendCmd(data);
    }

    /**
     * Shared exit for the JSON senders. ConnectionService drops the frame without notice when it
     * is not connected, so a true return from a caller only means the frame was handed over.
     */
    public static void sendCmd(String cmd) {
        Log.w(TAG, "service: send cmd from " + Thread.currentThread().getName());
        ConnectionService.sendCmd(Command.makeSndCommand(cmd));
    }

    /**
     * Builds two complete frames and sends them in one write, so the receiver must split them by
     * each frame's length field and not by read boundaries.
     */
    public static void sendTwoFramesInOneWrite() {

        String cmd1 = "TRCK,56.965113,24.115385";
        String cmd2 = "GCL,247,05,39438878,161";

        byte[] cmd1b = Command.makeSndCommand(cmd1);
        byte[] cmd2b = Command.makeSndCommand(cmd2);

        byte[] bothCmds = new byte[cmd1b.length + cmd2b.length];
        System.arraycopy(cmd1b, 0, bothCmds, 0, cmd1b.length);
        System.arraycopy(cmd2b, 0, bothCmds, cmd1b.length, cmd2b.length);

        ConnectionService.sendCmd(bothCmds);
    }

    /**
     * Updates the shared state before notifying, so a handler that reads PROGRAM_STATE sees the
     * new value; the state is also passed as arg1.
     */
    public static void setProgramState(byte state) {
        XConfiguration.PROGRAM_STATE = state;
        if (cmdHandler != null) {
            cmdHandler.obtainMessage(MSG_UPDATE_PROGRAM_STATE, state, -1).sendToTarget();
        }
    }
}
