// Working replacement for the image compressor's builder (the compressor is not served by any registry we
// reach), under the names SnapshotDetectPlugin calls: n(context) starts a builder, w(dir) is the target folder,
// l(kb) the size at or below which a source is returned as its own file, i(filter) skips the sources it
// rejects, r(source) adds a source, and k() compresses: it halves the image while its longer side is above
// MAX_SIDE and writes it as a JPEG into a new file in the target folder. A source that cannot be decoded is left
// out.
package d9;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    static final int MAX_SIDE = 1280;
    static final int QUALITY = 60;
    private final List<e_2> sources = new ArrayList<>();
    private String targetDir;
    private int ignoreKb;
    private c_2 filter;

    private f_2(Context context) {
        this.targetDir = context.getCacheDir().getAbsolutePath();
    }

    public static f_2 n(Context context) {
        return new f_2(context);
    }

    public f_2 w(String dir) {
        targetDir = dir;
        return this;
    }

    public f_2 l(int kb) {
        ignoreKb = kb;
        return this;
    }

    public f_2 i(c_2 filter) {
        this.filter = filter;
        return this;
    }

    public f_2 r(e_2 source) {
        sources.add(source);
        return this;
    }

    public List<File> k() throws IOException {
        List<File> files = new ArrayList<>();
        for (e_2 source : sources) {
            if (filter != null && !filter.a(source.a())) {
                continue;
            }
            byte[] bytes = readAll(source);
            if (bytes.length <= ignoreKb * 1024L) {
                files.add(new File(source.a()));
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                continue;
            }
            while (Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_SIDE) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            }
            File file = File.createTempFile("compressed", ".jpg", new File(targetDir));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            }
            files.add(file);
        }
        return files;
    }

    private static byte[] readAll(e_2 source) throws IOException {
        try (InputStream in = source.open()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
