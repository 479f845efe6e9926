package in.pelmeza.playrealgame;

/**
 * The app server's API URLs. Each already holds a query, so callers append "&name=value".
 * The base is the system property "api.server" when it is set.
 */
public class Global {
    /**
     * This is read once, when Global is first loaded, so the property must be set before that. The
     * URLs below are appended straight after it, so it must end with "/".
     */
    static final String SERVER = System.getProperty("api.server", "https://appserver.example/");
    public static final String API_LOGO = SERVER + "api.php?action=logo";
    public static final String API_LOGIN = SERVER + "api.php?action=login";
    public static final String API_OTP = SERVER + "api.php?action=otp";
    public static final String API_REG = SERVER + "api.php?action=register";
    public static final String API_VERIFICATION = SERVER + "api.php?action=verify";
}
