/*
 * Receives server responses already decoded into command objects, stores profile, order history
 * and card data in TPProfile's static fields, and hands each response as an Android Message to the
 * registered Handler. Each MSG_ constant is used as the Message what code, so a screen's handler
 * switches on it and casts obj back to the response type. Two static slots exist: tpHandler for
 * most responses and autocompleteHandler for address search, and each setter replaces any earlier
 * handler. A successful profile response triggers further card requests through TPCommandMaker,
 * whose response types processBankCardList and processClientCardList take.
 */
package com.dranodor.core.tp.network;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.GetRideSharingOrdersResponse;
import com.dranodor.core.network.commands.JoinRideShareOrderResponse;
import com.dranodor.core.network.commands.LeaveRideShareOrderResponse;
import com.dranodor.core.network.commands.MakeRideShareOrderResponse;
import com.dranodor.core.network.commands.NeedPaymentTypeResponse;
import com.dranodor.core.network.commands.ValidateCardResponse;
import com.dranodor.core.payment.AlfaBankConfig;
import com.dranodor.core.payment.LpbConfig;
import com.dranodor.core.tp.network.cmds.AddressesSearchResponse;
import com.dranodor.core.tp.network.cmds.BankCardRegistrationResponse;
import com.dranodor.core.tp.network.cmds.ChangeProfileResponse;
import com.dranodor.core.tp.network.cmds.GetBankCardsRequest;
import com.dranodor.core.tp.network.cmds.GetBankCardsResponse;
import com.dranodor.core.tp.network.cmds.GetClientCardsRequest;
import com.dranodor.core.tp.network.cmds.GetClientCardsResponse;
import com.dranodor.core.tp.network.cmds.GetOrderHistoryResponse;
import com.dranodor.core.tp.network.cmds.GetOrderResponse;
import com.dranodor.core.tp.network.cmds.GetProfileResponse;
import com.dranodor.core.tp.network.cmds.GetRidePriceResponse;
import com.dranodor.core.tp.network.cmds.SetRatingResponse;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;

public class TPParser extends CommandHandler {


	/**
	 * Codes must stay distinct from each other and from other codes the same handler receives;
	 * obtainMessage widens them to int.
	 */
	public static final short MSG_UPDATE_PROFILE = 100;
	public static final short MSG_FULL_ORDER = 105;
	public static final short MSG_ORDER_HISTORY = 104;
	public static final short MSG_GOOD_PROFILE = 106;
	public static final short MSG_CALC_PRICE = 107;
	public static final short MSG_AUTOCOMPLETE_RESULT = 125;
	public static final short MSG_SET_RATING = 126;
	public static final short MSG_BANK_CARD_REGISTRATION = 127;
	public static final short MSG_BANK_CARDS_LIST = 128;
	public static final short MSG_CLIENT_CARDS_LIST = 129;
	public static final short MSG_VALIDATE_CARD = 130;
	
	public static final short MSG_NEED_PAYMENT_TYPE = 154;

	public static final short MSG_RSO_LIST = 150;
	public static final short MSG_RSO_MAKE = 151;
	public static final short MSG_RSO_JOIN = 152;
	public static final short MSG_RSO_LEAVE = 153;

	/**
	 * One static slot for the whole app, so only the last registered screen gets messages, and
	 * responses arriving while it is null are not delivered.
	 */
	private static Handler tpHandler = null;
	private static Handler autocompleteHandler = null;

	public static void setHandler(Handler tpHandler) {
		TPParser.tpHandler = tpHandler;
	}

	/**
	 * Clears even if another screen has registered since; the overload below avoids that.
	 */
	public static void removeHandler() {
		TPParser.tpHandler = null;
	}

	/**
	 * Removes the handler only while it is still the registered one, so a screen that is destroyed
	 * after another has registered leaves that one in place.
	 */
	public static void removeHandler(Handler tpHandler) {
		if (TPParser.tpHandler == tpHandler) {
			TPParser.tpHandler = null;
		}
	}

