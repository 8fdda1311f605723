package app.proxy;

import com.tordevio.core.util.StringUtils;

public class IpAddressValidator {
    public static boolean isValidIpv4(String ip) {
        if (StringUtils.isEmpty(ip)) return false;
        int last = 0;
        int index = ip.indexOf('.');
        int mark = 0;

        // Split IP-address to numbers between dots and check each number
        // (a trailing dot leaves an empty last segment, which is checked too)
        for (; last <= ip.length(); mark++) {
            // The last segment has no dot after it, so it runs to the end of the string.
            if (index == -1) index = ip.length();
            try {
                int number = Integer.parseInt(ip.substring(last, index));
                if (number > 255 || number < 0) return false;
            } catch (NumberFormatException e) {
                // An empty or non-numeric segment, as in "1..2.3", rejects the whole address.
                return false;
            }
            last = index + 1;
            index = ip.indexOf('.', last);
        }
        return mark == 4;
    }
}
