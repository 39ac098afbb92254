/*
 * Constants shared across the app: file names for the user photo and its Base64 copy, logging and
 * debug switches, service keys, string keys for extras and stored values, broadcast action names,
 * direction and result codes, and time values.
 */
package dalrotro.xtaxer;

public class Config {

	// user photo file name
	public final static String PHOTO_PATH = "taxipocket_client.jpg";
	public final static String PHOTO64_PATH = "taxipocket_base64.txt";

	/**
	 * These flags are compile-time constants, so other classes get their values inlined; changing
	 * one means recompiling every class that reads it.
	 */
	public final static boolean WRITE_LOG = false;
	public final static boolean DEBUG = false;

	public final static String GOOGLE_GCM_NUMBER = "YOUR_GCM_SENDER_ID";
	public final static String GOOGLE_MAP_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

	public static final String CARD = "taxi_pocket.card";
	public static final String DRIVER = "taxi_pocket.driver";
	public static final String CURRENT_ORDER = "taxi_pocket.current_order";
	public static final String CURRENT_ORDER_CREATED = "taxi_pocket.current_order_created";
	public static final String FAVORITE = "taxi_pocket.fav_address";

	public static final String ORDER_TYPE = "taxi_pocket.order_type";
	public final static String ORDER_EXTRA = "taxi_pocket.order_extra";
	public final static String ORDER_INFO = "taxi_pocket.order_info";
	public static final String ORDER_NEW_EXTRA = "taxi_pocket.new_order";
	/**
	 * Unlike most keys here, this value and ADDRESS_EXTRA_EDIT carry no taxi_pocket prefix.
	 */
	public final static String ACTIVITY_KIND_EXTRA = "airport_mode";

	public final static String TARIFF_EXTRA = "taxi_pocket.tariff_data";
	public static final String DIRECTION_NAME_EXTRA = "taxi_pocket.direction_name";

	public final static String ADDRESS_EXTRA = "taxi_pocket.address";
	public final static String ADDRESS_COMMENT = "taxi_pocket.address_comment";

	public final static String ADDRESS_EXTRA_FROM = "taxi_pocket.address_from";
	public final static String ADDRESS_EXTRA_EDIT = "address_edit";
	public final static String ADDRESS_DEFINE_LOCATION_EXTRA = "taxi_pocket.address_define";
	/**
	 * Not final, so unlike the other keys it can be reassigned at run time and is not inlined by
	 * the compiler.
	 */
	public static String Client_EXTRA = "taxi_pocket.client";

	public static final int DIRECTION_FROM = 1;
	public static final int DIRECTION_WHERE = 2;

	public static final String BROADCAST_NEW_ORDER = "taxi_pocket.BROADCAST_NEW_ORDER";
	public static final String BROADCAST_ORDER_STATE = "taxi_pocket.BROADCAST_ORDER_STATE";
	public static final String RATE_DRIVER = "taxi_pocket.rate_driver";

	public static final String SHOW_DRAWER = "taxi_pocket.show_drawer";

	public static final int SUCCESS_RESULT = 0;
	public static final int FAILURE_RESULT = 1;

	public static final int ORDER_TIME_GAP_MINUTES = 15;

	public static final String PHOTO_URI = "photo_uri";

	/**
	 * 1000 * 60 * 60 = 3,600,000 milliseconds, well within int range.
	 */
	public static final int HOUR_IN_MILLIS = 1000 * 60 * 60;
}
