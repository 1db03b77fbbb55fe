/*
 * Answers UDP discovery broadcasts on port 18888 with the device model name, a persistent UUID and
 * a protocol version. getInstance creates the single instance and starts its receive loop on the
 * given executor. stop() sets a flag the loop checks at least once a second and drops the
 * instance. The UUID is generated once and kept in shared preferences, so it stays the same across
 * restarts; PprServer reads it through getUuid().
 */
package com.valsano.remote.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.valsano.remote.LogHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Discovery server that serves discovery requests.
 *
 */
class DiscoveryServer implements Runnable {
    private DatagramSocket mDatagramSocket = null;
    private volatile boolean mStopped = false;
    private String mUuid;
    private static DiscoveryServer instance = null;

    private DiscoveryServer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.valsano.ppremote.server_data", Context.MODE_PRIVATE);

        mUuid = sharedPreferences.getString("UUID", null);
        if (mUuid == null) {
            mUuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("UUID",
                    mUuid).apply();
        }
    }

    public static DiscoveryServer getInstance(Context context, Executor executor) {
        if (instance == null) {
            instance = new DiscoveryServer(context);
            executor.execute(instance);
        }
        return instance;
    }

    /**
     * Only the flag is set; the loop notices it when the current receive returns or times out,
     * within about a second.
     */
    public static void stop() {
        if (instance != null) {
            instance.mStopped = true;
            instance = null;
        }
    }

    public String getUuid() {
        return mUuid;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[128];
        String name = Build.MODEL;
        // The model name is cut to 64 characters, and '=' and '"' are replaced so the name cannot
        // break the key="value"; reply fields. For example, a model A="B" becomes A-'B'.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        name = name.replaceAll("=", "-");
        name = name.replaceAll("\"", "\'");

        LogHelper.debug(this, "PPR: DiscoveryServer THREAD STARTED.");

        while (!Thread.currentThread().isInterrupted() && !mStopped) {
            try {
                if (mDatagramSocket == null) {
                    // The socket is created lazily so the error paths below can drop it and the
                    // next pass binds again. The 1 s timeout makes receive return regularly, so
                    // mStopped is checked again.
                    mDatagramSocket = new DatagramSocket(18888,
                            InetAddress.getByName("0.0.0.0"));
                    mDatagramSocket.setBroadcast(true);
                    mDatagramSocket.setSoTimeout(1000);
                }

                DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
                mDatagramSocket.receive(dgram);
                LogHelper.debug(this, "PPR: Discovery request received from: " +
                        dgram.getAddress().getHostAddress());

                // The 128-byte buffer cuts off longer payloads. The text is trimmed before
                // comparison, so trailing whitespace or newlines still match.
                String rcvData = new String(dgram.getData(), 0, dgram.getLength(),
                        "UTF-8").trim();
                if (rcvData.equals("DISCOVER_PPSERVER_REQUEST")) {
                    StringBuilder builder = new StringBuilder(128);
                    // Reply shape: DISCOVER_PPSERVER_RESPONSE:NAME="name";UUID="uuid";VER="3";
                    // sent back to the sender's address and port.
                    builder.append("DISCOVER_PPSERVER_RESPONSE").
                            append(":").
                            append("NAME").append("=").
                            append('\"').append(name).append('\"').
                            append(";").
                            append("UUID").append("=").
                            append('\"').append(mUuid).append('\"').
                            append(";").
                            append("VER").append("=").
                            append('\"').append(3).append('\"').
                            append(";");

                    byte[] reply = builder.toString().getBytes("UTF-8");
                    DatagramPacket response = new DatagramPacket(reply, reply.length,
                            dgram.getAddress(), dgram.getPort());
                    mDatagramSocket.send(response);
                    LogHelper.debug(this, "PPR: Discovery reply sent to: " +
                            response.getAddress().getHostAddress());
                }
            } catch (SocketException e) {
                // Socket failures, including failure to bind the port, close the socket and wait 2
                // s before retrying. An interrupt during that wait is restored so the loop
                // condition ends the thread.
                if (mDatagramSocket != null)
                    mDatagramSocket.close();
                mDatagramSocket = null;
                try {
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                LogHelper.error(this, e.toString());
            } catch (InterruptedIOException ignored) {
            } catch (IOException e) {
                // Other I/O errors drop the socket and bind again on the next pass without
                // waiting; the receive timeout is an InterruptedIOException and is ignored above.
                if (mDatagramSocket != null)
                    mDatagramSocket.close();
                mDatagramSocket = null;
                LogHelper.debug(this, e.toString());
            }
        }// while

        if (mDatagramSocket != null) {
            mDatagramSocket.close();
            mDatagramSocket = null;
        }
        LogHelper.debug(this, "PPR: DiscoveryServer THREAD STOPPED.");
    }
}
