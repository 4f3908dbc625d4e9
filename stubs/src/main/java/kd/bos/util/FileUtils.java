package kd.bos.util;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host's kd.bos.util.FileUtils: checks a file path taken from outside, refusing
 * one that climbs out of its folder with "..".
 */
public class FileUtils {

    public static String checkFileUrl(String fileUrl) {
        if (fileUrl != null && fileUrl.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
            throw new KDException(BosErrorCode.paramError, "Illegal file path: " + fileUrl);
        }
        return fileUrl;
    }
}
