// Replacement for the image compressor's source filter (the compressor is not served by any registry we
// reach): a path that a(path) rejects is skipped.
package d9;

public interface c_2 {
    boolean a(String path);
}
