/*
 * Static helpers shared by the health helpers: one turns an HTTP response entity into text, and
 * one rejects blank configuration values with a message naming the key.
 */
package kd.bos.eye.api.loghealth.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

/**
 * Helpers of the log health checks.
 */
public class LogHealthUtils {

    /**
     * The body of a response as text, unzipped when it came gzip-encoded.
     */
    public static String asJson(HttpEntity entity) throws IOException {
        // The header may be absent, in which case the body is read as it is.
        Header encoding = entity.getContentEncoding();
        // Both gzip spellings are matched, ignoring case, because the body must be unzipped before
        // it is decoded.
        if (encoding != null && ("gzip".equalsIgnoreCase(encoding.getValue()) || "x-gzip".equalsIgnoreCase(encoding.getValue()))) {
            // The unzipped stream is closed once the text has been read.
            try (InputStream in = new GzipDecompressingEntity(entity).getContent()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        }
        // UTF-8 is used only when the entity declares no charset of its own.
        return EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    /**
     * @throws IllegalConfigException naming the key when the value is blank
     */
    public static void checkConfigValue(String key, String value) {
        // The value is rejected only when blank; anything else passes unchanged, including
        // malformed addresses.
        if (StringUtils.isBlank(value)) {
            throw new IllegalConfigException("The log configuration item [" + key + "] is not set");
        }
    }
}
