/*
 * Downloads a PDF from a link of one fixed form into the app cache and hands it to a PDF viewer
 * app. open checks the url argument, then starts a background thread that runs downloadAndOpen.
 * That method checks the HTTP status, content type, declared and actual size, and the file's first
 * bytes via hasPdfSignature. It then switches to the UI thread to start the viewer intent. Each
 * failure rejects the call, while success resolves it after the activity is started.
 */
package com.evrera.deca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "DecaPdf")
public class DecaPdfPlugin extends Plugin {
    /**
     * Accepts only an https link to this host and path whose t value is exactly 32 lowercase hex
     * characters with nothing after it, since matches() needs the whole string to match.
     */
    private static final Pattern PUBLIC_PDF_URL = Pattern.compile(
            "^https://docs\\.portal\\.example/view\\.php\\?t=[0-9a-f]{32}$"
    );
    /**
     * 50 MiB, or 52,428,800 bytes, applied both to the declared Content-Length and to the bytes
     * actually read.
     */
    private static final long MAX_PDF_BYTES = 50L * 1024L * 1024L;

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !PUBLIC_PDF_URL.matcher(url).matches()) {
            call.reject("URL de PDF no válida");
            return;
        }

        // The network work runs off the calling thread, and the call is settled later by
        // downloadAndOpen.
        new Thread(() -> downloadAndOpen(call, url), "deca-pdf").start();
    }

    private void downloadAndOpen(PluginCall call, String url) {
        HttpURLConnection connection = null;
        File file = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("El documento no está disponible");
            }

            String contentType = connection.getContentType();
            // The lowercased prefix test also accepts parameters, as in "application/pdf;
            // charset=binary".
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/pdf")) {
                throw new Exception("La respuesta no es un PDF");
            }

            // This is -1 when no length is sent, which passes the check, so the read loop below
            // still enforces the cap.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_PDF_BYTES) {
                throw new Exception("El PDF supera el tamaño permitido");
            }

            File cacheDir = new File(getContext().getCacheDir(), "deca-pdf");
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new Exception("No se pudo preparar la carpeta temporal");
            }

            file = File.createTempFile("deca_", ".pdf", cacheDir);

            long totalRead = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    totalRead += read;
                    // The cap is checked before writing, so at most MAX_PDF_BYTES bytes reach the
                    // file.
                    if (totalRead > MAX_PDF_BYTES) {
                        throw new Exception("El PDF supera el tamaño permitido");
                    }
                    output.write(buffer, 0, read);
                }
            }

            if (totalRead < 5 || !hasPdfSignature(file)) {
                throw new Exception("El archivo descargado no es un PDF válido");
            }

            final File pdfFile = file;
            getActivity().runOnUiThread(() -> {
                try {
                    // The authority must match a FileProvider the app declares. Otherwise
                    // getUriForFile throws, and the catch below rejects the call.
                    Uri contentUri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getPackageName() + ".fileprovider",
                            pdfFile
                    );

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, "application/pdf");
                    // Lets the receiving viewer read the content URI without any storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // With no app for application/pdf, the link itself is opened with
                        // ACTION_VIEW instead.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    call.resolve();
                } catch (Exception e) {
                    call.reject("No se pudo abrir el PDF: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // The temp file is removed only on failure, and successfully opened files stay in the
            // cache.
            if (file != null) {
                file.delete();
            }
            call.reject("No se pudo descargar el PDF: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean hasPdfSignature(File file) throws Exception {
        byte[] header = new byte[5];
        try (FileInputStream input = new FileInputStream(file)) {
            // A file shorter than five bytes, or a short first read, counts as not a PDF.
            if (input.read(header) != header.length) {
                return false;
            }
        }

        return header[0] == '%'
                && header[1] == 'P'
                && header[2] == 'D'
                && header[3] == 'F'
                && header[4] == '-';
    }
}
