/* Stand-in for Luban (image compression, not served by any Maven registry): which paths may be compressed. */
package top.zibin.luban;

public interface CompressionPredicate {

    /** @return true to compress the file at path, false to pass it through unchanged */
    boolean apply(String path);
}
