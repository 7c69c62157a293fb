/*
 * Splash screen that loads the model data and settles whether the user is a professional,
 * optionally behind a password dialog or an external login screen. It can also sync content
 * through UpdateService before opening the handset or tablet main screen. onStart initializes
 * ModelData on a worker thread, then runs checkUserStatus on the main thread; the dialogs end in
 * finishCheckUserStatus, which starts initLoadProcess, whose service check ends in
 * finishLoadProcess and openMainActivity. mIsVisible and isFinishing guard every dialog, and
 * onStop tears down the progress dialog, the service binding and the password dialog.
 */
package com.obvetra.miniatlas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvetra.interacciones.AuthManager;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.activities.tablet.SplitActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class BaseSplashActivity extends FragmentActivity
{

    /**
     * Compared with SDK_INT to choose the order of the two phases; at 0 every device takes the
     * first branch, asking about the user first and loading data afterwards.
     */
    private static final int CAN_ASK_PASSWORD_FIRST = 0;
    private static final String BASE = BaseSplashActivity.class.getCanonicalName();
    /**
     * Intent extra: when true, a restored activity ignores the saved finishOnStart and runs the
     * splash again.
     */
    public static final String RESET_PARAM = BASE + ".RESET";

    /**
     * True between onStart and onStop; callbacks check it so that no dialog is shown on a stopped
     * screen.
     */
    private boolean mIsVisible;
    private AlertDialog mAskPasswordDialog;
    /**
     * Set once the main screen has been launched, so that the next onStart closes this activity
     * instead of replaying the splash; kept across recreation through the saved state.
     */
    private boolean mFinishOnStart;
    /**
     * True when the activity was recreated from saved state; onStart passes its negation to
     * ModelData.initInstance.
     */
    private boolean mReseting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

        mReseting = savedInstanceState != null;

        // A fresh launch, or a restore carrying the reset extra, starts the flow from scratch;
        // otherwise the saved flag decides whether onStart closes the screen at once.
        if (savedInstanceState == null || getIntent().getBooleanExtra(RESET_PARAM, false))
        {
            mFinishOnStart = false;
        } else
        {
            mFinishOnStart = savedInstanceState.getBoolean("finishOnStart");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("finishOnStart", mFinishOnStart);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A binding does not outlive onStop, so the flag starts false here and is set again in
        // onServiceConnected.
        mBinded = false;

        if (mFinishOnStart)
        {
            finish();
        } else
        {
            mIsVisible = true;
            Thread initializeDataThread = new Thread()
            {
                public void run()
                {
                    // Initialization runs off the main thread; the follow-up is posted back to the
                    // main looper because checkUserStatus shows dialogs.
                    ModelData.initInstance(getApplicationContext(), !mReseting);
                    Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (android.os.Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST)
                            {
                                checkUserStatus();
                            } else
                            {
                                initLoadProcess();
                            }
                        }
                    });
                }
            };
            initializeDataThread.start();
        }
    }

    private void initLoadProcess()
    {
        // The progress dialog is shown through the view's queue on the main thread, because this
        // method is also reached from the worker thread in changeProfessionalState.
        findViewById(R.id.image).post(new Runnable()
        {

            @Override
            public void run()
            {
                mProgressDialog = ProgressDialog.show(BaseSplashActivity.this, "", getString(R.string.loading_data));
            }
        });
        new Thread()
        {
            public void run()
            {
                // With the S3 check on, binding the service hands control to mServiceConnection,
                // which decides whether a download is needed; otherwise loading ends at once.
                if (getResources().getBoolean(R.bool.CheckAmazonS3))
                {
                    // Aquí iras a lanzar un servicio y esperar que este servicio acabe, para entonces, dará por acabada la carga de datos.
                    bindService(new Intent(BaseSplashActivity.this, UpdateService.class), mServiceConnection, BIND_AUTO_CREATE);
                } else
                {
                    finishLoadProcess();
                }
            }
        }.start();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mIsVisible = false;
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // unbindService does not trigger onServiceDisconnected, so it is called by hand to detach
        // the progress listener and clear mBinder.
        if (mBinded)
        {
            mBinded = false;
            unbindService(mServiceConnection);
            mServiceConnection.onServiceDisconnected(null);
        }
        if (mAskPasswordDialog != null)
        {
            mAskPasswordDialog.dismiss();
            mAskPasswordDialog = null;
        }
    }

    private void finishLoadProcess()
    {
        // With the threshold at 0 this opens the main screen, because the user check already ran
        // before loading.
        if (android.os.Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST)
        {
            openMainActivity();
        } else
        {
            checkUserStatus();
        }
    }

    private void finishCheckUserStatus()
    {
        // With the threshold at 0 this starts the data load as the second phase.
        if (android.os.Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST)
        {
            initLoadProcess();
        } else
        {
            openMainActivity();
        }
    }

    private void checkUserStatus()
    {
        // Skipped once the activity is stopped or finishing; if the screen comes back, onStart
        // begins the flow again.
        if (!isFinishing() && mIsVisible)
        {
            ModelData modelData = ModelData.getInstance();
            // Precedence: a stored answer skips every question; otherwise the professional
            // question comes before the password, and with neither configured the user is stored
            // as non-professional and marked as asked.
            if (modelData.hasAskedProfessional())
            {
                finishCheckUserStatus();
            } else if (getResources().getBoolean(R.bool.AskForProfessional))
            {
                // Dialogs are posted to the main looper because this method can also be reached
                // from finishLoadProcess on a worker thread.
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        askProfessional();
                    }
                });
            } else if (getResources().getBoolean(R.bool.IsPasswordRequired))
            {
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        askPassword();
                    }
                });
            } else
            {
                changeProfessionalState(modelData, false, true);
            }
        }
    }

    private void openMainActivity()
    {
        // Launches after splash_miliseconds so the splash stays up that long; isFinishing is
        // checked again because the activity may have closed during the delay.
        findViewById(R.id.image).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    if (getResources().getBoolean(R.bool.is_handset))
                    {
                        Intent intent = new Intent();
                        intent.setClass(BaseSplashActivity.this, MainHandsetActivity.class);
                        startActivity(intent);
                        mFinishOnStart = true;
                    } else
                    {
                        Intent intent = new Intent();
                        intent.setClass(BaseSplashActivity.this, SplitActivity.class);
                        startActivity(intent);
                        mFinishOnStart = true;
                    }
                }
            }
        }, getResources().getInteger(R.integer.splash_miliseconds));
    }

    private void askProfessional()
    {
        if (!isFinishing() && mIsVisible)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.professional_question);
            builder.setPositiveButton(R.string.yes, mOnProfessionalClickListener);
            builder.setNegativeButton(R.string.no, mOnProfessionalClickListener);
            // Not cancelable, so the flow continues only through the yes or no handler.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Request code 1 is the login screen started by getURLData; only an OK result stores the user
     * as professional and asked, and any other result leaves the stored state unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // onStart runs again when the login screen closes and carries on from the saved answer.
        if(requestCode == 1 && resultCode == RESULT_OK)
            ModelData.getInstance().setProfessional(true, true);
    }

    private void askPassword()
    {
        if (!isFinishing() && mIsVisible)
        {
            Log.d("SplashActivity", "askPassword");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Two login modes: an external login activity given a fresh session key, or an in-app
            // dialog whose input is checked through AuthManager.
            if(getResources().getBoolean(R.bool.IsUCBLogin)) {
                // The login screen opens in onPostExecute, once the session key has come.
                (new getURLData()).execute("http://www.session-host.example/create_session_key");
            }
            else {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_signin, null);
                builder.setView(view)
                        .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The fields are looked up on mAskPasswordDialog, which the posted
                                // runnable below sets before the dialog can be clicked.
                                TextView usr = mAskPasswordDialog.findViewById(R.id.username);
                                TextView psw = mAskPasswordDialog.findViewById(R.id.password);
                                AuthManager.validate(BaseSplashActivity.this, usr.getText(), psw.getText(), new AuthManager.OnValidationListener() {
                                    @Override
                                    public void onValidation(AuthManager.AuthResult result) {
                                        // Both failure kinds show the same retry dialog; success
                                        // stores the user as professional and asked, then
                                        // continues the flow.
                                        switch (result) {
                                            case SUCCEDED:
                                                changeProfessionalState(ModelData.getInstance(), true, true);
                                                break;
                                            case CLIENT_VALIDATION_FAILED:
                                                createAuthFailed();
                                                break;
                                            case FAILED:
                                                createAuthFailed();
                                                break;
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling fires the OnCancelListener below, so the cancel
                                // button and the back key take the same path.
                                dialog.cancel();
                            }
                        })
                        .setTitle(R.string.ask_password).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Backing out of the password returns to the professional question when
                        // one is configured; otherwise the splash closes.
                        if (getResources().getBoolean(R.bool.AskForProfessional)) {
                            askProfessional();
                        } else {
                            finish();
                        }
                    }
                });

                // Created on the main thread and kept in a field so that onStop can dismiss it and
                // the sign-in handler can read its fields.
                findViewById(R.id.image).post(new Runnable() {

                    @Override
                    public void run() {
                        mAskPasswordDialog = builder.create();
                        mAskPasswordDialog.show();
                    }
                });
            }
        }
    }

    private void createAuthFailed()
    {
        // Not cancelable, so the only way on is OK, which shows the password prompt again; the
        // user can retry any number of times.
        AlertDialog.Builder failBuilder = new AlertDialog.Builder(this);
        failBuilder.setCancelable(false);
        failBuilder.setMessage(R.string.auth_failed);
        failBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                askPassword();
            }
        });
        failBuilder.create().show();
    }

    private void changeProfessionalState(final ModelData modelData, final boolean professional, final boolean hasAskedProfessional)
    {
        // setProfessional returns the thread that saves the answer; waiting for it runs on a
        // separate thread so the main thread is not blocked, and ModelData is reloaded only after
        // the save has finished.
        final Thread saveProfessionalThread = modelData.setProfessional(professional, hasAskedProfessional);
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    saveProfessionalThread.join();
                } catch (InterruptedException e)
                {
                }
                ModelData.initInstance(getApplicationContext(), false);
                finishCheckUserStatus();
            }
        };
        thread.start();
    }

    private ProgressDialog mProgressDialog;
    /**
     * Binder of UpdateService while a connection is active, null otherwise.
     */
    private UpdateService.UpdateBinder mBinder;
    /**
     * True while this activity holds a binding to UpdateService; every unbind path clears it so
     * that unbindService is not called twice.
     */
    private boolean mBinded;

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Called by hand after each unbind as well as by the system; the null check makes a
            // second call do nothing.
            if (mBinder != null)
            {
                mBinder.removeOnUpdateProgressDialogListener(mOnUpdateServiceListener);
                mBinder = null;
                mBinded = false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service)
        {
            mBinded = true;
            // If the service is already loading, this only attaches to its progress; otherwise the
            // update check runs off the main thread.
            synchronized (service)
            {
                mBinder = (UpdateService.UpdateBinder)service;
                if (mBinder.isLoading())
                {
                    mBinder.setOnUpdateProgressDialogListener(mOnUpdateServiceListener);
                } else
                {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            boolean needToDownload;
                            // With no update, finishLoadProcess is called here on the worker
                            // thread, and onPostExecute then releases the binding.
                            if (AmazonS3Utils.checkForUpdates(BaseSplashActivity.this))
                            {
                                needToDownload = true;
                            } else
                            {
                                finishLoadProcess();
                                needToDownload = false;
                            }
                            return needToDownload;
                        }

                        @Override
                        protected void onPostExecute(Boolean needToDownload)
                        {
                            if (needToDownload)
                            {
                                // mBinder is null if onStop released the binding while the check
                                // ran; in that case no download is started.
                                if (mBinder != null)
                                {
                                    mBinder.setOnUpdateProgressDialogListener(mOnUpdateServiceListener);
                                    startService(new Intent(BaseSplashActivity.this, UpdateService.class));
                                }
                            } else
                            {
                                if (mProgressDialog != null)
                                {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                // mBinded is checked because onStop may already have released the
                                // binding.
                                if (mBinded)
                                {
                                    unbindService(mServiceConnection);
                                    mServiceConnection.onServiceDisconnected(null);
                                    mBinded = false;
                                }
                            }
                        };
                    }.execute();
                }
            }
        }
    };

    private UpdateService.OnUpdateServiceListener mOnUpdateServiceListener = new UpdateService.OnUpdateServiceListener()
    {

        @Override
        public void newProgressMessage(String newMessage)
        {
            // Messages from the service reach the progress dialog only while it exists; after
            // onStop they are dropped.
            if (mProgressDialog != null)
            {
                mProgressDialog.setMessage(newMessage);
            }
        }

        @Override
        public void finishLoading()
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // The binding is released before the flow continues, and ModelData is then initialized
            // again with true.
            unbindService(mServiceConnection);
            mServiceConnection.onServiceDisconnected(null);
            mBinded = false;
            finishLoadProcess();
            ModelData.initInstance(getApplicationContext(), true);
        }

    };

    private DialogInterface.OnClickListener mOnProfessionalClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ModelData modelData = ModelData.getInstance();
            boolean professional;
            // Only the yes and no buttons decide; any other button code returns without a change.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    professional = true;
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    professional = false;
                    break;
                }
                default:
                {
                    return;
                }
            }
            // A professional answer still needs the password when one is required; a
            // non-professional answer is stored at once.
            if (professional && getResources().getBoolean(R.bool.IsPasswordRequired))
            {
                askPassword();
            } else
            {
                changeProfessionalState(modelData, professional, true);
            }
            // askPassword sets mAskPasswordDialog in a posted runnable that runs after this line,
            // so the new dialog is not lost.
            mAskPasswordDialog = null;
        }

    };

    public class getURLData extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String line="";
            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Any failure in the request leaves the reply empty, and the login screen still
                // opens with that empty key.
                HttpGet httpGet = new HttpGet("http://www.session-host.example/create_session_key");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                line = EntityUtils.toString(httpEntity);
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) { }
            return line;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            Intent intent = new Intent(getApplicationContext(), UCBLoginActivity.class);
            intent.putExtra("session_key", result);
            // Request code 1 ties the result to onActivityResult, which stores the professional
            // answer on success.
            startActivityForResult(intent, 1);
        }
    }
}
