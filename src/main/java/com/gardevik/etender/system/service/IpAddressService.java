package com.gardevik.etender.system.service;

import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.stubs.geoip.GeoIpDatabase;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * 客户端 IP 地址及其所在国家/地区
 */
@Service
public class IpAddressService {

    private static final String[] FORWARD_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    /**
     * 客户端 IP: 经过代理时取代理头里的第一个地址, 否则取连接的对端地址
     */
    public String getIP(HttpServletRequest request) {
        for (String header : FORWARD_HEADERS) {
            String value = request.getHeader(header);
            if (!StringUtil.isNull(value) && !"unknown".equalsIgnoreCase(value.trim())) {
                return value.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * 客户端 IP 所在的国家/地区 (英文名, 如 "United Kingdom"); 查不到时为 null
     */
    public String getSubdivision(HttpServletRequest request) {
        return GeoIpDatabase.countryName(getIP(request));
    }
}
