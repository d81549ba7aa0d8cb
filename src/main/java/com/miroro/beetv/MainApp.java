/*
 * Application start-up. It records once, in UdpxyFlags, whether the udpxy binary exists and can
 * execute, keeps a weak static handle to the app, and starts the playlist download on its own
 * thread.
 */
package com.miroro.beetv;

import android.app.Application;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

import channel.Channel;

/**
 * The program's start: finds the udpxy binary that playChannel runs for type-300 channels and
 * loads the channel list off the main thread.
 */
public class MainApp extends Application {

    public static WeakReference<MainApp> instance;

    public File udpxyBinary;
    public Process udpxyProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<>(this);

        // Android ships executables only in the native library dir, named like libraries.
        udpxyBinary = new File(getApplicationInfo().nativeLibraryDir, "libudpxy.so");
        // Checked only here, so a later change to the file does not show in the flags.
        UdpxyFlags.binaryExists = udpxyBinary.exists();
        UdpxyFlags.binaryExecutable = udpxyBinary.canExecute();

        String playlistUrl = getString(R.string.playlist_url);
        // Channel.load blocks on the network, so it runs on a separate executor thread; it gets
        // the application context, which outlives any activity.
        Executors.newSingleThreadExecutor().execute(() -> Channel.load(this, playlistUrl));
    }
}
