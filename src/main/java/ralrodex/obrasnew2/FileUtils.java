package ralrodex.obrasnew2;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Ficheros de las fotos de los proyectos, en la carpeta de imágenes de la app
public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    public File createImageFile() throws IOException {
        String name = "foto_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        return File.createTempFile(name, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    // Copia la imagen elegida en la galería al fichero dado
    public void copy(Uri source, File target) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
