/*
 * Keeps the running Application in a static field so helpers without a Context can reach it, and
 * builds the data source factories the players use. buildDataSourceFactory wraps the HTTP factory,
 * so both local and network URIs load. The download tracker is created on first request and reused
 * after that.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * The app's Application: builds the players' data sources and holds the download tracker.
 */
public class DemoApplication extends Application {
    private static DemoApplication application;
    private DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getAppContext returns null if it is called before the Application is
        // created.
        application = this;
    }

    public static DemoApplication getInstance(Context context) {
        return (DemoApplication) context.getApplicationContext();
    }

    /** The application's context, for the helpers that are called without one. */
    public static Context getAppContext() {
        return application;
    }

    public DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        // Redirects that switch between http and https are followed instead of failing.
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getPackageName()))
                .setAllowCrossProtocolRedirects(true);
    }

    public DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
        }
        return downloadTracker;
    }
}
