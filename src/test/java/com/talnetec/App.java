package com.talnetec;

import android.content.Intent;
import android.database.Cursor;

import com.darryncampbell.rndatawedgeintents.ObservableObject;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import businesscentral.BusinessCentralServer;

// Plays the parts of the host and of the JS app for the tests and the start example, as a JUnit rule: it starts the
// Business Central stand-in and MainActivity, takes the DatabaseHelper module that the start created, and calls its methods by name
// with their arguments and a Promise, as the JS app does.
public class App extends ExternalResource {
    public BusinessCentralServer server;
    public ActivityController<MainActivity> activity;
    public ReactContext reactContext;
    public DatabaseHelper module;

    @Override
    protected void before() throws Exception {
        // A new process: no DataWedge observer is left from an earlier start
        ObservableObject.getInstance().deleteObservers();
        // Uses the businessCentral.port system property, else 0; profile() reads the port actually
        // in use from server.getPort().
        server = new BusinessCentralServer(Integer.getInteger("businessCentral.port", 0));
        // setup() takes the activity through create, start and resume, which brings up the React
        // context read on the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = activity.get().getCurrentReactContext();
        module = reactContext.getNativeModule(DatabaseHelper.class);
    }

    public static class Rejected extends RuntimeException {
        public final String code;

        Rejected(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Calls a @ReactMethod and waits for its Promise: returns what it resolved with, or throws Rejected
    public Object call(String name, Object... args) throws Exception {
        // Slot 0 holds the resolved value, and slots 1 and 2 hold the reject code and message. A
        // non-null code means the call was rejected.
        final Object[] result = new Object[3];
        final CountDownLatch settled = new CountDownLatch(1);
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = value;
                settled.countDown();
            }

            @Override
            public void reject(String code, String message) {
                result[1] = code;
                result[2] = message;
                settled.countDown();
            }

            @Override
            public void reject(Throwable throwable) {
                // Exceptions are turned into the code-and-message form, so tests see the code
                // EUNSPECIFIED with the throwable's text as message.
                reject("EUNSPECIFIED", throwable.toString());
            }
        };
        // Methods are matched by name alone, and the first @ReactMethod found with that name is
        // the one called.
        for (Method method : DatabaseHelper.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                List<Object> withPromise = new ArrayList<>(Arrays.asList(args));
                // The Promise goes last, where React Native passes it to a @ReactMethod.
                withPromise.add(promise);
                method.invoke(module, withPromise.toArray());
                // The Promise may be settled on another thread; the latch waits for either
                // callback, for up to 30 seconds.
                if (!settled.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError(name + " never settled its Promise");
                }
                if (result[1] != null) {
                    throw new Rejected((String) result[1], (String) result[2]);
                }
                return result[0];
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static WritableNativeArray array(Object... values) {
        WritableNativeArray array = new WritableNativeArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    public static WritableNativeMap map(Object... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Expects key, value pairs. An odd count throws on the missing last value.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // A connection profile that points at the Business Central stand-in
    public WritableNativeMap profile() {
        return map("host", "127.0.0.1", "oDataPort", server.getPort(), "soapPort", server.getPort(),
                "serviceInstance", "BC", "companyId", "5a1e0001-0000-4000-8000-000000000001", "companyName", "CRONUS",
                "storeNo", "S0001", "posTerminalNo", "P0001", "locationCode", "S0001",
                "username", "WEBSERVICE", "password", "Secret-1");
    }

    // Adds the stand-in's profile and returns its id
    public int addProfile() throws Exception {
        call("addConnectionProfile", profile());
        List<?> profiles = (List<?>) call("getAllConnectionProfiles");
        // The profile just added is taken to be the last one listed.
        return ((WritableNativeMap) profiles.get(profiles.size() - 1)).getInt("id");
    }

    // Makes the stand-in's profile current and logs staff 101 in, as the JS app does before any other job
    public void logIn() throws Exception {
        call("setCurrentProfile", addProfile());
        call("login", "101", "1234");
    }

    // The OS running the work that startRecordPull or an REC_UPDATE job queued
    public RecordPullIntentService runRecordPull() {
        RecordPullIntentService service = Robolectric.buildService(RecordPullIntentService.class).create().get();
        // Runs the work on the calling thread, so the pull has finished when this returns.
        service.onHandleWork(new Intent());
        return service;
    }

    public int count(String table) {
        Cursor data = module.helperClass.getdb().rawQuery("SELECT COUNT(*) FROM " + table, null);
        data.moveToFirst();
        int count = data.getInt(0);
        data.close();
        return count;
    }

    public List<Object> events(String eventName) {
        List<Object> data = new ArrayList<>();
        // Keeps the values of one event name, in the order getEmittedEvents lists them.
        for (Map.Entry<String, Object> event : reactContext.getEmittedEvents()) {
            if (event.getKey().equals(eventName)) {
                data.add(event.getValue());
            }
        }
        return data;
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
