package com.valvatra.lemon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Network helpers: the connectivity check and a multipart/form-data body writer.
 * <p>
 * The body matches the request header ManagerUserActivity sets,
 * {@code Content-Type: multipart/form-data; boundary=--my_boundary--}: each part starts with the
 * line "--" + {@link #BOUNDARY} and the body ends with "--" + BOUNDARY + "--". Lines end in CRLF.
 */
public class NetUtils {
    /** The boundary named in the caller's Content-Type header. */
    public static final String BOUNDARY = "--my_boundary--";
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";

    private NetUtils() {
    }

    /**
     * True when an active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Writes one text part per entry (UTF-8).
     */
    public static void writeStringParams(Map<String, String> params, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            StringBuilder head = new StringBuilder();
            head.append(PREFIX).append(BOUNDARY).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
            head.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
            head.append(LINE_END);
            ds.write(head.toString().getBytes("UTF-8"));
            String value = entry.getValue() == null ? "" : entry.getValue();
            ds.write(value.getBytes("UTF-8"));
            ds.write(LINE_END.getBytes("UTF-8"));
        }
        ds.flush();
    }

    /**
     * Writes one file part per entry, named after the map key, with the file's own name and the
     * content type taken from its extension.
     */
    public static void writeFileParams(Map<String, File> params, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, File> entry : params.entrySet()) {
            File file = entry.getValue();
            StringBuilder head = new StringBuilder();
            head.append(PREFIX).append(BOUNDARY).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            head.append("Content-Type: ").append(contentType(file.getName())).append(LINE_END);
            head.append(LINE_END);
            ds.write(head.toString().getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    ds.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            ds.write(LINE_END.getBytes("UTF-8"));
        }
        ds.flush();
    }

    /**
     * Writes the closing delimiter line.
     */
    public static void paramsEnd(DataOutputStream ds) throws IOException {
        ds.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes("UTF-8"));
        ds.flush();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    private static String contentType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
