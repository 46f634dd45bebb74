/*
 * Reads and writes one JSON document per attachment record in an S3-compatible bucket, signing
 * each request itself with AWS Signature Version 4. getRecord and save2File build the object key
 * with recordKey and call send. send hashes the body, builds the canonical request and the string
 * to sign, and derives the signing key from the secret and the current UTC date. It then sends the
 * request through one shared HttpClient. The public methods interpret status codes: on read, 404
 * means no record, and any other non-2xx status becomes an IOException.
 */
package com.gardevik.etender.contractor_quoted.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 询价附件的对象存储 (S3 协议): 分包商报价 ("quote") 与总包评标 ("evaluation") 的附件记录, 每个分包商、项目、分包工程一个 JSON 对象,
 * 键为 record/{type}/{userKey}/{projectId}/{subId}.json。请求按 AWS Signature V4 签名, 路径式地址 {url}/{bucket}/{key}。
 * 设置: etender.s3.url, etender.s3.bucket, etender.s3.region, etender.s3.access-key, etender.s3.secret-key。
 */
@Component
public class S3Signer {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    private static final DateTimeFormatter DATE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final String url;
    private final String bucket;
    private final String region;
    private final String accessKey;
    private final String secretKey;
    /**
     * Created once per instance and reused by every send call.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public S3Signer(@Value("${etender.s3.url:http://localhost:9000}") String url,
                    @Value("${etender.s3.bucket:etender}") String bucket,
                    @Value("${etender.s3.region:us-east-1}") String region,
                    @Value("${etender.s3.access-key:S3_ACCESS_KEY_PLACEHOLDER}") String accessKey,
                    @Value("${etender.s3.secret-key:S3_SECRET_KEY_PLACEHOLDER}") String secretKey) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.bucket = bucket;
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * 读取附件记录
     *
     * @param userKey   记录所属的用户 id
     * @param projectId 项目 id
     * @param subId     分包工程 id
     * @param type      "quote" 或 "evaluation"
     * @return 记录; 没有时为 null
     */
    public JSONObject getRecord(String userKey, Integer projectId, String subId, String type) throws IOException, InterruptedException {
        HttpResponse<String> response = send("GET", recordKey(userKey, projectId, subId, type), null);
        // 404 is the only status treated as a missing record. For 403, 403 / 100 = 4, so it falls
        // through to the IOException below.
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("S3 GET " + recordKey(userKey, projectId, subId, type) + ": HTTP " + response.statusCode());
        }
        return JSON.parseObject(response.body());
    }

    /**
     * 保存附件记录 (变更后复制到新项目的分包工程); record 为 null 时没有可保存的
     */
    public void save2File(String userKey, Integer projectId, String subId, JSONObject record, String type) throws IOException, InterruptedException {
        if (record == null) {
            return;
        }
        String key = recordKey(userKey, projectId, subId, type);
        // The record is turned into UTF-8 bytes once, and those same bytes are both hashed for the
        // signature and sent as the body, as the signature requires.
        HttpResponse<String> response = send("PUT", key, record.toJSONString().getBytes(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("S3 PUT " + key + ": HTTP " + response.statusCode());
        }
        log.debug("record saved: {}", key);
    }

    /**
     * Example: ("u1", 12, "34", "quote") gives "record/quote/u1/12/34.json". A null part appears
     * as the text "null" through string concatenation.
     */
    static String recordKey(String userKey, Integer projectId, String subId, String type) {
        return "record/" + type + "/" + userKey + "/" + projectId + "/" + subId + ".json";
    }

    private HttpResponse<String> send(String method, String key, byte[] body) throws IOException, InterruptedException {
        // GET has no body, but its hash over zero bytes is still needed because
        // x-amz-content-sha256 is a signed header.
        byte[] payload = body == null ? new byte[0] : body;
        // The encoded path goes both into the URI and into the canonical request, so the two
        // cannot differ.
        String path = "/" + encodePath(bucket) + "/" + encodePath(key);
        URI uri = URI.create(url + path);
        // The signed host must equal the Host header the client sends. With an explicit port the
        // port is included ("localhost:9000"); getPort() returns -1 when the URL has none, and
        // then only the host name is used.
        String host = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        // Both timestamps come from the same instant, so the date in the scope always matches
        // x-amz-date, even across midnight UTC.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String amzDate = AMZ_DATE.format(now);
        String dateStamp = DATE_STAMP.format(now);
        String payloadHash = hex(sha256(payload));

        // Header names are lowercase and sorted, and the canonical headers below follow the same
        // order; the empty line after the path stands for the empty query string.
        String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
        String canonicalRequest = method + "\n" + path + "\n" + "\n"
            + "host:" + host + "\n" + "x-amz-content-sha256:" + payloadHash + "\n" + "x-amz-date:" + amzDate + "\n"
            + "\n" + signedHeaders + "\n" + payloadHash;
        String scope = dateStamp + "/" + region + "/s3/aws4_request";
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
            + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        // The signing key is chained: HMAC of the date under "AWS4" + secret, then the region,
        // then the service "s3", then "aws4_request". The key therefore changes with the date and
        // the region.
        byte[] signingKey = hmac(hmac(hmac(hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp), region), "s3"), "aws4_request");
        String signature = hex(hmac(signingKey, stringToSign));

        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
            .header("x-amz-content-sha256", payloadHash)
            .header("x-amz-date", amzDate)
            .header("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        // Content-Type is sent on PUT but is not in signedHeaders, so it does not enter the
        // signature.
        if ("PUT".equals(method)) {
            builder.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofByteArray(payload));
        } else {
            builder.GET();
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** URI 编码, 保留 "/" (S3 路径的规范形式) */
    private static String encodePath(String s) {
        // URLEncoder does form encoding, so its output is adjusted to path encoding. A space
        // becomes "%20" instead of "+" (a literal "+" was already "%2B"), "*" is escaped, and "~"
        // and "/" are restored. Example: "a b/c~d" gives "a%20b/c~d".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
            .replace("%7E", "~").replace("%2F", "/");
    }

    private static byte[] sha256(byte[] data) {
        try {
            // SHA-256 must exist on every Java platform, so wrapping in IllegalStateException only
            // satisfies the checked exception.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x renders a byte as two lowercase hex digits and treats a negative byte as
            // unsigned (-1 gives "ff"), so a 32-byte digest yields 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