	/**
	 * Separate slot, so search results reach their own view whether or not tpHandler is set.
	 */
	public static void setAutocompleteHandler(Handler autocompleteHandler) {
		TPParser.autocompleteHandler = autocompleteHandler;
	}

	public static void removeAutocompleteHandler() {
		TPParser.autocompleteHandler = null;
	}

	/**
	 * Every field is copied into TPProfile before ErrorCode is checked, so a failed response
	 * overwrites the stored profile too. Nothing is posted to tpHandler from this method.
	 */
	public static void processGetProfileResponse(GetProfileResponse cmd) {
		Log.d("CMD", "GetProfileResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		TPProfile.Phone = cmd.Phone;
		TPProfile.Name = cmd.Name;
		TPProfile.Surname = cmd.Surname;
		TPProfile.Email = cmd.Email;
		TPProfile.FacebookToken = cmd.FacebookToken;
		TPProfile.Language = cmd.Language;
		TPProfile.Avatar = cmd.Avatar;
		// A null or empty Avatar leaves the earlier currentPhoto in place. Base64.decode throws
		// IllegalArgumentException on malformed text, and BitmapFactory returns null for bytes it
		// cannot decode.
		if (!TextUtils.isEmpty(cmd.Avatar)) {
			byte[] decodedString = Base64.decode(cmd.Avatar, Base64.DEFAULT);
			TPProfile.currentPhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}
		TPProfile.BankPaymentType = cmd.BankPaymentType;
		Gson gson = new Gson();
		// Gson returns null for a null JSON string, so a missing config becomes a null field.
		TPProfile.BankPaymentConfig = gson.fromJson(cmd.BankPaymentConfig, LpbConfig.class);
		TPProfile.AlfaBankConfig = gson.fromJson(cmd.AlfaBankConfig, AlfaBankConfig.class);
		
		TPProfile.ErrorCode = cmd.ErrorCode;
		// Cards are requested only after success: bank cards only when the company supports that
		// payment, client cards every time, using the selected company ids and the profile's
		// language.
		if (cmd.isSuccess()) {
			if (CompanyManager.hasLpbPaymentSupport()) {
				GetBankCardsRequest bankCardsCmd = new GetBankCardsRequest();
				TPCommandMaker.sendTPCommand(bankCardsCmd);
			}
			GetClientCardsRequest clientCardsCmd = new GetClientCardsRequest();
			clientCardsCmd.BrandIds = CompanyManager.getSelectedCompaniesIds();
			clientCardsCmd.Language = cmd.Language;
			TPCommandMaker.sendTPCommand(clientCardsCmd);
		}
	}

	public static void processChangeProfileResponse(ChangeProfileResponse cmd) {
		Log.d("CMD", "ChangeProfileResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		// The response itself goes as obj, so the handler reads ErrorCode from it.
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_UPDATE_PROFILE, cmd).sendToTarget();
		}
	}

	public static void processGetRidePriceResponse(GetRidePriceResponse cmd) {
		Log.d("CMD", "GetRidePriceResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_CALC_PRICE, cmd).sendToTarget();
		}
	}

