/*
 * Works out the client address for a request and the country it belongs to. getIP trusts
 * forwarding headers only when the direct peer is a loopback or site-local address. In that case
 * it takes the first comma-separated entry of the first header, in FORWARD_HEADERS order, that is
 * not blank and not "unknown"; otherwise it returns the peer address. getSubdivision passes that
 * result to a country lookup that the constructor loads once into memory from the configured
 * database file.
 */
package com.gardevik.etender.system.service;

import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.net.InetAddresses;
import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 客户端 IP 地址及其所在国家/地区 (国家取设置 etender.geoip-file 所指的 GeoIP.dat, 即 Debian 的 geoip-database)
 */
@Service
public class IpAddressService {

    /**
     * Checked in this order and the first usable one wins, so X-Forwarded-For takes precedence
     * over X-Real-IP.
     */
    private static final String[] FORWARD_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    private final LookupService lookupService;

    public IpAddressService(@Value("${etender.geoip-file:/usr/share/GeoIP/GeoIP.dat}") String geoipFile) throws IOException {
        // GEOIP_MEMORY_CACHE reads the database into memory here; a missing or unreadable file
        // throws IOException, so the service cannot be created.
        this.lookupService = new LookupService(geoipFile, LookupService.GEOIP_MEMORY_CACHE);
    }

    /**
     * 客户端 IP: 经过本机或内网代理时取代理头里的第一个地址, 否则取连接的对端地址
     */
    public String getIP(HttpServletRequest request) {
        String remote = request.getRemoteAddr();
        if (!isLocalProxy(remote)) {
            return remote;
        }
        for (String header : FORWARD_HEADERS) {
            String value = request.getHeader(header);
            if (!StringUtil.isNull(value) && !"unknown".equalsIgnoreCase(value.trim())) {
                return value.split(",")[0].trim();
            }
        }
        return remote;
    }

    private static boolean isLocalProxy(String addr) {
        // isInetAddress guards forString, which throws on text that is not a literal address, such
        // as a host name.
        if (addr == null || !InetAddresses.isInetAddress(addr)) {
            return false;
        }
        InetAddress a = InetAddresses.forString(addr);
        return a.isLoopbackAddress() || a.isSiteLocalAddress();
    }

    /**
     * 客户端 IP 所在的国家/地区 (英文名, 如 "United Kingdom"); 查不到时 (本机、内网、库里没有、IPv6) 为 null
     */
    public String getSubdivision(HttpServletRequest request) {
        String ip = getIP(request);
        InetAddress address = InetAddresses.isInetAddress(ip) ? InetAddresses.forString(ip) : null;
        // Only IPv4 addresses are looked up; IPv6 or unparsable text yields null here.
        Country country = address instanceof Inet4Address ? lookupService.getCountry(address) : null;
        // Code "--" is treated as no country and gives null, the same as a missing result.
        return country == null || "--".equals(country.getCode()) ? null : country.getName();
    }
}
