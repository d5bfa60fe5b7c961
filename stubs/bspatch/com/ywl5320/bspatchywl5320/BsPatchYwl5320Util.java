/*
 * Replacement for bspatchywl5320 (a native bspatch library; not served by any Maven registry, and its
 * JNI code cannot load on the JVM): applies a BSDIFF40 patch in Java through jbsdiff.
 */
package com.ywl5320.bspatchywl5320;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class BsPatchYwl5320Util {

    private static final BsPatchYwl5320Util INSTANCE = new BsPatchYwl5320Util();

    public static BsPatchYwl5320Util getInstance() {
        return INSTANCE;
    }

    /**
     * Writes newFile = oldFile patched with patchFile.
     *
     * @return 0 on success; -1 when a file cannot be read or written or the patch is not a valid
     * BSDIFF40 patch of oldFile (no newFile is left then)
     */
    public int bsPatch(String oldFile, String newFile, String patchFile) {
        File target = new File(newFile);
        try {
            byte[] oldBytes = Files.readAllBytes(new File(oldFile).toPath());
            byte[] patchBytes = Files.readAllBytes(new File(patchFile).toPath());
            try (OutputStream out = new FileOutputStream(target)) {
                Patch.patch(oldBytes, patchBytes, out);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            return -1;
        }
    }
}
