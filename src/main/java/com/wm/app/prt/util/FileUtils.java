package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;

import java.io.File;
import java.io.IOException;

/** Keeps file names given by callers inside the directory they belong to. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Fails unless path resolves (canonically) to baseDir or something inside it. */
    public static void validateDirectory(String path, String baseDir) throws ProcessException {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is added before the prefix test so that a sibling such as base2 does
            // not count as inside base. Canonical paths already have ".." and links resolved.
            if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR, path, baseDir);
            }
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR, path, baseDir);
        }
    }

    /** As validateDirectory, and with mustNotExist the file must not exist yet. */
    public static void validateFile(String path, String baseDir, boolean mustNotExist) throws ProcessException {
        validateDirectory(path, baseDir);
        // Existence is checked only after the containment test has passed.
        if (mustNotExist && new File(path).exists()) {
            throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_FILE_EXISTS, path);
        }
    }
}
