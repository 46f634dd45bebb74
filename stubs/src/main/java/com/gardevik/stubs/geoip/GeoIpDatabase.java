/*
 * Stand-in for the geo-IP database behind IpAddressService.getSubdivision (an IP-to-country lookup such as a GeoLite2
 * country file): no such database can be had here. It knows only the three documentation ranges of RFC 5737, each
 * given a country so that the callers' country rules (the GDPR rule for "United Kingdom") can be tried; every other
 * address (loopback, private, public) is unknown (null).
 */
package com.gardevik.stubs.geoip;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GeoIpDatabase {

    private static final Map<String, String> COUNTRY_BY_PREFIX = new LinkedHashMap<>();

    static {
        COUNTRY_BY_PREFIX.put("192.0.2.", "United Kingdom");
        COUNTRY_BY_PREFIX.put("198.51.100.", "Singapore");
        COUNTRY_BY_PREFIX.put("203.0.113.", "Hong Kong");
    }

    private GeoIpDatabase() {
    }

    /**
     * The English country name of an IPv4 address, null when unknown.
     */
    public static String countryName(String ip) {
        if (ip == null) {
            return null;
        }
        for (Map.Entry<String, String> e : COUNTRY_BY_PREFIX.entrySet()) {
            if (ip.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }
}
