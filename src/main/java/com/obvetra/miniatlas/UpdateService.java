/*
 * Runs one database download at a time on a background thread and reports its progress to a single
 * listener. A start command begins the download unless one is already running. A bound client uses
 * UpdateBinder to ask whether a download is running and to set or remove the listener. Progress
 * texts and the final finishLoading are all posted to the main looper, so the listener is only
 * called there, and mLoading is cleared just before the listener is told.
 */
package com.obvetra.miniatlas;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Downloads the content database from the S3 bucket and tells its listener how it goes. */
public class UpdateService extends Service
{
    public interface OnUpdateServiceListener
    {
        void newProgressMessage(String newMessage);

        void finishLoading();
    }

    public class UpdateBinder extends Binder
    {
        public boolean isLoading()
        {
            return mLoading;
        }

        public void setOnUpdateProgressDialogListener(OnUpdateServiceListener listener)
        {
            mListener = listener;
        }

        public void removeOnUpdateProgressDialogListener(OnUpdateServiceListener listener)
        {
            // Clears the listener only when the caller is the current one, so a screen going away
            // does not drop a listener another screen has set since.
            if (mListener == listener)
            {
                mListener = null;
            }
        }
    }

    private final UpdateBinder mBinder = new UpdateBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so the binder and the start path see the latest value whichever thread reads it.
     */
    private volatile boolean mLoading;
    /**
     * Read only inside runnables posted to the main looper.
     */
    private OnUpdateServiceListener mListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // A start during a running download begins nothing new; only the first start's thread
        // works.
        if (!mLoading)
        {
            mLoading = true;
            new Thread()
            {
                public void run()
                {
                    showProgress(R.string.updating_database);
                    boolean downloaded = AmazonS3Utils.downloadDatabase(UpdateService.this);
                    showProgress(downloaded ? R.string.updating_updated : R.string.update_error_message);
                    mMainHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            mLoading = false;
                            // stopSelf(startId) stops the service only when no later start command
                            // has arrived since this one.
                            stopSelf(startId);
                            if (mListener != null)
                            {
                                mListener.finishLoading();
                            }
                        }
                    });
                }
            }.start();
        }
        // The system does not restart the service after killing it, so an interrupted download has
        // to be started again.
        return START_NOT_STICKY;
    }

    private void showProgress(final int messageId)
    {
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                if (mListener != null)
                {
                    mListener.newProgressMessage(getString(messageId));
                }
            }
        });
    }
}
