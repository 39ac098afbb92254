/*
 * Holds the user's profile as static fields shared across the app: identity strings, error state,
 * bank payment settings, order history, card collections and the raw profile response. Other code
 * assigns these fields; the helpers below only read them, deriving registration from ErrorCode and
 * card presence from the card collections.
 */
package com.dranodor.core.tp.preferences;

import android.graphics.Bitmap;

import com.dranodor.core.lpb.structures.CardType;
import com.dranodor.core.network.structures.HistoryOrderShort;
import com.dranodor.core.payment.AlfaBankConfig;
import com.dranodor.core.payment.BankPaymentConfig;
import com.dranodor.core.tp.network.cmds.GetProfileResponse;
import com.dranodor.core.tp.network.cmds.Status;
import com.dranodor.core.utils.ClientCard;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Saved profile info
 */
public class TPProfile {
	public static String Phone = null;
	public static String Name = null;
	public static String Surname = null;
	public static String Email = null;
	public static String Language = null;
	public static String FacebookToken = null;
	/**
	 * Zero means registered; isRegistered treats every other value as not registered.
	 */
	public static int ErrorCode;
	public static boolean Blocked;
	public static Status[] Errors;
	public static String Avatar = null;

	public static int BankPaymentType;
	public static BankPaymentConfig BankPaymentConfig;
	public static AlfaBankConfig AlfaBankConfig;

	public static GetProfileResponse profile = null; // raw profile

	public static ArrayList<HistoryOrderShort> Orders = new ArrayList<>();
	public static ArrayList<CardType> LpbCards = new ArrayList<>();

	public static Bitmap currentPhoto;

	/**
	 * Keyed by company id, as hasClientCardsForCompany looks it up; each value lists that
	 * company's cards.
	 */
	public static Hashtable<Long, ArrayList<ClientCard>> ClientCards = new Hashtable<>();

	public static boolean isRegistered() {
		return (ErrorCode == 0);
	}

	public static ArrayList<ClientCard> getAllClientCards() {
		ArrayList<ClientCard> cards = new ArrayList<>();

		// Holding the table's own lock keeps other threads out of its synchronized methods while
		// the keys are walked; the merged order follows Hashtable iteration, not insertion.
		synchronized (ClientCards) {
			Iterator<Long> itr = ClientCards.keySet().iterator();
			while (itr.hasNext()) {
				cards.addAll(ClientCards.get(itr.next()));
			}

			return cards;
		}
	}

	/**
	 * A company whose entry holds an empty list counts as having no cards.
	 */
	public static boolean hasClientCardsForCompany(long companyId) {
		return (ClientCards.get(companyId) != null
				&& ClientCards.get(companyId).size() > 0);
	}

	public static boolean hasBankCards() {
		return (LpbCards != null && LpbCards.size() > 0);
	}
}
