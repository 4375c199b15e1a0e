/*
 * Runs one RFCOMM link through three kinds of worker thread, with at most one of each alive.
 * AcceptThread waits for an incoming call, ConnectThread places an outgoing one, and
 * ConnectedThread reads from the open socket. Starting any of them first cancels the others, and
 * the shared fields change only under the service's lock. After any failure the service goes back
 * to listening.
 */
package au.net.obnomex.pokemaker.exchangecards;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import au.net.obnomex.pokemaker.gameboard.GameboardResourceActivity;

/**
 * One Bluetooth connection between two boards: start() listens for the other device, connect()
 * calls it, write() sends bytes once connected. Every change of state, every read and write, the
 * other device's name and failures are told to the given Handler with the gameboard's message
 * codes.
 */
public class BluetoothChatService {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final String NAME = "BluetoothChat";
	private static final UUID MY_UUID = UUID
			.fromString("7a3c1f52-5d0e-4a9b-9c61-2e8f4b0d7a13");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(GameboardResourceActivity.MESSAGE_STATE_CHANGE,
				state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection and listens for the other device. */
	public synchronized void start() {
		cancelThreads();
		// The state is set before the accept thread starts, so an incoming call finds STATE_LISTEN
		// and is taken.
		setState(STATE_LISTEN);
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}

	/** Drops any connection and calls the given device. */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// This is set while the lock is still held, and the thread must take that lock before
		// reporting either outcome, so its report always comes after STATE_CONNECTING.
		setState(STATE_CONNECTING);
	}

	/** Sends the bytes to the connected device; does nothing when not connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the lookup is locked; the send runs outside the lock, so a slow write does not hold
		// up other calls.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// When the accept thread calls this, cancelling it closes only its server socket; the
		// accepted socket handed in here stays open.
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler
				.obtainMessage(GameboardResourceActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(GameboardResourceActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// The device-name message is queued before STATE_CONNECTED, so the handler already knows
		// the name when it sees the new state.
		setState(STATE_CONNECTED);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	/** Tells the handler what failed and listens again. */
	private void failed(String text) {
		Message msg = mHandler.obtainMessage(GameboardResourceActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(GameboardResourceActivity.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// start() cancels every thread and listens again, so any failure ends in STATE_LISTEN.
		start();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		public void run() {
			BluetoothSocket socket;
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
				socket = mServerSocket.accept();
			} catch (IOException e) {
				// This is also reached when cancel closes the server socket during accept, so a
				// cancelled listen ends quietly.
				return;
			} catch (SecurityException e) {
				return;
			}
			synchronized (BluetoothChatService.this) {
				// A call that arrives after the link is already connected is closed rather than
				// replacing the current link.
				if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
					connected(socket, socket.getRemoteDevice());
					return;
				}
			}
			close(socket);
		}

		void cancel() {
			close(mServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mSocket.connect();
			} catch (IOException e) {
				close(mSocket);
				failed("Unable to connect device");
				return;
			} catch (SecurityException e) {
				failed("Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				// This is cleared first so that cancelThreads in connected() does not close this
				// thread's socket, which the new ConnectedThread is about to use.
				mConnectThread = null;
			}
			connected(mSocket, mDevice);
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mIn;
		private OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				// read and write fail below
			}
		}

		public void run() {
			byte[] buffer = new byte[8192];
			while (true) {
				try {
					int bytes = mIn.read(buffer);
					if (bytes < 0) {
						throw new IOException("closed");
					}
					// The buffer is copied because the next read overwrites it while the handler
					// may still hold the message; arg1 gives how many bytes of the copy are valid.
					mHandler.obtainMessage(GameboardResourceActivity.MESSAGE_READ,
							bytes, -1, buffer.clone()).sendToTarget();
				} catch (IOException e) {
					synchronized (BluetoothChatService.this) {
						// A thread that has already been replaced or cancelled ends without a
						// report, so a deliberate disconnect is not shown as a lost connection.
						if (mConnectedThread != this) {
							return;
						}
					}
					failed("Device connection was lost");
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mOut.write(buffer);
				mHandler.obtainMessage(GameboardResourceActivity.MESSAGE_WRITE, -1,
						-1, buffer).sendToTarget();
			} catch (IOException e) {
				// the read loop reports the lost connection
			}
		}

		void cancel() {
			close(mSocket);
		}
	}
}
