/*
 * Decodes server messages (UTF-8 JSON) and routes each one by its CMD field to a handler. The
 * handlers update shared static state in XConfiguration, CompanyManager, CurrentOrder,
 * AvailableCars and AvailableCompanies, or pass the reply on to TPParser. Results reach the UI as
 * Android Handler messages: registration replies go to regCmdHandler and everything else goes to
 * cmdHandler. Both handlers are static and may be null, and a message for a null handler is
 * dropped. The expected sequence starts with HELL0, which triggers an AUTH request. A successful
 * AUTH then stores the session, rebuilds the company list and asks for the profile.
 */
package com.dranodor.core.network;

import android.os.Handler;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.companies.CompanyResourceManager;
import com.dranodor.core.network.commands.AuthResponse;
import com.dranodor.core.network.commands.CarTrackingResponse;
import com.dranodor.core.network.commands.CheckTelephoneResponse;
import com.dranodor.core.network.commands.CompaniesAvailabilityResponse;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.EndOfTripEvent;
import com.dranodor.core.network.commands.GetGuiElementsResponse;
import com.dranodor.core.network.commands.GetNearestAddressResponse;
import com.dranodor.core.network.commands.GetRideSharingOrdersResponse;
import com.dranodor.core.network.commands.JoinRideShareOrderResponse;
import com.dranodor.core.network.commands.LeaveRideShareOrderResponse;
import com.dranodor.core.network.commands.MakeOrderResponse;
import com.dranodor.core.network.commands.MakePostponedOrderResponse;
import com.dranodor.core.network.commands.MakeRideShareOrderResponse;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.network.commands.NeedPaymentTypeResponse;
import com.dranodor.core.network.commands.OrderStateResponse;
import com.dranodor.core.network.commands.RegisterByCodeAcceptResponse;
import com.dranodor.core.network.commands.RegisterByCodeResponse;
import com.dranodor.core.network.commands.TrackingResponse;
import com.dranodor.core.network.commands.ValidateCardResponse;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.Cmps;
import com.dranodor.core.network.structures.Position;
import com.dranodor.core.network.structures.Trck;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPCommandMaker;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.AddressesSearchResponse;
import com.dranodor.core.tp.network.cmds.BankCardRegistrationResponse;
import com.dranodor.core.tp.network.cmds.ChangeProfileResponse;
import com.dranodor.core.tp.network.cmds.GetBankCardsResponse;
import com.dranodor.core.tp.network.cmds.GetClientCardsResponse;
import com.dranodor.core.tp.network.cmds.GetOrderHistoryResponse;
import com.dranodor.core.tp.network.cmds.GetOrderResponse;
import com.dranodor.core.tp.network.cmds.GetProfileResponse;
import com.dranodor.core.tp.network.cmds.GetRidePriceResponse;
import com.dranodor.core.tp.network.cmds.SetRatingResponse;
import com.dranodor.core.tp.network.cmds.TPCmd;
import com.dranodor.core.utils.AvailableCars;
import com.dranodor.core.utils.AvailableCompanies;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class CommandParser {

    /**
     * These are the Message.what codes posted to the handlers, so receivers must switch on the
     * same values. All values here are distinct, and a new code must not reuse one of them.
     */
    public static final byte
            // register
            MSG_REGISTRATION_REQUIRED = 20, MSG_AUTH_SUCCESS = 25, MSG_REGISTRATION_ERROR = 21,
            MSG_REGISTRATION_ERROR_CODE = 22, MSG_REGISTRATION_SUCCESS = 23,
            MSG_REGISTRATION_BY_CODE = 61, MSG_REGISTRATION_ACCEPT_BY_CODE = 62,
            MSG_DTMF_AVAILABLE = 70,
            // companies
            MSG_COMPANY_LIST = 40, MSG_REFRESH_MAP = 43, MSG_UPDATE_ALL_CARS_COMPANIES = 42,
            // order stuff
            MSG_UPDATE_ADDRESS = 4, MSG_UPDATE_ORDER_STATE = 12,
            MSG_UPDATE_CAR_TRACKING = 13, MSG_UPDATE_PROGRAM_STATE = 14, MSG_MKORD_ADDR = 6,
            MSG_MKORD_STATE = 9, MSG_MKORD_CARNUM = 10, MSG_MKORD_ERROR = 30, MSG_NEAREST_ADDRESS = 71,
            MSG_NEED_PAYMENT_EVENT = 72, MSG_END_OF_TRIP_EVENT = 73, MSG_RSO_AVAILABLE = 74;


    protected static final String TAG = CommandParser.class.getSimpleName();

    /**
     * Receives every message except the registration-by-code and telephone-check replies. While it
     * is null those messages are built nowhere and simply lost.
     */
    protected static Handler cmdHandler = null;

    public static void setHandler(Handler h) {
        cmdHandler = h;
    }

    /**
     * Used only by processCheckTelephone, processRegisterByCode and processRegisterByCodeAccept.
     * After removeRegCmdHandler those replies are silently dropped.
     */
    private static Handler regCmdHandler = null;

    public static void setRegCmdHandler(Handler h) {
        regCmdHandler = h;
    }

    public static void removeRegCmdHandler() {
        regCmdHandler = null;
    }

    /**
     * Entry point for raw bytes. The method returns the decoded, trimmed text whether or not
     * parsing succeeded, and returns the empty string only if decoding throws. Only JSON syntax
     * and number-format errors are logged and swallowed here; any other runtime exception from a
     * handler reaches the caller.
     */
    public static String parseData(byte[] rcvData) {
        String data = "";
        try {
            // trim() strips leading and trailing characters up to U+0020, so trailing newlines or
            // padding around a frame do not reach the JSON parser.
            data = new String(rcvData, "UTF8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return data;
        }

        try {
            parseCommand(data);
        } catch (JsonSyntaxException je) {
            Log.e(TAG, "Unable to parse command " + data, je);
        } catch (NumberFormatException ne) {
            Log.e(TAG, "Unable to parse command " + data, ne);
        }
        return data;
    }

    /**
     * A null or empty command is ignored. Otherwise the text is parsed twice: first into CtMessage
     * just to read CMD, then into the response class for that command. Parse errors from either
     * pass propagate to the caller.
     */
    public static void parseCommand(final String cmd) throws JsonSyntaxException, NumberFormatException {
        if (cmd == null || cmd.equals("")) {
            return;
        }

        Log.i("CMD", "RCV: " + cmd);

        // One Gson instance serves both the envelope parse and the typed parse of the same string.
        Gson gson = new Gson();
        // This envelope pass only needs CMD. The full text is parsed again below, so each response
        // class must itself declare every field its handler reads.
        CtMessage ctCmd = gson.fromJson(cmd, CtMessage.class);


        // CMD values not listed are ignored silently. These are protocol command ids and are
        // unrelated to the MSG_ constants posted to handlers.
        switch (ctCmd.CMD) {
            // HELL0 carries no payload, so it is the one case that is not re-parsed.
            case Cmd.CMD_HELL0: {
                processHELL0();
                break;
            }
            case Cmd.CMD_AUTH: {
                AuthResponse authResponse = gson.fromJson(cmd, AuthResponse.class);
                processAUTH(authResponse);
                break;
            }
            case Cmd.CMD_CHECK_TELEPHONE: {
                CheckTelephoneResponse checkTelephoneResponse = gson.fromJson(cmd, CheckTelephoneResponse.class);
                processCheckTelephone(checkTelephoneResponse);
                break;
            }
            case Cmd.CMD_REGISTER_BY_CODE: {
                RegisterByCodeResponse registerByCodeResponse = gson.fromJson(cmd, RegisterByCodeResponse.class);
                processRegisterByCode(registerByCodeResponse);
                break;
            }
            case Cmd.CMD_ACCEPT_REGISTER_BY_CODE: {
                RegisterByCodeAcceptResponse registerByCodeAcceptResponse = gson.fromJson(cmd, RegisterByCodeAcceptResponse.class);
                processRegisterByCodeAccept(registerByCodeAcceptResponse);
                break;
            }
            case Cmd.CMD_TRACK: {
                TrackingResponse trackingResponse = gson.fromJson(cmd, TrackingResponse.class);
                processTRACK(trackingResponse);
                break;
            }
            case Cmd.CMD_COMP_AVAILABILITY: {
                CompaniesAvailabilityResponse companiesAvailabilityResponse = gson.fromJson(cmd, CompaniesAvailabilityResponse.class);
                processCompaniesAvailability(companiesAvailabilityResponse);
                break;
            }
            case Cmd.CMD_CAR_TRACK: {
                CarTrackingResponse carTrackingResponse = gson.fromJson(cmd, CarTrackingResponse.class);
                processCAR(carTrackingResponse);
                break;
            }
            case Cmd.CMD_MKO: {
                MakeOrderResponse makeOrderResponse = gson.fromJson(cmd, MakeOrderResponse.class);
                processMKO(makeOrderResponse);
                break;
            }
            case Cmd.CMD_MKPO: {
                MakePostponedOrderResponse makePostponedOrderResponse = gson.fromJson(cmd, MakePostponedOrderResponse.class);
                processMKPO(makePostponedOrderResponse);
                break;
            }
            case Cmd.CMD_OS: {
                OrderStateResponse orderStateResponse = gson.fromJson(cmd, OrderStateResponse.class);
                processOS(orderStateResponse);
                break;
            }
            case Cmd.CMD_GET_GUI_ELEMENTS: {
                GetGuiElementsResponse getGuiElementsResponse = gson.fromJson(cmd, GetGuiElementsResponse.class);
                processGetGuiElements(getGuiElementsResponse);
                break;
            }
            case Cmd.CMD_GET_NEAREST_ADDRESS: {
                GetNearestAddressResponse getNearestAddressResponse = gson.fromJson(cmd, GetNearestAddressResponse.class);
                processNearestAddressResponse(getNearestAddressResponse);
                break;
            }
            // Cmd and TPCmd constants share this switch, so every label must be a compile-time
            // constant and no two may be equal, or the class fails to compile.
            case TPCmd.CMD_NEED_PAYMENT_EVENT: {
                NeedPaymentEvent needPaymentEvent = gson.fromJson(cmd, NeedPaymentEvent.class);
                processNeedPaymentEvent(needPaymentEvent);
                break;
            }
            case Cmd.CMD_END_OF_TRIP: {
                EndOfTripEvent endOfTripEvent = gson.fromJson(cmd, EndOfTripEvent.class);
                processEndOfTrip(endOfTripEvent);
                break;
            }
            // From here on each reply is only deserialized and then handed to TPParser. Nothing in
            // this class changes state for these cases.
            case TPCmd.CMD_ADDRESS_SEARCH: {
                AddressesSearchResponse addressesSearchResponse = gson.fromJson(cmd, AddressesSearchResponse.class);
                TPParser.processAddressSearchResponse(addressesSearchResponse);
                break;
            }
            case TPCmd.CMD_TP_GET_PRICE_FOR_RIDE: {
                GetRidePriceResponse getRidePriceResponse = gson.fromJson(cmd, GetRidePriceResponse.class);
                TPParser.processGetRidePriceResponse(getRidePriceResponse);
                break;
            }
            case TPCmd.CMD_TP_GET_PROFILE: {
                GetProfileResponse getProfileResponse = gson.fromJson(cmd, GetProfileResponse.class);
                TPParser.processGetProfileResponse(getProfileResponse);
                break;
            }
            case TPCmd.CMD_TP_CHANGE_PROFILE: {
                ChangeProfileResponse changeProfileResponse = gson.fromJson(cmd, ChangeProfileResponse.class);
                TPParser.processChangeProfileResponse(changeProfileResponse);
                break;
            }
            case TPCmd.CMD_TP_GET_ORDER_HISTORY: {
                GetOrderHistoryResponse getOrderHistoryResponse = gson.fromJson(cmd, GetOrderHistoryResponse.class);
                TPParser.processGetOrderHistoryResponse(getOrderHistoryResponse);
                break;
            }
            case TPCmd.CMD_TP_GET_ORDER_DETAILS: {
                GetOrderResponse getOrderResponse = gson.fromJson(cmd, GetOrderResponse.class);
                TPParser.processGetOrderResponse(getOrderResponse);
                break;
            }
            case TPCmd.CMD_TP_SET_RATING: {
                SetRatingResponse setRatingResponse = gson.fromJson(cmd, SetRatingResponse.class);
                TPParser.processSetRatingResponse(setRatingResponse);
                break;
            }
            case TPCmd.CMD_NEED_PAYMENT_TYPE: {
                NeedPaymentTypeResponse needPaymentTypeResponse = gson.fromJson(cmd, NeedPaymentTypeResponse.class);
                TPParser.processNeedPaymentTypeResponse(needPaymentTypeResponse);
                break;
            }
            case TPCmd.CMD_BANK_CARD_REGISTRATION: {
                BankCardRegistrationResponse bankCardRegistrationResponse = gson.fromJson(cmd, BankCardRegistrationResponse.class);
                TPParser.processBankCardRegistration(bankCardRegistrationResponse);
                break;
            }
            case TPCmd.CMD_BANK_CARD_LIST: {
                GetBankCardsResponse getBankCardsResponse = gson.fromJson(cmd, GetBankCardsResponse.class);
                TPParser.processBankCardList(getBankCardsResponse);
                break;
            }
            case TPCmd.CMD_CLIENT_CARD_LIST: {
                GetClientCardsResponse getClientCardsResponse = gson.fromJson(cmd, GetClientCardsResponse.class);
                TPParser.processClientCardList(getClientCardsResponse);
                break;
            }
            // These last cases use Cmd ids but, like the TPCmd cases, are still handled by
            // TPParser.
            case Cmd.CMD_VALIDATE_CARD: {
                ValidateCardResponse validateCardResponse = gson.fromJson(cmd, ValidateCardResponse.class);
                TPParser.parseValidateCard(validateCardResponse);
                break;
            }

            case Cmd.CMD_GET_RSO_LIST: {
                GetRideSharingOrdersResponse getRideSharingOrdersResponse = gson.fromJson(cmd, GetRideSharingOrdersResponse.class);
                TPParser.processGetRideSharingOrders(getRideSharingOrdersResponse);
                break;
            }
            case Cmd.CMD_MAKE_RSO: {
                MakeRideShareOrderResponse makeRideShareOrderResponse = gson.fromJson(cmd, MakeRideShareOrderResponse.class);
                TPParser.processMakeRideShareOrder(makeRideShareOrderResponse);
                break;
            }
            case Cmd.CMD_JOIN_RSO: {
                JoinRideShareOrderResponse joinRideShareOrderResponse = gson.fromJson(cmd, JoinRideShareOrderResponse.class);
                TPParser.processJoinRideShareOrder(joinRideShareOrderResponse);
                break;
            }
            case Cmd.CMD_LEAVE_RSO: {
                LeaveRideShareOrderResponse leaveRideShareOrderResponse = gson.fromJson(cmd, LeaveRideShareOrderResponse.class);
                TPParser.processLeaveRideShareOrder(leaveRideShareOrderResponse);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Answers the server greeting right away with an AUTH request. The reply comes back through
     * parseCommand as CMD_AUTH.
     */
    private static void processHELL0() {
        Log.d(TAG, "HELL0 cmd detected");
        CommandHandler.AUTH();
    }

    /**
     * The server settings are copied into XConfiguration before AEC is checked, so they are
     * overwritten even on a failed or DTMF reply. SHOW_ONE is the inverse of SHOW_ALL_CARS: if the
     * server sends SHOW_ALL_CARS true, SHOW_ONE becomes false.
     */
    private static void processAUTH(AuthResponse acmd) {
        Log.d(TAG, "AUTH cmd detected");
        Log.d(TAG, "AUTH errCode = " + acmd.AEC);

        XConfiguration.LICENSE_URL = acmd.LICENSE_URL;
        XConfiguration.PUSH_URL = acmd.PUSH_URL;
        XConfiguration.RSO_DELAY = (int) acmd.RSO_DELAY;
        XConfiguration.RSO_MAX_SEAT_COUNT = acmd.RSO_MAX_SEAT_COUNT;
        XConfiguration.SHOW_ONE = !acmd.SHOW_ALL_CARS;

        // An AEC matching none of the three cases leaves only the configuration copy above and
        // posts nothing.
        switch (acmd.AEC) {
            case AuthResponse.EC_FAIL: {
                Log.e(TAG, "AUTH ERROR");
                if (cmdHandler != null) {
                    // The whole AuthResponse travels as msg.obj, so the receiver can read any of
                    // its fields.
                    cmdHandler.obtainMessage(MSG_REGISTRATION_ERROR_CODE, acmd).sendToTarget();
                }
                break;
            }

            case AuthResponse.EC_DTMF: {
                // An empty DTMF string is reported as a plain registration error with no payload.
                // A non-empty one is handed over as the string the user needs for registration.
                if (acmd.DTMF.equals("")) {
                    if (cmdHandler != null) cmdHandler.obtainMessage(MSG_REGISTRATION_ERROR).sendToTarget();
                } else {
                    if (cmdHandler != null) cmdHandler.obtainMessage(MSG_REGISTRATION_REQUIRED, acmd.DTMF).sendToTarget();
                }
                break;
            }

            case AuthResponse.EC_OK: {
                Log.d(TAG, "AUTH sessId = " + acmd.SSID);
                XConfiguration.sessId = acmd.SSID;

                // parseCompanyStuff returns false only when CMPS is null. In that case the
                // existing company list is kept, each company re-fetches its resources, and
                // program state is set to 3, which is the state processTRACK requires. When the
                // list is rebuilt, this method does not set the program state.
                if (!parseCompanyStuff(acmd.CMPS, acmd.MCC, acmd.CVER, acmd.DEFAULT_CMP_ID)) {
                    for (Company cmp : CompanyManager.getCompanies()) {
                        cmp.refreshResources();
                    }

                    CommandHandler.setProgramState((byte) 3);
                }

                // When the list was rebuilt, parseCompanyStuff has already queued MSG_COMPANY_LIST
                // on this same handler, so the company list message comes before the auth success
                // message.
                if (cmdHandler != null) {
                    cmdHandler.obtainMessage(MSG_AUTH_SUCCESS).sendToTarget();
                }

                Log.d(TAG, "get profile after auth");
                // The profile is requested after every successful AUTH, whether or not the company
                // list changed.
                TPCommandMaker.GET_PROFILE();
                break;
            }
        }
    }

    /**
     * A true IS_TEL ends registration successfully. A false one passes the DTMF value on so the
     * user can continue. Both messages go only to regCmdHandler.
     */
    private static void processCheckTelephone(CheckTelephoneResponse checkTelephoneResponse) {
        Log.d(TAG, "CHECK_TELEPHONE cmd detected");

        boolean res = checkTelephoneResponse.IS_TEL;

        Log.d(TAG, "IS_TEL = " + checkTelephoneResponse.IS_TEL);

        if (res) {
            if (regCmdHandler != null) regCmdHandler.obtainMessage(MSG_REGISTRATION_SUCCESS).sendToTarget();
        } else {
            if (regCmdHandler != null) regCmdHandler.obtainMessage(MSG_DTMF_AVAILABLE, checkTelephoneResponse.DTMF).sendToTarget();
        }
    }

    /**
     * Handles replies to the GET_GUI_ELEMENTS requests sent from parseCompanyStuff. A COMPANY_ID
     * that is not in CompanyManager is ignored.
     */
    private static void processGetGuiElements(GetGuiElementsResponse getGuiElementsResponse) {
        Log.i(TAG, "GET_GUI_ELEMENTS cmd detected");

        int company_id = getGuiElementsResponse.COMPANY_ID;

        Company cmp = CompanyManager.getById(company_id);
        if (cmp != null) cmp.updateResources(getGuiElementsResponse.ELEMENTS);
    }



    /**
     * Replaces the whole company list with the server's list, in server order. The method returns
     * true once it has rebuilt the list. A company's resources are re-requested only if it was
     * already known with a different version. Example: stored versions {7:3}, server sends 7 with
     * VER 4 and 9 with VER 1. Company 7 then requests its marker and picker keys, 9 logs "ok", and
     * {7:4, 9:1} is saved.
     */
    private static boolean parseCompanyStuff(Cmps[] CMPS, String mcc, String cver, long defaultId) {
        Log.i(TAG, "parse company stuff");

        if (CMPS == null) {
            return false;
        }

        // saving current resource versions
        Hashtable<Integer, Integer> resourceVersions = CompanyResourceManager.getResourceVersions();
        // Collects the versions the server sent, so they can replace the stored table after the
        // loop.
        Hashtable<Integer, Integer> tempResourceVersions = new Hashtable<Integer, Integer>();

        // The old versions were read before this clear, because the comparison below needs them
        // after the old companies are gone.
        CompanyManager.clear();

        CompanyManager.region = mcc;
        CompanyManager.ver = cver;
        int indx = 0;
        for (Cmps cmpsItem : CMPS) {
            Company cmp = new Company(cmpsItem.ID, cmpsItem.NAME);
            cmp.motto = cmpsItem.SLOGAN;
            cmp.VER = cmpsItem.VER;
            cmp.telephones = cmpsItem.TELEPHONES;
            cmp.tariffs = cmpsItem.TARIFF;
            cmp.isAvailable = cmpsItem.AVAILABLE;
            cmp.hasWiFi = cmpsItem.IS_WIFI;
            cmp.hasPayTerminal = cmpsItem.IS_PAYT;
            cmp.hasClientCards = cmpsItem.IS_CARD;
            cmp.driverPhone = cmpsItem.DRIVER_PHONE;
            // Zero-based position in the server's list, e.g. the third entry gets 2.
            cmp.orderInList = indx++;
            cmp.hasRso = cmpsItem.HAS_RSO;
            cmp.allowedPayments = cmpsItem.ALLOWED_PAYMENTS;

            // Every rebuilt company starts out selected, so any earlier selection is not carried
            // over.
            cmp.setSelected(true);
            cmp.loadResources();

            CompanyManager.addCompany(cmp);

            tempResourceVersions.put(cmpsItem.ID, cmpsItem.VER);

            Log.d(TAG, String.format(Locale.getDefault(), "new: id=%d; name=%s", cmp.getId(), cmp.getName()));
            // A company with no stored version, such as one new to this device, is never
            // re-requested here and relies on loadResources alone.
            if (resourceVersions != null && resourceVersions.containsKey(cmp.getId())
                    && resourceVersions.get(cmp.getId()) != cmpsItem.VER) {
                Log.d(TAG, "Requesting resources for company " + cmp.getId());
                ArrayList<String> keys = new ArrayList<String>();
                keys.add(cmp.getKEY_CAR_MARKER());
                keys.add(cmp.getKEY_CAR_COMP_PICK());

                CommandHandler.GET_GUI_ELEMENTS(cmp.getId(), keys);
            } else {
                Log.i(TAG, "resource version ok for company " + cmp.getId());
            }
        }

        // The default is set only after every company has been added, so the id can be matched
        // against the complete list.
        CompanyManager.setDefault((int) defaultId);
        // saving new resource versions
        if (tempResourceVersions != null && tempResourceVersions.size() != 0) {
            CompanyResourceManager.saveResourceVersions(tempResourceVersions);
        }

        if (cmdHandler != null) {
            cmdHandler.obtainMessage(MSG_COMPANY_LIST).sendToTarget();
        }

        return true;
    }

    /**
     * Applies a periodic tracking update. It is ignored unless program state is 3. The first
     * address becomes the current address, and car lists and per-car position counts are
     * published. MSG_REFRESH_MAP is posted last.
     */
    private static void processTRACK(TrackingResponse trackCmd) {
        Log.d(TAG, "TRACK cmd detected");

        if (XConfiguration.PROGRAM_STATE != 3) {
            Log.w(TAG, "Cannot process tracking: Invalid program state");
            return;
        }

        // Only the first address is used. With a missing or empty array the current address is
        // reset to null, and null is posted so the UI can clear it.
        if (trackCmd.ADDR != null && trackCmd.ADDR.length > 0) {
            Addr addr = trackCmd.ADDR[0];
            XConfiguration.currentAddress = addr;
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(MSG_UPDATE_ADDRESS, addr).sendToTarget();
            }
        } else {
            XConfiguration.currentAddress = null;
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(MSG_UPDATE_ADDRESS, null).sendToTarget();
            }
        }

        if (cmdHandler != null) {
            // The HAS_RSO value is posted on every accepted update, as msg.obj.
            cmdHandler.obtainMessage(MSG_RSO_AVAILABLE, trackCmd.HAS_RSO).sendToTarget();
        }

        // The car list is posted only when present and non-empty, but MSG_REFRESH_MAP is posted at
        // the end either way.
        if (cmdHandler != null && trackCmd.TRCK != null && trackCmd.TRCK.length > 0) {
            cmdHandler.obtainMessage(MSG_UPDATE_ALL_CARS_COMPANIES, trackCmd.TRCK).sendToTarget();
        }

        // The null check sits in the loop condition, so a missing TRCK skips the loop and goes
        // straight to the map refresh.
        for (int i = 0; trackCmd.TRCK != null && i < trackCmd.TRCK.length; i++) {
            Trck trck = trackCmd.TRCK[i];
            int id = trck.ID;
            Position[] pos = trck.POS;
            // crd only feeds the log line and holds at most three lat/lon pairs. With 5 positions,
            // posCount = min(5, 3) = 3 and slots 0 to 5 are filled. With 1 position, only slots 0
            // and 1 are set and the rest stay 0.
            int[] crd = {0, 0, 0, 0, 0, 0};
            int posCount = Math.min(pos.length, crd.length / 2);
            for (int j = 0; j < posCount; j++) {
                int lat = pos[j].LAT;
                int lon = pos[j].LON;
                crd[j * 2] = lat;
                crd[j * 2 + 1] = lon;
            }
            Log.d(TAG, String.format(Locale.getDefault(), "Iteration %d: %d,%d,%d,%d,%d,%d,%d", i, id, crd[0], crd[1], crd[2], crd[3], crd[4], crd[5]));
            // AvailableCars gets the full position count, e.g. 5, not the capped count used for
            // logging.
            AvailableCars.update(id, pos.length);
        }

        if (cmdHandler != null) {
            cmdHandler.obtainMessage(MSG_REFRESH_MAP).sendToTarget();
        }
    }

    /**
     * Handles the order-placement reply by its MOEC code. EC_OK starts a fresh CurrentOrder.
     * EC_CAR adds a car to the current order without clearing it. The remaining codes only notify
     * the UI, and any code not listed does nothing.
     */
    public static void processMKO(MakeOrderResponse orderResult) {
        Log.d(TAG, "MKO cmd detected");
        Log.d(TAG, "MKO received: " + orderResult);

        int state = orderResult.MOEC;
        int compId = orderResult.ID;

        Log.d(TAG, "MKO state = " + state);

        switch (state) {
            case MakeOrderResponse.EC_OK: {
                // Clearing first stops fields from an earlier order leaking into this one. EC_CAR
                // below does not clear, so it adds to the order set up here.
                CurrentOrder.clear();
                if (orderResult.ADDR != null && orderResult.ADDR.length > 0)
                    CurrentOrder.addressFrom = orderResult.ADDR[0];
                if (orderResult.NOTES != null)
                    CurrentOrder.notes = orderResult.NOTES;

                Company cmp = CompanyManager.getById(compId);
                if (cmp != null) {
                    CurrentOrder.company = CompanyManager.getById(compId).getName();
                    CurrentOrder.companyId = compId;
                    CurrentOrder.motto = CompanyManager.getById(compId).getMotto();
                }

                // A SHARED_ID of 0 leaves the ride-share fields as clear() left them.
                if (orderResult.SHARED_ID != 0) {
                    CurrentOrder.isRso = true;
                    CurrentOrder.RsOrderId = orderResult.SHARED_ID;
                }

                if (cmdHandler != null) {
                    // addressFrom stays at its cleared value when ADDR is missing or empty, and
                    // that value is what gets posted.
                    cmdHandler.obtainMessage(MSG_MKORD_ADDR, CurrentOrder.addressFrom).sendToTarget();
                }
                break;
            }

            case MakeOrderResponse.EC_CAR: {
                String carNum = orderResult.CAR;
                CurrentOrder.car = carNum;
                CurrentOrder.carNum = orderResult.CAR_NR;

                Company cmp = CompanyManager.getById(compId);
                if (cmp != null) {
                    CurrentOrder.company = CompanyManager.getById(compId).getName();
                    CurrentOrder.companyId = compId;
                    CurrentOrder.motto = CompanyManager.getById(compId).getMotto();
                }
                if (cmdHandler != null) {
                    cmdHandler.obtainMessage(MSG_MKORD_CARNUM, carNum).sendToTarget();
                }
                break;
            }

            // There is no break here, so EC_NO_CAR first blanks the car and then falls through to
            // post MSG_MKORD_STATE, like the three codes below.
            case MakeOrderResponse.EC_NO_CAR: {
                CurrentOrder.car = "";
            }

            case MakeOrderResponse.EC_EXISTS:
            case MakeOrderResponse.EC_WRONG_TIME:
            case MakeOrderResponse.EC_NO_POCKET_TAXI_PROFILE:
                if (cmdHandler != null) {
                    // arg1 carries the code, and arg2 of -1 means no company id applies.
                    cmdHandler.obtainMessage(MSG_MKORD_STATE, state, -1).sendToTarget();
                }
                break;

            case MakeOrderResponse.EC_COMPANY_UNAVAILABLE:
                if (cmdHandler != null)
                    cmdHandler.obtainMessage(MSG_MKORD_STATE, state, orderResult.ID).sendToTarget();
                break;
        }
    }

    /**
     * The postponed-order reply has no error code to read and is always treated as success. NOTES
     * is assigned even when null, unlike processMKO, which keeps the cleared value in that case.
     */
    public static void processMKPO(MakePostponedOrderResponse orderResult) {
        Log.d(TAG, "MKPO cmd detected");

        Log.d(TAG, "MKPO received: " + orderResult);

        String datetime = orderResult.DT;
        String notes = orderResult.NOTES;

        CurrentOrder.clear();
        if (orderResult.ADDR != null && orderResult.ADDR.length > 0)
            CurrentOrder.addressFrom = orderResult.ADDR[0];
        CurrentOrder.time = datetime;
        CurrentOrder.notes = notes;
        Company cmp = CompanyManager.getById(orderResult.ID);
        if (cmp != null) {
            CurrentOrder.company = CompanyManager.getById(orderResult.ID).getName();
            CurrentOrder.companyId = orderResult.ID;
            CurrentOrder.motto = CompanyManager.getById(orderResult.ID).getMotto();
        }

        if (orderResult.SHARED_ID != 0) {
            CurrentOrder.isRso = true;
            CurrentOrder.RsOrderId = orderResult.SHARED_ID;
        }

        if (cmdHandler != null) {
            // The EC_OK state message is posted before the address message, so the receiver sees
            // the state first.
            cmdHandler.obtainMessage(MSG_MKORD_STATE, MakeOrderResponse.EC_OK, -1).sendToTarget();
            cmdHandler.obtainMessage(MSG_MKORD_ADDR, CurrentOrder.addressFrom).sendToTarget();
        }
    }

    /**
     * Car updates are applied only in program states 5 and 6. In any other state they are dropped
     * before CurrentOrder is touched.
     */
    public static void processCAR(CarTrackingResponse car) {
        Log.d(TAG, "CAR cmd detected");
        if (XConfiguration.PROGRAM_STATE != 5 &&
                XConfiguration.PROGRAM_STATE != 6) {
            Log.w(TAG, "Cannot process car tracking request: Invalid program state");
            return;
        }

        CurrentOrder.car = car.NR;
        CurrentOrder.carNum = car.CAR_NR;
        CurrentOrder.carType = car.TYPE;

        if (cmdHandler != null) {
            cmdHandler.obtainMessage(MSG_UPDATE_CAR_TRACKING, car).sendToTarget();
        }
    }

    public static void processOS(OrderStateResponse os) {
        Log.d(TAG, "OS cmd detected");

        // The state is recorded in CurrentOrder even if no handler is set to receive the message.
        int state = os.OS;
        CurrentOrder.orderState = state;

        // only state 3 carries a time to wait
        if (state == 3) {
            int timeToWait = os.TTW;
            if (cmdHandler != null)
                cmdHandler.obtainMessage(MSG_UPDATE_ORDER_STATE, state, timeToWait).sendToTarget();
        } else {
            if (cmdHandler != null)
                cmdHandler.obtainMessage(MSG_UPDATE_ORDER_STATE, state, -1).sendToTarget();
        }
    }

    /**
     * Every listed company gets the same AVAILABLE flag. For example, CMP_IDS [2, 5] with
     * AVAILABLE false marks both companies as unavailable.
     */
    public static void processCompaniesAvailability(CompaniesAvailabilityResponse companiesAvailabilityResponse) {
        Log.d(TAG, "Companies avaialbility cmd detected");

        for (Integer cmpId : companiesAvailabilityResponse.CMP_IDS) {
            AvailableCompanies.update(cmpId, companiesAvailabilityResponse.AVAILABLE);
        }
    }

    /**
     * Only the ADDR field is posted, not the whole response.
     */
    public static void processNearestAddressResponse(GetNearestAddressResponse getNearestAddressResponse) {
        Log.d(TAG, "Nearest address cmd detected");

        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_NEAREST_ADDRESS, getNearestAddressResponse.ADDR).sendToTarget();
    }

    /**
     * Passes the event object through unchanged. No state is changed here.
     */
    public static void processNeedPaymentEvent(NeedPaymentEvent needPaymentEvent) {
        Log.d(TAG, "NeedPaymentEvent cmd detected");

        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_NEED_PAYMENT_EVENT, needPaymentEvent).sendToTarget();
    }

    /**
     * Like the payment event, this only forwards the object and leaves CurrentOrder unchanged.
     */
    public static void processEndOfTrip(EndOfTripEvent endOfTripEvent) {
        Log.d(TAG, "EndOfTripEvent cmd detected");

        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_END_OF_TRIP_EVENT, endOfTripEvent).sendToTarget();
    }

    /**
     * This reply goes only to regCmdHandler and is dropped once that handler has been removed.
     */
    public static void processRegisterByCode(RegisterByCodeResponse registerByCodeResponse) {
        Log.d(TAG, "RegisterByCodeResponse cmd detected");

        if (regCmdHandler != null)
            regCmdHandler.obtainMessage(MSG_REGISTRATION_BY_CODE, registerByCodeResponse).sendToTarget();
    }

    /**
     * Like processRegisterByCode, this reaches only regCmdHandler, with the whole response as
     * msg.obj.
     */
    public static void processRegisterByCodeAccept(RegisterByCodeAcceptResponse registerByCodeAcceptResponse) {
        Log.d(TAG, "RegisterByCodeAcceptResponse cmd detected");

        if (regCmdHandler != null)
            regCmdHandler.obtainMessage(MSG_REGISTRATION_ACCEPT_BY_CODE, registerByCodeAcceptResponse).sendToTarget();
    }
}
