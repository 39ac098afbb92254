/*
 * Holds string constants for event names, grouped by screen or feature: one set of screen action
 * names, then short lowercase event labels. Some of them (ORD_MAKE_ORDER, ORD_MAKE_RSO,
 * SET_LANGUAGE, DETAILS_REPEAT_ORDER) are format patterns with one %s placeholder, which must be
 * filled with String.format before use. The class has no methods or state, only public static
 * final fields.
 */
package dalrotro.xtaxer.ga;

public class GA_Events {

    //activity actions
    public static final String ACTION_ADDRESS_AUTO = "ADDRESS AUTOCOMPLETE SCREEN";
    /**
     * Screen-level action names, upper case with a SCREEN suffix, one per screen listed.
     */
    public static final String ACTION_CARDS = "MY CARDS SCREEN";
    public static final String ACTION_MAIN = "MAIN SCREEN";
    public static final String ACTION_MENU = "MENU SCREEN";
    public static final String ACTION_ORDER = "ORDER CONFIRMATION SCREEN";
    public static final String ACTION_PAYMENT = "PAYMENT SCREEN";
    public static final String ACTION_PROFILE = "PROFILE SCREEN";
    public static final String ACTION_RECEIPT = "RECEIPT SCREEN";
    public static final String ACTION_REGISTRATION = "REGISTRATION SCREEN";
    public static final String ACTION_REPEAT = "REPEAT ORDER SCREEN";
    public static final String ACTION_SETTINGS = "SETTINGS SCREEN";


    //main
    public static final String MAIN_APP_START = "main app start";
    /**
     * Events on the main screen: start, menu opening, pickup, address change and cancelling an
     * order.
     */
    public static final String MAIN_MENU_OPEN = "main menu open";
    public static final String MAIN_SET_PICKUP = "main set pickup";
    public static final String MAIN_ADDRESS_CHANGE = "main address change";
    public static final String MAIN_CANCEL_ORDER = "main cancel order";

    //menu
    public static final String MENU_CARDS = "menu cards";
    /**
     * One event per menu entry that can be chosen.
     */
    public static final String MENU_SETTINGS = "menu settings";
    public static final String MENU_HISTORY = "menu history";
    public static final String MENU_REGISTRATION = "menu registration";
    public static final String MENU_PROFILE = "menu profile";
    public static final String MENU_ABOUT = "menu about";
    public static final String MENU_RSO = "menu rso";

    //order
    public static final String ORD_SET_CARD = "ord set card";
    /**
     * MAP and MAN variants mark whether an address was changed on the map or typed by hand.
     */
    public static final String ORD_TO_CHANGE_MAP = "ord to change map";
    public static final String ORD_TO_CHANGE_MAN = "ord to change manual";
    public static final String ORD_FROM_CHANGE_MAP = "ord from change map";
    public static final String ORD_FROM_CHANGE_MAN = "ord from change manual";
    public static final String ORD_SET_TIME = "ord set time";
    public static final String ORD_CARD_PRESS = "ord card press";
    public static final String ORD_BACK = "ord back";
    /**
     * Format pattern: the %s must be replaced, e.g. String.format(ORD_MAKE_ORDER, x) gives "ord
     * make order x".
     */
    public static final String ORD_MAKE_ORDER = "ord make order %s";
    /**
     * Same one-placeholder pattern as ORD_MAKE_ORDER.
     */
    public static final String ORD_MAKE_RSO = "ord make rso %s";

    //addr autocompl
    public static final String ADDR_AUTO_CHOOSE = "addr auto choose";
    /**
     * Listed under the address autocomplete group, but carries a "set" prefix like the language
     * event after it.
     */
    public static final String SET_LANG_CHANGE = "set lang change";
    /**
     * Format pattern whose %s receives the chosen language value.
     */
    public static final String SET_LANGUAGE = "lang set %s";

    //registration
    public static final String REG_CALL = "reg call";
    /**
     * Each registration step has a plain event and a matching "success" event.
     */
    public static final String REG_CALL_SUCCESS = "reg call success";
    public static final String REG_SMS = "reg sms";
    public static final String REG_SMS_SUCCESS = "reg sms success";
    public static final String REG_CODE = "reg code";
    public static final String REG_CODE_SUCCESS = "reg code success";
    public static final String REG_CANCEL = "reg cancel";

    //cards
    public static final String CARDS_ADD_BANK = "cards add bank";
    public static final String CARDS_ADD_BANK_SUCCESS = "cards add bank success";

    //details
    public static final String DETAILS_OPEN = "details open";
    public static final String DETAILS_RATING_PRESS = "details rating press";
    public static final String DETAILS_RATING_SET = "details rating set";
    /**
     * Format pattern with one %s, filled in the same way as ORD_MAKE_ORDER.
     */
    public static final String DETAILS_REPEAT_ORDER = "details repeat order %s";

    //receipt
    public static final String RECEIPT_RATE_PRESS = "receipt rate press";
    public static final String RECEIPT_RATE_SET = "receipt rate set";
    public static final String RECEIPT_PAY_PRESS = "receipt pay press";

    //profile
    public static final String PROF_PHOTO_CHANGE = "prof photo change";
    public static final String PROF_SAVE = "prof save";
    public static final String PROF_FACEBOOK = "prof facebook";

    //payment
    public static final String PAY_CLIENT_CARD = "pay client card";
    /**
     * Note that the string value says "bank card" while the constant name says only BANK.
     */
    public static final String PAY_BANK = "pay bank card";
    public static final String PAY_CASH = "pay cash";
    /**
     * Value keeps the upper-case LPB as written; callers must not normalise case if matching on
     * it.
     */
    public static final String PAY_LPB_SUCCESS = "pay LPB success";

}
