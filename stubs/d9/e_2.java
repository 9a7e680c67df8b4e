// Replacement for the image compressor's source (see f_2): open() gives its bytes, a() its path.
package d9;

import java.io.IOException;
import java.io.InputStream;

public interface e_2 {
    InputStream open() throws IOException;

    String a();
}
