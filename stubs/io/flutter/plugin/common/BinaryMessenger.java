// Stand-in for Flutter's BinaryMessenger (the Flutter engine and Dart are not served by any registry).
// It routes method calls in-process: native handlers are kept per channel, the Dart side (the start
// runner, the tests) calls them with dartCall, and every message native code sends to Dart is
// recorded in order.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here, where Flutter's BinaryMessenger is an interface carrying encoded ByteBuffer
 * messages; here channel, method and arguments pass unencoded.
 */
public class BinaryMessenger {

    /** One message native code sent to Dart. */
    public static final class Message {
        public final BinaryMessenger messenger;
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(BinaryMessenger messenger, String channel, String method, Object arguments) {
            this.messenger = messenger;
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The reply a native handler gave to a Dart call; done once any of the three answers came. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }

    /** Every message sent to Dart by any engine, in order. */
    public static final List<Message> sentToDart = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The channels that have a native handler. */
    public synchronized List<String> channels() {
        List<String> names = new ArrayList<>(handlers.keySet());
        Collections.sort(names);
        return names;
    }

    /** Dart calls a native handler; the reply may come later, on the main looper. */
    public Reply dartCall(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Native code sends a message to Dart. */
    public void send(String channel, String method, Object arguments) {
        // Only records the message, which no Dart code receives, where Flutter delivers it to the
        // Dart side's handler.
        sentToDart.add(new Message(this, channel, method, arguments));
    }

    /** The messages this messenger sent to Dart, in order. */
    public List<Message> sent() {
        List<Message> mine = new ArrayList<>();
        synchronized (sentToDart) {
            for (Message message : sentToDart) if (message.messenger == this) mine.add(message);
        }
        return mine;
    }
}
