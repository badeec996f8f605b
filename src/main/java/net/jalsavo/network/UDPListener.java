/*
 * Listens for JSON datagrams on UDP port 6346 on a background thread and replies to each sender on
 * that same port. Every loop pass binds a fresh reusable socket, receives one packet and hands its
 * text to didReceiveData, which stamps the sender IP and a time on the request. Announce messages
 * get an immediate NotifyViewer reply; preview and save requests are stored in shared fields and
 * posted to a main-thread Handler that calls the registered listener. The app answers later
 * through sendResponse, whose ProcessResponseTask builds the reply from the most recent stored
 * request, so a newer request replaces the one being answered.
 */
package net.jalsavo.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.jalsavo.bookjamstorybook.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPListener {
	
	/**
	 * Written by the caller's thread and read by the listener thread on every loop pass, so it is
	 * volatile.
	 */
	private volatile boolean isRun = false;
	private Context mContext = null;
	private Thread mThread = null;
	private ProcessResponseTask mResponseTask = null;
	
	private UDPNetworkEventListener mEventListener = null;
	
	private DatagramSocket mSocket;
	/**
	 * Volatile so stopToListen, on another thread, sees the socket the listener is blocked on and
	 * can close it.
	 */
	private volatile DatagramSocket mListenSocket;
	private DatagramPacket mPacket;
	/**
	 * The latest preview or save request, read by the Handler and by ProcessResponseTask; every
	 * such request overwrites it.
	 */
	private JSONObject mJSONObject;
	
	private Handler mHandler = null;
	private String resultString;
	private static final int MSG_DID_RECEIVE_DATA = 6444;
	/**
	 * Used both as the local bind port and as the destination port of every reply.
	 */
	private static final int SERVER_PORT = 6346;
	
	public interface UDPNetworkEventListener {
		void didReceiveBuilderResponse(JSONObject messageJsonResponse, boolean isSaved);
	}
	
	public UDPListener(Context context)
	{
		mContext = context;
		// Bound to the main looper so the event listener always runs on the UI thread, whichever
		// thread received the packet.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case MSG_DID_RECEIVE_DATA:
					// msg.obj carries the string "true" for a save request and "false" for a
					// preview; setEventListener must have been called before this point.
					if (msg.obj.equals("true")) {
						mEventListener.didReceiveBuilderResponse(mJSONObject, true);
					} else {
						mEventListener.didReceiveBuilderResponse(mJSONObject, false);
					}
					break;
				}
			}
		};
	}
	
	public void startToListen()
	{
		// Guard so a second call while running does not start a second listener thread.
		if (isRun == false) {
			isRun = true;
			mThread = new Thread(new Listener());
			mThread.start();
		}
	}
	
	public void stopToListen() {
		// Cleared first so the loop exits at its next check even if the interrupt and close below
		// land mid-iteration.
		isRun = false;
		if (mResponseTask != null) {
			// cancel(true) may interrupt a running task, but doInBackground checks isCancelled
			// only before it starts sending.
			mResponseTask.cancel(true);
		}
		// Nothing to interrupt when listening never started.
		if (mThread != null) {
			mThread.interrupt();
		}
		// An interrupt does not wake a thread blocked in receive(); closing its socket does.
		if (mListenSocket != null) {
			mListenSocket.close();
		}
	}
	
	public boolean isListen() {
		return isRun;
	}
	
	public void setEventListener(UDPNetworkEventListener listener) {
		mEventListener = listener;
	}
	
	public void didReceiveData(DatagramSocket socket, DatagramPacket packet, String messageString)
	{
		try {
			Log.i("***** UDP didReceiveData ", messageString);
			// Input that is not JSON, or has no "Type", throws JSONException and the message is
			// dropped by the catch below.
			JSONObject messageJsonRequest = new JSONObject(messageString);
			
			String messageType = messageJsonRequest.getString("Type");
			
			int index = packet.getAddress().toString().indexOf("/");
			String addressString = packet.getAddress().toString().substring(index + 1);
			
			messageJsonRequest.put("IPAddress", addressString);
			
			// Month name, day, year and 24-hour time, in the device's default locale.
			SimpleDateFormat s = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
			String timeStamp = s.format(Calendar.getInstance().getTime());
			messageJsonRequest.put("LastDate", timeStamp);
			
			byte[] newMessageBuffer = new byte[messageJsonRequest.toString().length()];
			try {
				newMessageBuffer = messageJsonRequest.toString().getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String newMessage = new String(newMessageBuffer, 0, newMessageBuffer.length);
			
			Log.i("***** UDP didReceiveData ", newMessage);
			
			// Announces are answered at once on the receiving socket, which sendNotifyViewer
			// closes.
			if (messageType.equals(mContext.getString(R.string.builder_message_anounce_builder))) {
				sendNotifyViewer(socket, packet, messageJsonRequest);
			} else {
				// Kept for ProcessResponseTask; a type that matches none of the branches below is
				// stored but never posted.
				mSocket = socket;
				mPacket = packet;
				mJSONObject = messageJsonRequest;
				
				if (messageType.equals(mContext.getString(R.string.builder_message_request_preview))
						|| messageType.equals(mContext.getString(R.string.builder_message_request_current_page_preview))) {
					Log.d("***** UDP didReceive Request Preview", "true");
					Message msg = new Message();
					msg.what = MSG_DID_RECEIVE_DATA;
					msg.obj = "false";
					mHandler.sendMessage(msg);
				} else if (messageType.equals(mContext.getString(R.string.builder_message_request_save_book))) {
					Message msg = new Message();
					msg.what = MSG_DID_RECEIVE_DATA;
					msg.obj = "true";
					mHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Echoes the announce's Token and Id; if either is missing, the JSONException is caught and
	 * false is returned without sending.
	 */
	public boolean sendNotifyViewer(DatagramSocket socket, DatagramPacket packet, JSONObject messageJsonResponse)
	{
		boolean result = false;
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("Type", "NotifyViewer");
			jsonResponse.put("Platform", "viewer_android");
			jsonResponse.put("OS", String.valueOf(android.os.Build.VERSION.SDK_INT));
			jsonResponse.put("Version", "2.1.3");
			jsonResponse.put("Name", android.os.Build.MODEL);
			jsonResponse.put("Token", messageJsonResponse.getString("Token"));
			jsonResponse.put("Id", messageJsonResponse.getString("Id"));
			
			// Send the response datagram
			byte[] messageBuffer = jsonResponse.toString().getBytes("UTF8");
			// Addressed to the sender's IP but to SERVER_PORT, not to the port the datagram came
			// from.
			DatagramPacket responseData = new DatagramPacket(messageBuffer, messageBuffer.length, packet.getAddress(), SERVER_PORT);
			
			String message = new String(messageBuffer, 0, messageBuffer.length);
			Log.d("***** SendNotifyViewer", message + ", " + packet.getAddress().toString());
			
			socket.send(responseData);
			
			socket.close();
			
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public boolean sendResponse(String result) {
		if (result != null) {
			resultString = result;
			// A new task per call; the result travels through the resultString field rather than
			// as a task argument.
			mResponseTask = new ProcessResponseTask();
			mResponseTask.execute();
		}
		// Returns false in every case, whether or not a task was started.
		return false;
	}
	
	private class Listener implements Runnable 
	{
		@Override
		public void run()
		{	 
			while (isRun == true) {
				
				DatagramSocket socket = null;
				try
				{
					// Address reuse must be set before the bind to let it share the port.
					socket = new DatagramSocket(null);
					socket.setReuseAddress(true);
					socket.bind(new InetSocketAddress(SERVER_PORT));
					mListenSocket = socket;
					// Stopped while this socket was being opened: stopToListen did not see it.
					if (!isRun) {
						socket.close();
					}
					socket.setBroadcast(true);
					
					// A datagram longer than 30000 bytes is cut to the buffer size;
					// packet.getLength reports how much was kept.
					byte[] message = new byte[30000];
					DatagramPacket packet = new DatagramPacket(message, message.length);
					
			        Log.i("***** UDP client: ", "starting, wait to receive");
			        
					socket.receive(packet);
					
					// Stop listening once the thread has been interrupted
					if (mThread.isInterrupted()) {
						break;
					}
					
			        Log.i("***** UDP client: ", "received");
			        
			        // Only the received length is decoded, so stale bytes left past it in the
			        // buffer are ignored.
			        String receivedText = new String(message, 0, packet.getLength(), "UTF-8");
			        
			        didReceiveData(socket, packet, receivedText);
			        
			        Log.i("***** UDP client message: ", receivedText);
			        
			        socket.close();
			        socket.disconnect();
				} catch (SocketException e) {
					// The port is taken (or the socket was closed by stopToListen): wait before
					// trying again rather than spin; an interrupt means listening has stopped.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						break;
					}
				} catch (IOException e) {
				} finally {
					// A failed receive or an interrupt leaves the port bound otherwise.
					if (socket != null) {
						socket.close();
					}
				}
		        
			}
		}
	}
	
	private class ProcessResponseTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			
			if (this.isCancelled()) {
				return null;
			}
			
			// mSocket is only a fallback: when the channel opens, the reply goes out on its fresh
			// unbound socket.
			DatagramSocket socket = mSocket;
			try {
				DatagramChannel channel = DatagramChannel.open();
				socket = channel.socket();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			DatagramPacket response = mPacket;
			
			// Used when the package lookup fails.
			String version = "1.0.0";
        	try {
        		PackageInfo i = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        		version = i.versionName;
        	} catch(PackageManager.NameNotFoundException nnfe) {
        		nnfe.printStackTrace();
        	}
			
			JSONObject jsonResponse = new JSONObject();
			try {
				jsonResponse.put("Platform", "viewer_android");
				jsonResponse.put("OS", Integer.toString(android.os.Build.VERSION.SDK_INT));
				jsonResponse.put("Version", version);
				jsonResponse.put("Name", android.os.Build.MODEL);
				jsonResponse.put("Token", mJSONObject.getString("Token"));
				jsonResponse.put("Id", mJSONObject.getString("Id"));
				jsonResponse.put("Result", resultString);
				
				// Save requests are detected here by the literal "RequestSaveBook", and their
				// reply carries Build.PRODUCT in place of the model name set above.
				if(mJSONObject.getString("Type").equals("RequestSaveBook")){
					jsonResponse.put("Type", "ResponseSaveBook");
					jsonResponse.put("Name", android.os.Build.PRODUCT);
				} else
					jsonResponse.put("Type", "PreviewResponse");
				
				// Send the response datagram
				byte[] messageBuffer = jsonResponse.toString().getBytes("UTF8");
				DatagramPacket responseData = new DatagramPacket(messageBuffer, messageBuffer.length, response.getAddress(), SERVER_PORT);
				
				String message = new String(messageBuffer, 0, messageBuffer.length);
				Log.d("***** SendPreviewResponse", message + ", " + response.getAddress().toString());
				
				socket.send(responseData);
				socket.close();
			}
			catch (Exception e){
				e.printStackTrace();
				// The channel opened above is closed on the error path too.
				socket.close();
			}
			
			return null;
		}
	}
}
