/*
 * Computes an uppercase hex SHA-1 fingerprint of the app's signing certificate and exposes the
 * check to React Native JavaScript as a native module. checkCertificate reads the package
 * signatures through the current activity, hashes one with getSHA1 and bytesToHex, emits the
 * fingerprint as a CERTIFICATE_VERIFIED device event and returns whether it equals APP_SIGNATURE.
 * If no signature is examined or an exception is thrown, the error is logged, the callback
 * receives a fixed string and false is returned.
 */
package com.zaldetia.winterfell;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import development.wishes.electricityconsumerportal.MainApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SigningCertificateModule extends ReactContextBaseJavaModule {

    Context context;


    SigningCertificateModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript finds the module in NativeModules under this string.
        return "SigningCertificateModule" ;
    }

    /**
     * SHA-1 produces 20 bytes, so the returned string is 40 hex characters.
     */
    public static String getSHA1(byte[] bytes){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
            Log.d("Tryyy", "getSHA1: "+md);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("Catchh", String.valueOf(e));
        }
        md.update(bytes);
        byte[] mdbytes = md.digest();


        Log.d("BytesToHex", "Hexx "+bytesToHex(mdbytes));
        return bytesToHex(mdbytes);
    }
    private static final String APP_SIGNATURE = "1038C0E34658923C4192E61B16846";

    // Uppercase hex, two characters per byte
    public static String bytesToHex(byte[] in) {
        char[] hexChars = new char[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            // Masking with 0xff maps a negative byte into 0..255; for example, byte -1 becomes
            // 255, whose nibbles 15 and 15 give "FF".
            int v = in[i] & 0xff;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0f];
        }
        return new String(hexChars);
    }

    static final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    @ReactMethod
    public boolean checkCertificate(String s , Callback successCallback){

        ReactContext rContext = ((MainApplication) getReactApplicationContext().getApplicationContext()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        try {
            // getCurrentActivity() is null when no activity is attached, and the resulting
            // exception is caught below.
            PackageInfo info = getCurrentActivity().getPackageManager().getPackageInfo(getCurrentActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is checked
            for (Signature signature : info.signatures) {
               String sha1=  getSHA1(signature.toByteArray());
                Log.d("Sha1 sig", "checkCertificate: " + signature );
                Log.d("Pacckkss", sha1);

                // The fingerprint goes to JavaScript listeners before the comparison, whether or
                // not it matches.
                rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("CERTIFICATE_VERIFIED", sha1 );

                return APP_SIGNATURE.equals(sha1);

            }
        } catch (Exception e) {
            Log.d("ERRORRR", String.valueOf(e));
            //assumes an issue in checking signature., but we let the caller decide on what to do.
        }

        Log.d("Signing checks", s) ;
        // Reached only on the error or no-signature path, because a completed comparison returns
        // earlier without invoking the callback.
        successCallback.invoke("5454");
        return false;
    }
}
