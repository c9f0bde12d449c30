/*
 * Shows the splash layout with the app's version name, then after about two seconds opens
 * PyroActivity and finishes itself. A worker thread started in onStart counts time in 100 ms
 * sleeps. Once the count passes SPLASHTIME while dialogDisplaying is false, it posts one message
 * to splashHandler, which does the switch. onStop interrupts the worker, so leaving the splash
 * early ends the count before it posts.
 */
package garrarix.pyrometer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import garrarix.CustomView.CustomTextView;
import garrarix.librarybtproject.bluetooth.BluetoothConnection;
import garrarix.parsing.interfaces.Parser;

public class SplashScreen extends Activity {
    private Thread threadSplash;
    private final int SPLASHTIME = 2000;
    private final int MAXWAIT = 20000;
    BluetoothConnection connectionBT = null;
    final Activity selfRef = this;
    Parser.ParserHandler handler;

    boolean splashtimerExpired = false;

    boolean _showToasts = false;
    boolean _giveUp = false;
    boolean dialogDisplaying = false;
    
    public SplashScreen() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        CustomTextView view = (CustomTextView) findViewById(R.id.textViewVersion);
        String version;
        try
        {
            // Any failure leaves a single space as the version, so the label still shows.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = " ";
        }catch(Exception e)
        {
            e.printStackTrace();
            version = " ";
        }
        //set version
        view.setText("Version " + version);
        
    }

    @Override
    protected void onStart() {
        super.onStart();

        threadSplash = new Thread() {
            // Belongs to each new thread, so every onStart counts again from 0.
            int wait = 0;
            @Override
            public void run() {
                boolean done = false;
                while(!done) {
                    try {
                        sleep(100);
                        wait += 100;

                        // First passes after the 21st sleep, since 2100 > 2000 while 2000 is not;
                        // while a dialog is showing, the loop keeps polling past that point.
                        if(wait > SPLASHTIME && !dialogDisplaying){
                            splashtimerExpired = true;
                            done = true;
                            Message msg = new Message();
                            msg.arg1 = 1;
                            // Posted to splashHandler so that startActivity and finish run on the
                            // main thread that created it, not on this worker.
                            splashHandler.sendMessage(msg);
                        }
                    } catch(InterruptedException e){
                        // An interrupt from onStop ends the loop without posting.
                        break;
                    }
                }
            }
        };
        threadSplash.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the splash ends its wait; onStart waits again on return.
        threadSplash.interrupt();
    }

    /**
     * The message's contents are ignored; any message opens PyroActivity and finishes the splash.
     */
    private Handler splashHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent(SplashScreen.this, PyroActivity.class);
            startActivity(intent);
            finish();
        }
    };
    
}
