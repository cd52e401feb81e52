/*
 * Plays the viewer for the tests and ViewerHost: builds MainActivity with an intent while the
 * viewer's end listens on the open channel, sends channel calls from the viewer's end and waits for
 * each answer, idling the main looper while the app's executors work.
 */
package com.fendavel.tulan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.JsCallback;
import unnamed.NamedChannel;
import unnamed.PdfRequest;

final class Viewer {
    static final String OPEN = "viewer/open", PDF = "edrawings/pdf";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** The methods the app sent to the viewer on the open channel. */
    final List<String> heard = new ArrayList<>();

    Viewer(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        new NamedChannel(activity.viewerEnd, OPEN).setHandler((request, callback) -> heard.add(((PdfRequest) request).action));
        controller.create();
    }

    /** Sends a call from the viewer's end; the answer may come later, or never. */
    Reply send(String channel, String method, Object args) {
        Reply reply = new Reply();
        new NamedChannel(activity.viewerEnd, channel).send(method, args, reply);
        return reply;
    }

    /** Sends a call and waits up to 30 s for its answer. */
    Reply call(String channel, String method, Object args) throws InterruptedException {
        Reply reply = send(channel, method, args);
        for (int i = 0; i < 15000 && !reply.done; i++) {
            shadowOf(getMainLooper()).idle();
            if (!reply.done) Thread.sleep(2);
        }
        return reply;
    }

    static final class Reply implements JsCallback {
        boolean done;
        Object result;
        /** "code: message" for an error answer. */
        String error;

        @Override
        public void success(Object result) {
            this.result = result;
            done = true;
        }

        @Override
        public void invoke(String code, String message, Object details) {
            error = code + ": " + message;
            done = true;
        }
    }
}
