/*
 * Stand-in for vosk-android's StorageService (see org.vosk.Model): copies the model folder from the
 * app's assets into its files folder on a worker thread, opens the Model there and answers on the
 * main thread.
 */
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

/**
 * Copies every asset under sourcePath into the app's internal files folder on each call, treating
 * a path with no listed children as a file, then opens the Model and posts either result to the
 * main thread.
 */
public final class StorageService {
    public interface Callback<R> { void onComplete(R result); }

    private StorageService() {}

    public static void unpack(Context context, String sourcePath, String targetPath,
            Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File target = new File(app.getFilesDir(), targetPath);
                copy(app.getAssets(), sourcePath, target);
                Model model = new Model(target.getAbsolutePath());
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException error) {
                main.post(() -> errorCallback.onComplete(error));
            }
        }, "vosk-unpack").start();
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
        for (String child : children) copy(assets, path + "/" + child, new File(target, child));
    }
}
