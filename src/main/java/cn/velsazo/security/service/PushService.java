/*
 * Keeps a socket.io connection open for server push. A start command with the start-push action
 * opens the connection once and records the securityId from the intent. On "connect" the client
 * emits "auth" with that id, on "ready" it subscribes to a topic named after the start id, and on
 * "disconnect" without network it unsubscribes and closes the socket. The other events are only
 * logged. mSocket is shared by all handlers and set to null by closeSocket, which lets a later
 * start command open a new connection.
 */
package cn.velsazo.security.service;

import android.content.Intent;
import android.os.IBinder;

import cn.velsazo.security.R;
import cn.velsazo.security.util.LogUtil;
import cn.velsazo.security.util.NetUtil;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于消息推送的service
 */
public class PushService extends BaseService {
    /**
     * Non-null while a connection exists or is being opened; the null check in onStartCommand
     * relies on closeSocket resetting it.
     */
    private Socket mSocket;
    /**
     * Read when "connect" fires, so it holds the id from the start command that opened the
     * connection.
     */
    private String mSecurityId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restarted service can receive a null intent, which is treated as having no action.
        String action = intent == null ? null : intent.getAction();
        // A second start command while a socket exists is ignored, even if it carries a different
        // securityId.
        if ("cn.velsazo.security.action.ACTION_START_PUSH".equals(action) && mSocket == null) {
            mSecurityId = intent.getStringExtra("securityId");
            initConnection(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void initConnection(final int startId) {
        LogUtil.w("cn.velsazo.security", "start connect");
        // The "ready" handler subtracts this start time to log how long login took.
        final long tstart = System.currentTimeMillis();
        final String url4SocketConnect = getString(R.string.web_socket_url);
        //socket.io连接的入口url，直接是url
        LogUtil.d("cn.velsazo.security", "start socket.io connect...url=" + url4SocketConnect);
        // Must run before the handlers below are attached, because they are registered on mSocket.
        createSocket();

        mSocket.on("connect", new Emitter.Listener() {
            @Override public void call(Object... args) {
                LogUtil.d("cn.velsazo.security", "call--------1--connected-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security","1--connected:"+obj.toString());
                    }
                }
                LogUtil.w("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());


                JSONObject obj = new JSONObject();
                // If put throws, the exception is only printed and the object is still sent
                // without the id.
                try {
                    obj.put("securityId", mSecurityId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.d("cn.velsazo.security", "try to auth, obj=" + obj.toString());
                // Checked because closeSocket can set mSocket to null.
                if (mSocket != null) {
                    mSocket.emit("auth", obj);
                }
            }
        }).on("event", new Emitter.Listener() {
            @Override public void call(Object... args) {
                LogUtil.w("cn.velsazo.security", "call-------2--event--");
                LogUtil.w("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());

            }
        }).on("disconnect", new Emitter.Listener() {
            @Override public void call(Object... args) {
                LogUtil.d("cn.velsazo.security","call--------3--disconnected-");
                if (args != null && args.length > 0) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security","3--disconnected:"+obj.toString());
                    }
                }
                LogUtil.w("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());
                // without network, drop the subscription and close the socket
                if(!NetUtil.isAvailable()){
                    // Runs before closeSocket because it emits through mSocket, which closeSocket
                    // sets to null. The topic is the start id as text, matching the one subscribed
                    // in "ready".
                    unsubscribe(String.valueOf(startId));
                    closeSocket();
                }else{
                    LogUtil.w("cn.velsazo.security","network availablee.don't close socket.");
                }
            }
        }).on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Fires when connecting exceeds the 30000 ms timeout set in createSocket; the
                // socket is only logged here, not closed.
                LogUtil.w("cn.velsazo.security", "call--------10--connect timeout-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security", "10--connect timeout:" +obj.toString());
                    }
                }

            }
        }).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.w("cn.velsazo.security", "call--------4--error-");
                LogUtil.w("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());
                LogUtil.w("cn.velsazo.security", "socket event 出错");

            }
        }).on("message", new Emitter.Listener() {
            // Incoming push messages are only written to the debug log, each argument prefixed by
            // its index, as in "0obj...=...".
            @Override
            public void call(Object... args) {
                LogUtil.d("cn.velsazo.security", "call--------5--message---length=" + args.length);
                LogUtil.d("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());
                LogUtil.d("cn.velsazo.security", "有消息到来");
                if (args != null && args.length > 0) {
                    int i = 0;
                    for (Object obj : args) {
                        LogUtil.d("cn.velsazo.security", i++ + "obj...=" + obj.toString());
                    }
                }

            }
        }).on("ready", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.w("cn.velsazo.security","call--------6--ready-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security","6--ready:"+obj.toString());
                    }
                }
                // tend - tstart is the number of milliseconds since initConnection began; for
                // example, 1250 for a login that took 1.25 seconds.
                long tend = System.currentTimeMillis();
                LogUtil.d("cn.velsazo.security", "Time spent on Login : connect" + (tend - tstart));
                LogUtil.w("cn.velsazo.security", "thread id =" + Thread.currentThread().getId());

                // Subscribing waits for the server's "ready" event rather than "connect"; a start
                // id of 3 gives topic "3".
                subscribe(String.valueOf(startId));
            }
        }).on("close", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only logged; mSocket is not cleared here, so only closeSocket resets it.
                LogUtil.w("cn.velsazo.security","call--------7--close-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security","7--close:"+obj.toString());
                    }
                }
                LogUtil.w("cn.velsazo.security", "连接关闭");

            }
        }).on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtil.w("cn.velsazo.security", "call--------8--reconnecting-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security", "8--connecting:" + obj.toString());
                    }
                }
                LogUtil.w("cn.velsazo.security", "重连中");

            }
        }).on("reconnect", new Emitter.Listener() {
            @Override public void call(Object... args) {
                LogUtil.w("cn.velsazo.security", "call--------9--reconnect-");
                if (args != null) {
                    for (Object obj : args) {
                        LogUtil.w("cn.velsazo.security", "9--reconnect:" + obj.toString());
                    }
                }
                LogUtil.w("cn.velsazo.security", "重连");

            }
        });
        // Called only after every handler is registered, so no early event such as "connect"
        // arrives unhandled.
        mSocket.connect();
    }

    /**
     * forceNew with multiplex false gives this service its own connection rather than a shared
     * one. With reconnection false the client does not retry after a drop, and timeout is 30000 ms
     * for connecting.
     */
    private void createSocket() {
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        opts.multiplex = false;
        opts.reconnection = false;
        opts.timeout = 30000;
        try {
            mSocket = IO.socket(getString(R.string.web_socket_url), opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A malformed web_socket_url resource becomes an unchecked exception, which stops
            // initConnection before any handler is attached.
            throw new UnsupportedOperationException("socket create failed.");
        }
    }

    /**
     * Emits {"topic": topic}; nothing is sent when no socket exists.
     */
    private void unsubscribe(String topic) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("topic", topic);
            if (mSocket != null) {
                mSocket.emit("unsubscribe", obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same payload shape as unsubscribe; nothing is sent when mSocket is null.
     */
    private void subscribe(String topic) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("topic", topic);
            if (mSocket != null) {
                mSocket.emit("subscribe", obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call finds mSocket null and does nothing. Clearing the field lets the next
     * start-push command create a new connection.
     */
    public void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
