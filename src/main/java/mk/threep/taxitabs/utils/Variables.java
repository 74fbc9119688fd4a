/*
 * Central store of string and number constants shared across the app: preference names and keys,
 * booking-service URL templates, display and date patterns, and bundle or map keys. Most members
 * are static final, but the contact, currency and about values at the end are plain static fields
 * that can be changed at run time.
 */
package mk.threep.taxitabs.utils;

public class Variables {
    public static final String PREFS = "prefs";
    public static final String PREFS_NAME = "prefs_name";
    public static final String PREFS_PHONE = "prefs_phone";
    public static final String PREFS_EMAIL = "prefs_email";

    /**
     * The same 156 is written literally at the end of SERVICE_URI_INFO instead of being built from
     * ID, so changing one leaves the other as it is.
     */
    public static final int ID = 156;

    /**
     * The %s placeholders are filled in order by String.format, so each template needs exactly as
     * many arguments as it has placeholders: SERVICE_URI_VEHICLES takes three and
     * SERVICE_URI_GET_QUOTE takes four. Passing fewer throws MissingFormatArgumentException. Some
     * endpoints use the www host and others do not.
     */
    public static final String SERVICE_URI_CANCEL = "http://booking-api.example:82/RestServiceImpl.svc/cancelTaxi";
    public static final String SERVICE_URI_SEND = "http://booking-api.example:82/RestServiceImpl.svc/taxiReservation";
    public static final String SERVICE_URI_VEHICLES = "http://booking-api.example:82/RestServiceImpl.svc/getcars/%s/%s/%s";
    public static final String SERVICE_URI_FIRST_LOCATION = "http://www.booking-api.example:82/RestServiceImpl.svc/firstlocation/%s";
    public static final String SERVICE_URI_SECOND_LOCATION = "http://www.booking-api.example:82/RestServiceImpl.svc/secondlocation/%s/%s";
    public static final String SERVICE_URI_INFO = "http://booking-api.example:82/RestServiceImpl.svc/taxiinfo/156";
    public static final String SERVICE_URI_GET_QUOTE ="http://www.booking-api.example:82/RestServiceImpl.svc/routes/%s/%s/%s/%s";
    public static final String SERVICE_URI_VEHICLES_PRICE = "http://www.booking-api.example:82/RestServiceImpl.svc/carsandprices/%s";

    /**
     * The single %s is the image base name, and ".png" is appended to it, so formatting with "car"
     * yields src="car.png".
     */
    public static final String CSS = "<html><center><img src=\"%s.png\"></html>";

    /**
     * TIME_FORMAT gives 12-hour time with an AM/PM marker, while DATE_TIME_FORMAT uses HH for
     * 24-hour time.
     */
    public static final String TIME_FORMAT = "h:mm a";
    public static final String DATE_TIME_FORMAT = "yyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "dd MMMM, yyyy";

    public static final String KEY_PICK_UP = "pick_up";
    public static final String KEY_DROP_OFF = "drop_off";
    public static final String KEY_MILES = "miles";
    public static final String KEY_PRICE = "price";
    public static final String KEY_TIME = "time_pref";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_TOTAL_PRICE = "total_price_";

    public static final String KEY_VECHICLE_NAME = "vechicle_name";
    public static final String KEY_VECHICLE_PRICE = "vechicle_price";

    public static final String KEY_LAT_LNG_PICKUP = "latitude_longitude_pickup";
    public static final String KEY_LAT_LNG_DROPOFF = "latitude_longitude__droppff";

    public static final String KEY_PICKUP_ADDRESS = "droppff_address";
    public static final String KEY_DROPOFF_ADDRESS = "pickup_address";

    public static final String KEY_QUOTE_PICKUP = "from_quote";
    public static final String KEY_QUOTE_DROPOFF = "to_quote";
    public static final String KEY_QUOTE_TIME = "time_quote";

    public static final String PICK_UP_ADDRESS = "A";
    public static final String DROPOFF_ADDRESS = "B";



    /**
     * Because these fields are not final, the compiler does not inline them into other classes,
     * and any class can reassign them.
     */
    public static String PHONE = "01632 960 000";
    public static String EMAIL = "contact@booking-api.example";
    public static String URL = "www.app-vendor.example";

    public static String VALUE_SIGN = "£";
    public static String VALUE_SHORT = "GBP";
    public static String ABOUT = "";
}
