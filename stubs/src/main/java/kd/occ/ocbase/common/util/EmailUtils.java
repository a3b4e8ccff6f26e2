// Replacement for the maker's base-module EmailUtils: checks the form of an e-mail address.
package kd.occ.ocbase.common.util;

import java.util.regex.Pattern;

public final class EmailUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private EmailUtils() {
    }

    /** Whether the text is one address: name@domain.tld. */
    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
