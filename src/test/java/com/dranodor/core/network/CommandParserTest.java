/*
 * Feeds JSON answers to CommandParser.parseCommand and checks two things: which messages it posts,
 * and what it writes into the static state of XConfiguration, CompanyManager, CurrentOrder and
 * AvailableCars. Before each test that state is reset, and a main-looper Handler is installed that
 * keeps a copy of every message it gets. parse() idles the looper, so those copies can be read
 * back in the order they were posted. The answers are told apart by CMD: 1 for sign-in, 2 for
 * tracking, 3 and 4 for orders.
 */
package com.dranodor.core.network;

import static com.dranodor.core.network.CommandParser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranodor.core.R;
import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.commands.AuthResponse;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.AvailableCars;
import com.dranodor.core.utils.CurrentOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandParserTest {
	/**
	 * A sign-in answer with AEC 0. It carries a session id, a region, settings and two companies:
	 * the first with every field set, the second with only an id, a name and empty lists.
	 * DEFAULT_CMP_ID names the second company.
	 */
	private static final String AUTH_OK = "{\"CMD\":1,\"AEC\":0,\"SSID\":4242,\"MCC\":\"247\",\"CVER\":\"9\",\"DEFAULT_CMP_ID\":2,"
			+ "\"LICENSE_URL\":\"http://lic\",\"RSO_DELAY\":30.0,\"RSO_MAX_SEAT_COUNT\":3,\"SHOW_ALL_CARS\":true,\"CMPS\":["
			+ "{\"ID\":1,\"NAME\":\"Alpha\",\"SLOGAN\":\"Fast\",\"VER\":3,\"TELEPHONES\":[\"111\"],\"TARIFF\":[{\"BD\":1.5}],"
			+ "\"AVAILABLE\":true,\"IS_WIFI\":true,\"IS_CARD\":true,\"DRIVER_PHONE\":\"222\",\"HAS_RSO\":true,\"ALLOWED_PAYMENTS\":[1]},"
			+ "{\"ID\":2,\"NAME\":\"Beta\",\"TELEPHONES\":[],\"TARIFF\":[]}]}";
	/**
	 * These are copies, not the messages themselves, because the looper recycles a Message once
	 * handleMessage returns.
	 */
	private final List<Message> got = new ArrayList<>();

	@Before
	public void reset() {
		// Static fields keep their values between tests in the same JVM, so each one the parser
		// writes is put back to its start value here.
		XConfiguration.sessId = 0;
		XConfiguration.PROGRAM_STATE = 0;
		XConfiguration.currentAddress = null;
		CompanyManager.clear();
		CurrentOrder.clear();
		AvailableCars.clear();
		CommandParser.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void removeHandler() {
		// Clears the static handler so it no longer points at this test's list.
		CommandParser.setHandler(null);
	}

	/** Parses one answer and returns the what of each message it posted. */
	private List<Integer> parse(String json) {
		// Only the messages posted for this one answer are counted.
		got.clear();
		CommandParser.parseCommand(json);
		// The messages are posted to the handler, so they only arrive when the paused main looper
		// is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> whats = new ArrayList<>();
		for (Message m : got) whats.add(m.what);
		return whats;
	}

	@Test
	public void authOkBuildsCompaniesSessionAndSettings() {
		// One sign-in answer posts the company list message before the auth success message.
		assertEquals(List.of((int) MSG_COMPANY_LIST, (int) MSG_AUTH_SUCCESS), parse(AUTH_OK));
		assertEquals(4242, XConfiguration.sessId);
		assertEquals("http://lic", XConfiguration.LICENSE_URL);
		// RSO_DELAY arrives as 30.0 in JSON and is stored as the whole number 30.
		assertEquals(30, XConfiguration.RSO_DELAY);
		assertEquals(3, XConfiguration.RSO_MAX_SEAT_COUNT);
		// SHOW_ALL_CARS true leaves SHOW_ONE false.
		assertFalse(XConfiguration.SHOW_ONE);
		assertEquals("247", CompanyManager.region);
		assertEquals(2, CompanyManager.getSize());
		Company alpha = CompanyManager.getById(1);
		assertEquals("Alpha", alpha.getName());
		assertEquals("Fast", alpha.getMotto());
		assertEquals(3, alpha.VER);
		assertEquals("111", alpha.getPhone1());
		assertEquals(1.5, alpha.getTariff().BD, 0);
		assertEquals("222", alpha.getDriverPhone());
		assertTrue(alpha.isAvailable && alpha.hasWiFi && alpha.hasClientCards && alpha.hasRso && !alpha.hasPayTerminal);
		// The first company is selected but not the default, because DEFAULT_CMP_ID names the
		// second company.
		assertTrue(alpha.hasLpbPaymentSupport() && alpha.isSelected() && !alpha.isDefault());
		// orderInList follows the position in CMPS, so the second entry gets 1.
		assertEquals(1, (int) CompanyManager.getById(2).orderInList);
		assertSame(CompanyManager.getById(2), CompanyManager.getDefaultCompany());

		// without CMPS the companies stay and the program moves to state 3
		assertEquals(List.of((int) MSG_AUTH_SUCCESS), parse("{\"CMD\":1,\"AEC\":0,\"SSID\":5}"));
		// An answer without CMPS still moves PROGRAM_STATE to 3 and leaves both companies in
		// place.
		assertEquals(3, XConfiguration.PROGRAM_STATE);
		assertEquals(2, CompanyManager.getSize());

		// a company listed without phones or tariffs is added too
		assertEquals(List.of((int) MSG_COMPANY_LIST, (int) MSG_AUTH_SUCCESS),
				parse("{\"CMD\":1,\"AEC\":0,\"SSID\":6,\"CMPS\":[{\"ID\":3,\"NAME\":\"Gamma\"}]}"));
		// A third company is added next to the two already kept.
		assertEquals("Gamma", CompanyManager.getById(3).getName());
	}

	@Test
	public void authRegistrationAndFailurePostTheirMessages() {
		// With AEC 1 and a non-empty DTMF, the DTMF string goes out as obj. An empty DTMF posts
		// the registration error instead.
		assertEquals(List.of((int) MSG_REGISTRATION_REQUIRED), parse("{\"CMD\":1,\"AEC\":1,\"DTMF\":\"1234\"}"));
		assertEquals("1234", got.get(0).obj);
		assertEquals(List.of((int) MSG_REGISTRATION_ERROR), parse("{\"CMD\":1,\"AEC\":1,\"DTMF\":\"\"}"));

		Application app = RuntimeEnvironment.getApplication();
		// With AEC 2, an AuthResponse is posted. Its getFailStatus maps the known code 3 to its
		// own string, and maps the unlisted code 7 to "7 - " followed by the generic text.
		assertEquals(List.of((int) MSG_REGISTRATION_ERROR_CODE), parse("{\"CMD\":1,\"AEC\":2,\"AEC_FAIL_CODE\":3}"));
		assertEquals(app.getString(R.string.aec_err_03), ((AuthResponse) got.get(0).obj).getFailStatus(app));
		parse("{\"CMD\":1,\"AEC\":2,\"AEC_FAIL_CODE\":7}");
		assertEquals("7 - " + app.getString(R.string.aec_err_xx), ((AuthResponse) got.get(0).obj).getFailStatus(app));
		// The failed sign-ins leave the session id and the company list as the reset left them.
		assertEquals(0, XConfiguration.sessId);
		assertEquals(0, CompanyManager.getSize());
	}

	@Test
	public void trackAppliesOnlyInProgramState3() {
		// A tracking answer with HAS_RSO, one address, and one car that has two positions.
		String track = "{\"CMD\":2,\"HAS_RSO\":true,\"ADDR\":[{\"ACTY\":\"Riga\",\"ASTR\":\"Brivibas\",\"AHM\":\"1\"}],"
				+ "\"TRCK\":[{\"ID\":1,\"POS\":[{\"LAT\":1,\"LON\":2},{\"LAT\":3,\"LON\":4}]}]}";
		// In state 1 the answer posts nothing and does not touch the address.
		XConfiguration.PROGRAM_STATE = 1;
		assertTrue(parse(track).isEmpty());
		assertNull(XConfiguration.currentAddress);

		XConfiguration.PROGRAM_STATE = 3;
		// In state 3 the four messages come in this order. The car list message comes third and
		// only because TRCK has an entry.
		assertEquals(List.of((int) MSG_UPDATE_ADDRESS, (int) MSG_RSO_AVAILABLE, (int) MSG_UPDATE_ALL_CARS_COMPANIES,
				(int) MSG_REFRESH_MAP), parse(track));
		assertEquals("Riga, Brivibas 1", XConfiguration.currentAddress.toString());
		// The address message carries the same object that was stored. The second message carries
		// the HAS_RSO flag as a Boolean.
		assertSame(XConfiguration.currentAddress, got.get(0).obj);
		assertEquals(true, got.get(1).obj);
		assertTrue(AvailableCars.hasAvailableCars(1));

		// no address and no cars: the address is cleared and the car list is not posted
		assertEquals(List.of((int) MSG_UPDATE_ADDRESS, (int) MSG_RSO_AVAILABLE, (int) MSG_REFRESH_MAP),
				parse("{\"CMD\":2,\"TRCK\":[]}"));
		// With no ADDR, the stored address and the message obj are both null. An empty TRCK skips
		// the car list message.
		assertNull(XConfiguration.currentAddress);
		assertNull(got.get(0).obj);
		// an answer without the car list is taken the same way
		assertEquals(List.of((int) MSG_UPDATE_ADDRESS, (int) MSG_RSO_AVAILABLE, (int) MSG_REFRESH_MAP), parse("{\"CMD\":2}"));
	}

	@Test
	public void makeOrderStatesFillTheCurrentOrder() {
		// The sign-in goes first so that company 1 exists. The order's company name, motto and RSO
		// flag are copied from it.
		parse(AUTH_OK);
		assertEquals(List.of((int) MSG_MKORD_ADDR),
				parse("{\"CMD\":3,\"MOEC\":0,\"ID\":1,\"NOTES\":\"gate\",\"SHARED_ID\":9,\"ADDR\":[{\"ASTR\":\"Brivibas\",\"AHM\":\"1\"}]}"));
		assertSame(CurrentOrder.addressFrom, got.get(0).obj);
		assertEquals("Brivibas 1", CurrentOrder.addressFrom.toString());
		assertEquals("Alpha/Fast/1/gate", CurrentOrder.company + "/" + CurrentOrder.motto + "/" + CurrentOrder.companyId + "/" + CurrentOrder.notes);
		assertTrue(CurrentOrder.isRso);
		// SHARED_ID is stored as RsOrderId.
		assertEquals(9, CurrentOrder.RsOrderId);

		// MOEC 1 posts the car name as obj and stores the car and its number. The address from
		// MOEC 0 stays.
		assertEquals(List.of((int) MSG_MKORD_CARNUM), parse("{\"CMD\":3,\"MOEC\":1,\"ID\":1,\"CAR\":\"Opel\",\"CAR_NR\":\"AB-123\"}"));
		assertEquals("Opel", got.get(0).obj);
		assertEquals("Opel/AB-123", CurrentOrder.car + "/" + CurrentOrder.carNum);
		assertEquals("Brivibas 1", CurrentOrder.addressFrom.toString());

		// MOEC 2 clears the car and posts a state message: arg1 holds the MOEC and arg2 is -1.
		assertEquals(List.of((int) MSG_MKORD_STATE), parse("{\"CMD\":3,\"MOEC\":2,\"ID\":1}"));
		assertEquals("", CurrentOrder.car);
		assertEquals(2, got.get(0).arg1);
		assertEquals(-1, got.get(0).arg2);

		assertEquals(List.of((int) MSG_MKORD_STATE), parse("{\"CMD\":3,\"MOEC\":666,\"ID\":1}"));
		// An unlisted MOEC still goes out through arg1, this time with arg2 set to 1.
		assertEquals(666, got.get(0).arg1);
		assertEquals(1, got.get(0).arg2);

		// an order for later from a company that is not in the list
		assertEquals(List.of((int) MSG_MKORD_STATE, (int) MSG_MKORD_ADDR),
				parse("{\"CMD\":4,\"ID\":7,\"DT\":\"2026-12-24 10:00\",\"NOTES\":\"gate\"}"));
		// A CMD 4 answer for company 7, which is not in the list, still posts a state message and
		// then an address message, and stores its time and notes.
		assertEquals("2026-12-24 10:00/gate", CurrentOrder.time + "/" + CurrentOrder.notes);
	}
}