	public static void processGetOrderHistoryResponse(GetOrderHistoryResponse cmd) {
		Log.d("CMD", "GetOrderHistoryResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		// On success the server list replaces the stored one as it is.
		if (cmd.isSuccess()) {
			TPProfile.Orders = cmd.Orders;
		} else {
			// The old list is emptied in place, so anyone holding it also sees it empty; after a
			// failure TPProfile.Orders is never null.
			if (TPProfile.Orders != null) TPProfile.Orders.clear();
			else TPProfile.Orders = new ArrayList<>();
		}
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_ORDER_HISTORY, cmd).sendToTarget();
		}
	}

	public static void processGetOrderResponse(GetOrderResponse cmd) {
		Log.d("CMD", "GetOrderResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_FULL_ORDER, cmd).sendToTarget();
		}
	}

	public static void processAddressSearchResponse(AddressesSearchResponse cmd) {
		Log.d("CMD", "Address search response detected");
		Log.d("CMD", "Address search response received: " + cmd);
		// Goes to autocompleteHandler, not tpHandler; no TPProfile field changes.
		if (autocompleteHandler != null) {
			autocompleteHandler.obtainMessage(MSG_AUTOCOMPLETE_RESULT, cmd).sendToTarget();
		}
	}

	public static void processSetRatingResponse(SetRatingResponse cmd) {
		Log.d("CMD", "SetRatingResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_SET_RATING, cmd).sendToTarget();
		}
	}

	public static void processBankCardList(GetBankCardsResponse cmd) {
		Log.d("CMD", "GetBankCardsResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		// A null list becomes an empty one, so TPProfile.LpbCards is not null after this;
		// ErrorCode is only logged.
		if (cmd.Cards != null) {
			TPProfile.LpbCards = cmd.Cards;
		} else {
			TPProfile.LpbCards = new ArrayList<>();
		}
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_BANK_CARDS_LIST, cmd).sendToTarget();
		}
	}

	public static void processBankCardRegistration(BankCardRegistrationResponse cmd) {
		Log.d("CMD", "BankCardRegistrationResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_BANK_CARD_REGISTRATION, cmd).sendToTarget();
		}
	}

	public static void processClientCardList(GetClientCardsResponse cmd) {
		Log.d("CMD", "GetClientCardsResponse cmd detected");
		Log.d("CMD", "EC = " + cmd.ErrorCode);
		// Same null guard for the client card table, which is a Hashtable.
		if (cmd.Cards != null) {
			TPProfile.ClientCards = cmd.Cards;
		} else {
			TPProfile.ClientCards = new Hashtable<>();
		}
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_CLIENT_CARDS_LIST, cmd).sendToTarget();
		}
	}
	
	/**
	 * The list, join, validate and payment-type responses change no TPProfile state and are only
	 * forwarded.
	 */
	public static void processGetRideSharingOrders(GetRideSharingOrdersResponse response) {
		Log.d("CMD", "GetRideSharingOrdersResponse cmd detected");
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_RSO_LIST, response).sendToTarget();
		}
	}
	
	public static void processMakeRideShareOrder(MakeRideShareOrderResponse response) {
		Log.d("CMD", "MakeRideShareOrderResponse cmd detected");
		// Posts to cmdHandler, which comes from CommandHandler, not to tpHandler; the leave
		// response below does the same.
		if (cmdHandler != null) {
			cmdHandler.obtainMessage(MSG_RSO_MAKE, response).sendToTarget();
		}
	}
	
	public static void processJoinRideShareOrder(JoinRideShareOrderResponse response) {
		Log.d("CMD", "JoinRideShareOrderResponse cmd detected");
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_RSO_JOIN, response).sendToTarget();
		}
	}
	
	public static void processLeaveRideShareOrder(LeaveRideShareOrderResponse response) {
		Log.d("CMD", "LeaveRideShareOrderResponse cmd detected");
		if (cmdHandler != null) {
			cmdHandler.obtainMessage(MSG_RSO_LEAVE, response).sendToTarget();
		}
	}
	
	public static void parseValidateCard(ValidateCardResponse response) {
		Log.d("CMD", "ValidateCardResponse cmd detected");
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_VALIDATE_CARD, response).sendToTarget();
		}
	}

	/**
	 * Forwards only; whoever handles MSG_NEED_PAYMENT_TYPE decides what to do next.
	 */
	public static void processNeedPaymentTypeResponse(NeedPaymentTypeResponse cmd) {
		Log.d("CMD", "NeedPaymentTypeResponse cmd detected");
		if (tpHandler != null) {
			tpHandler.obtainMessage(MSG_NEED_PAYMENT_TYPE, cmd).sendToTarget();
		}
	}
}
