/*
 * Robolectric tests that reach SigningCertificateModule through the package list MainApplication
 * registers. The module helper gives the app package the chosen signatures, takes the app's
 * ReactInstanceManager, builds a ReactApplicationContext resumed with a fresh activity, and
 * creates the module from the third package. Callbacks and emitted events land in the seen list,
 * whose contents and order are asserted.
 */
package com.zaldetia.winterfell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import development.wishes.electricityconsumerportal.MainApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Once a context holds a CatalystInstance, no ReactInstanceManager can be made: d runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SigningCertificateModuleTest {

    /**
     * Receives callback arguments and, through the proxy, every emitted argument; JUnit makes a
     * new instance per test, so each test starts with it empty.
     */
    private final List<Object> seen = new ArrayList<>();
    private ReactApplicationContext js;
    private ReactInstanceManager manager;

    @BeforeClass
    public static void testMode() {
        // Keeps SoLoader from loading real native libraries on the JVM.
        SoLoader.setInTestMode();
    }

    @Test
    public void a_startRegistersThePackage() {
        assertEquals("SigningCertificateModule", module(new Signature[0]).getName());
        // The package contributes native modules but no view managers.
        assertTrue(manager.getPackages().get(2).createViewManagers(js).isEmpty());
    }

    @Test
    public void b_digestHelpersGiveUppercaseHex() {
        // The standard SHA-1 vector for "abc", as 40 uppercase hex digits without separators.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", SigningCertificateModule.getSHA1("abc".getBytes()));
    }

    @Test
    public void c_noSignatureOrActivityCallsBack5454() {
        SigningCertificateModule module = module(new Signature[0]);
        assertFalse(module.checkCertificate("none", args -> seen.add(args[0])));
        // Destroying the host clears the current activity, so the second call takes the
        // no-activity path.
        js.onHostDestroy();
        assertFalse(module.checkCertificate("none", args -> seen.add(args[0])));
        assertEquals(List.of("5454", "5454"), seen);
    }

    @Test
    public void d_signatureIsEmittedAsSha1() throws Exception {
        Signature certificate = new Signature(new byte[] {0x30, (byte) 0x82, 0x01, (byte) 0xF0});
        SigningCertificateModule module = module(new Signature[] {certificate});
        // A proxy CatalystInstance, installed by reflection as the manager's current context, lets
        // the module reach the JavaScript emitter.
        js.initializeWithInstance((CatalystInstance) javaScriptSide(CatalystInstance.class));
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, js);

        assertFalse(module.checkCertificate("signed", args -> seen.add(args[0])));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray());
        // %040X prints uppercase and pads to 40 digits, keeping leading zeros; signum 1 reads the
        // digest as unsigned.
        assertEquals(List.of("CERTIFICATE_VERIFIED", String.format("%040X", new BigInteger(1, sha1))), seen);
    }

    private SigningCertificateModule module(Signature[] signatures) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;
        manager = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        js = new ReactApplicationContext(activity);
        // Makes the activity the context's current activity.
        js.onHostResume(activity);
        // After React Native's CoreModulesPackage and MainReactPackage
        return (SigningCertificateModule) manager.getPackages().get(2).createNativeModules(js).get(0);
    }

    /** Plays React Native's JavaScript side, recording what is emitted. */
    private Object javaScriptSide(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("emit")) {
                seen.addAll(List.of(args));
            }
            // getJSModule answers with a proxy of the requested module type, so a call such as
            // getJSModule(x).emit(...) reaches the recording branch.
            Class<?> result = method.getName().equals("getJSModule") ? (Class<?>) args[0] : method.getReturnType();
            return result.isInterface() ? javaScriptSide(result) : null;
        });
    }
}
