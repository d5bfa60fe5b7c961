/* Stand-in for Luban (image compression, not served by any Maven registry): progress of a launch, on the main thread. */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    /** @param file the compressed file, or the original when it was passed through */
    void onSuccess(File file);

    void onError(Throwable e);
}
