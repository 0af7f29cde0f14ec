/*
 * Bridges a pen's transport callbacks to the app. connect() picks a BLE, HID or SPP interface by
 * pen model and passes this object to it as the data listener, and onConnectState() forwards
 * connection changes to the connect listener and records them with setState(). Pen data callbacks
 * go through the notify methods, which keep the stroke state (sessionPending, penDown, last
 * pressure) and turn each call into a StreamEvent. A StreamQueue thread, started on demand,
 * delivers those events in order to the stream listener and holds them while no listener is set.
 * setStreamListener() reorders a waiting backlog so a new listener starts with pen info, and
 * destroy() unregisters the receiver, stops the thread and drops the singleton.
 */
package app.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.PGBLEInterface;
import com.rallavio.lib.streaming.hid.PGHIDManager;
import com.rallavio.lib.streaming.spp.PGSPPInterface;

import java.util.LinkedList;

/**
 * Connection details live in the inherited PenSession state (copyFrom, update, getState,
 * setState); the OnPenDataListener callbacks further down only forward to the notify methods.
 */
public class PenManager extends PenSession implements OnPenDataListener {
	
	/**
	 * Created lazily by getInstance() and set back to null by destroy(), so the next getInstance()
	 * builds a fresh manager.
	 */
	static PenManager instance = null;				///< Current Pen instance
	
	private Context context = null;			///< Context of Android Application 
	
	/**
	 * Created by enqueue() or by a CONNECTED state and nulled by stopQueueThread(); it is read and
	 * replaced under the this lock, so a null here just means the next event starts a new thread.
	 */
	private StreamQueue queueThread = null;
	
	/**
	 * While null, events stay queued and run() waits; setting it through setStreamListener()
	 * releases them.
	 */
	private PenListener streamListener = null;
	
	/**
	 * penDown tracks an open stroke; sessionPending means the next coordinate starts a stroke. Pen
	 * up, disconnect and a new connection set sessionPending back to true.
	 */
	private boolean penDown = false;
	private boolean sessionPending = true;
	
	/**
	 * Last pressure enqueued; while the pen is down it replaces a zero pressure in notifyCoord().
	 */
	private byte pressure = 0;

	/**
	 * Set by the first coordinate after resetStreamListener() and cleared there again; it only
	 * decides whether the new-session log line is written.
	 */
	private boolean sessionNotified = false;
	/**
	 * Static, so the transport chosen by the last connect() is shared by every manager and
	 * survives destroy() of one of them.
	 */
	static PGPenInterface penInterface = null;

	/**
	 * Subtracted from each coordinate in notifyCoord() when either is non-zero.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	
	/**
	 * While true, an ADP_612 connect returns CMD_OK without sending a request; cleanupInfo()
	 * clears it.
	 */
	boolean sppBusy = false;
	
	private BluetoothAdapter bluetoothAdapter = null;
	
	boolean connectionAlarm = false;
	
	int state = 1;
	
	/**
	 * Set by connect() once the address passes its checks, even when the state then refuses the
	 * request; cleanupInfo(true) clears it.
	 */
	PenInfo targetInfo = null;
	
	/**
	 * While true, connect() reports DEVICE_BUSY and onConnectState() ignores DISCONNECTED.
	 */
	boolean connectPending = false;

	/**
	 * The last connect request's flag and value, for the connect that AclReceiver issues once the
	 * old link drops.
	 */
	boolean connectMode = false;
	int connectOption = 0;

	/**
	 * The only receiver this class registers; the constructor registers it with intentFilter and
	 * destroy() unregisters it.
	 */
	BroadcastReceiver stateReceiver = new AclReceiver(this);
	Object stateLock = new Object();
	private BroadcastReceiver bondReceiver = new DiscoveryFinishedReceiver(this);
	private Object aclLock = new Object();
	private BroadcastReceiver aclReceiver = new BondReceiver(this);
	
	/**
	 * Holds four actions: adapter state changes, ACL connected, ACL disconnected and bond state
	 * changes.
	 */
	private IntentFilter intentFilter ;

	private boolean flagSession = false;
	
	private byte penMode = 0;

	/**
	 * Last pen info from notifyPenInfo(); prepareNext() builds a PenInfoEvent from these for a
	 * listener that joins mid-stream.
	 */
	private String penSerial;
	private String penName2;
	private short vendorId2;
	private short productId2;
	
	/**
	 * False until the first pen info of a connection; notifyPenInfo() uses the change to tell the
	 * connect listener CONNECTED once, and disconnects reset it.
	 */
	boolean gotNewSession = false;
	
	BluetoothDevice currentDevice = null;
	
	boolean flagPen = false;
	/**
	 * Set by connect(); while null, onConnectState() returns before setState() for CONNECTED,
	 * CONNECTING and the default states.
	 */
	private PenConnectListener connectListener;
	/**
	 * Set by setOpMode(); onPenModeChanged() forwards pen mode changes to it.
	 */
	private PenStatusListener modeListener;
	
	/**
	 * Synchronized on the class, so two first callers cannot create two instances. The context is
	 * used only when creating; later calls ignore it but still log the device's manufacturer and
	 * model.
	 */
	public static synchronized PenManager getInstance(Context context)
	{
		if (instance == null) {
			instance = new PenManager(context);
		}
		String manufacturerName = Build.MANUFACTURER;
		String modelName = Build.MODEL;
		LOG.d("PenManager", "PEN:SYSINFO - manufacturer ----> " + manufacturerName);
		LOG.d("PenManager", "PEN:SYSINFO - model ----> " + modelName);
		return instance;		
	}
	
	/**
	 * Registers the Bluetooth receiver as soon as the object is built, so each construction adds a
	 * registration that destroy() must undo. getDefaultAdapter() returns null on a device without
	 * Bluetooth.
	 */
	public PenManager(Context context)
	{
		this.context = context;

		intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		this.context.registerReceiver(stateReceiver, intentFilter);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Reads or starts the thread under the this lock, then offers outside it, so only the queue
	 * lock is held while adding. After stopQueueThread() the next event starts a new thread; the
	 * result is offer()'s.
	 */
	private boolean enqueue(StreamEvent e) 
	{
		StreamQueue q;
		synchronized (this) {
			if (queueThread == null) {
				startQueueThread();
			}
			q = queueThread;
		}
		return q.offer(e);
	}
	
	/**
	 * Synchronized, so it is a no-op when enqueue() and onConnectState() both reach it; enqueue()
	 * already holds the same reentrant lock.
	 */
	private synchronized void startQueueThread() 
	{
		LOG.e("PenManager", "[StreamQueue]==========================================");
		LOG.e("PenManager", "[StreamQueue] QueueThreadStart() ");
        if(queueThread != null){
        	LOG.e("PenManager", "[StreamQueue] queueThread is exsited "+ queueThread.getId() + " this --> " +  this);            	
        	return;
        }
        
        queueThread = new StreamQueue();
        LOG.e("PenManager", "[StreamQueue] SetManager() " + this);
        
        queueThread.setName(queueThread.getClass().getSimpleName());
        LOG.e("PenManager", "[StreamQueue]                                         =");
        LOG.e("PenManager", "[StreamQueue] Create queueThread: " + queueThread.getId() + " this --> " +  this);
        LOG.e("PenManager", "[StreamQueue]                                         =");
        LOG.e("PenManager", "[StreamQueue]==========================================");
        queueThread.start();
	}
	
	/**
	 * Single consumer thread; queue is guarded by its own monitor, and run() is the only code here
	 * that waits on it, so each notify() wakes run().
	 */
	private final class StreamQueue extends Thread 
	{
		private LinkedList queue = new LinkedList();
		/**
		 * Written by stopThread() under the queue lock; run() tests it at the top of each pass and
		 * exits when it is set.
		 */
		private boolean stopped = false;
		
		public final void stopThread() 
		{
			try {
	             synchronized (queue) {
	                 LOG.e("PenManager", "[[StreamQueue]] stopThread");
	                 // Set under the lock and notified so that a waiting run() wakes, sees stopped
	                 // and exits; join() then waits for that. Exceptions are swallowed. A listener
	                 // that stops the queue (the board opening a page on pen up) runs on this
	                 // thread, which then ends after it returns instead of waiting for itself.
	                 stopped = true;
	                 queue.notify();
	             }
	             if (currentThread() != this) {
	                 super.join();
	             }
			 } catch (Exception e) {
			 }
		}

		/**
		 * Adds a new <code>StreamEvent</code> into the queue
		 * for being delivered to the listener given to
		 * setStreamListener(). A disconnect event arriving while no
		 * listener is set and fewer than two events are queued
		 * clears the queue instead.
		 */
		public final boolean offer(StreamEvent e)
		{
			synchronized (queue) {
				// Example: with no listener and one pen-up queued, a disconnect clears the queue,
				// drops the disconnect itself and returns true; with two or more queued it is
				// added like any other event.
				if (e.getType() == 20 && streamListener == null && queue.size() < 2) {
					queue.clear();
				} else {
					if (queue.add(e)) {
						// Wakes run() if it is waiting on the empty queue or on a missing
						// listener.
						queue.notify();
						return true;
					}
					return false;
				}
			}
			return true;
		}

		/**
		 * Called by setStreamListener() before wakeUp(); its result is ignored there. It trims and
		 * reorders the backlog so the new listener starts with pen info.
		 */
		public final boolean prepareNext()
		{
			synchronized (queue) {
				if (!queue.isEmpty()) {
					LOG.w("PenManager", "startup: ");
					LOG.w("PenManager", "startup: QueueThread::Wakeup START *****************");
					Object entry = queue.poll();
					StreamEvent e;
					// Polls until the first event that is not pen-up, disconnect or no-coord; if
					// all are dropped the queue ends empty and false is returned. Example:
					// [pen-up, disconnect] becomes [] and returns false.
					while ( true ) {
						e = (StreamEvent) entry;
						if (e == null) {
							LOG.w("PenManager", "startup: QueueThread::Wakeup END ******************");
							LOG.w("PenManager", "startup: ");
							return false;
						} else {
							// drop leading pen-up, disconnect and no-coord events
							if (e.getType() == 4 || e.getType() == 20 || e.getType() == 5) {
								entry = queue.poll();
								continue;
							}
						}
						break;
					}

					// The kept event goes back to the front, so nothing but the dropped leading
					// events is lost.
					queue.addFirst(e);
					// A leading pen info stays first; true only when more than two events are
					// queued, otherwise false with the queue unchanged.
					if (e.getType() == 1) {
						if (queue.size() > 2)
							return true;
					} else if (e.getType() == 2) {
						// Before a leading pen-down the saved pen info is inserted, giving [info,
						// down, ...].
						queue.addFirst(new PenInfoEvent( System.currentTimeMillis(), vendorId2, productId2, penSerial , penName2, penMode));
						return true;
					} else if (e.getType() == 3) {
						// A leading coordinate means the stroke start was missed: pen-down with
						// flag 0 then pen info are pushed to the front, giving [info, down, coord,
						// ...].
						queue.addFirst(new PenDownEvent((byte) 0));

						queue.addFirst(new PenInfoEvent( System.currentTimeMillis(), vendorId2, productId2, penSerial , penName2, penMode));
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * The two checks can notify twice, which only wakes run() once more; run() rechecks its
		 * conditions after each wake.
		 */
		public final void wakeUp()
		{
			synchronized (queue) {
				if (!queue.isEmpty()) {
					LOG.e("PenManager", "[StreamQueue] wake up!!!");
					queue.notify();
				}
				if ( streamListener != null) {
					LOG.e("PenManager", "[StreamQueue] wake up!!!");
					queue.notify();
				}
			}
		}
		
		/**
		 * <code>StreamQueue</code>'s main loop. Delivers queued
		 * <code>StreamEvent</code> objects to the listener and waits
		 * while the queue is empty or no listener is set. A disconnect
		 * event is held back until the queue has drained.
		 */
		public final void run() 
		{
			LOG.i("PenManager", "[StreamQueue] ===========================================");
			LOG.i("PenManager", "[StreamQueue] StreamingQueue's Run() ---- started");
			StreamEvent pendingDisconnect = null;
			long writeTime = 0;
			boolean lastMessage = false;
			while (!stopped) {
				// Checked without the lock first and again under it, since resetStreamListener()
				// or another thread may change either in between.
				if ( !queue.isEmpty() && streamListener != null) {
					StreamEvent ce;
					synchronized (queue) {
						if ( streamListener != null && !queue.isEmpty() ) {
							ce = (StreamEvent)queue.poll();
							// On one device model a pen-up is delivered at least 60 ms after the
							// previous event was taken. Example: previous taken at 1000 ms, pen-up
							// at 1020 ms, so it sleeps 40 ms; the sleep holds the queue lock, so
							// offer() blocks meanwhile.
							if (android.os.Build.MODEL.equals("KA-E410W") && ce.getType() == 4) {
								long loopTime = System.currentTimeMillis() - writeTime;
								if ( loopTime < 60 ) {
									try {
										Thread.sleep(60 - loopTime);
									} catch (InterruptedException e) {
									}
								}
							}
							writeTime = System.currentTimeMillis();
						} else {
							ce = null;
						}
					}
					// Dispatch runs outside the queue lock so producers can keep enqueuing while
					// the listener works, and a listener may stop the queue from here.
					if ( ce != null ) {
						// A disconnect is held rather than delivered, so events queued before it
						// reach the listener first; a later disconnect replaces it, so only one is
						// delivered.
						if (ce.getType() == 20 ) {
							lastMessage = true;
							pendingDisconnect = ce;
							continue;
						}
						ce.dispatch(streamListener);
					}
				} else {
					synchronized (queue) {
						// The queue is empty (or no listener is set) here, so a held disconnect
						// goes out once a listener exists, just before waiting.
						if ( pendingDisconnect != null && streamListener != null && lastMessage ) {
							LOG.e("PenManager", "debug: Notify Pending disconnect event!!!");
							pendingDisconnect.dispatch(streamListener);
							pendingDisconnect = null;
						}
						try {
							// wait() releases the queue lock; offer(), wakeUp() and stopThread()
							// notify, and the loop rechecks stopped and the queue after any wake.
							queue.wait();
						} catch ( InterruptedException e ) {
							// don't care
						}
					}
				}
			}
			LOG.i("PenManager", "[StreamQueue]#### Exited DOTStreamigManager Service Thread!!!");				
			LOG.i("PenManager", "[StreamQueue]");
		}
		
	}
	
	///////////   Stream Event Classes
	
	private abstract class StreamEvent
	{
		/**
		 * Type codes the queue branches on: 1 pen info, 2 pen-down, 3 coordinate, 4 pen-up, 5
		 * no-coord, 20 disconnect.
		 */
		protected abstract int getType();
		
		/**
		 * The listener's return value is passed back, but run() ignores it.
		 */
		protected abstract int dispatch(PenListener l);
	}
	
	private final class PenInfoEvent extends StreamEvent 
	{
		private long time;
		private short vendorId;
		private short productId;
		private String serial;
		private String name;
		private byte mode;
		PenInfoEvent(long time, short vendorId,short productId, String serial, String name, byte mode) 
		{
			this.time = time;
			this.vendorId = vendorId;
			this.productId = productId;
			this.serial = serial;
			this.name = name;
			this.mode = mode;
		}
		
		protected final int getType() 
		{
			return 1;
		}
		
		protected final int dispatch(PenListener l) 
		{
			return l.onPenFound(time, vendorId, productId, serial, name, mode);
		}
	}
	
	private final class PenDownEvent extends StreamEvent 
	{
		private byte flag;
		PenDownEvent( byte flag )
		{
			this.flag = flag;
		}
		
		protected final int getType() 
		{
			return 2;
		}
		
		protected final int dispatch(PenListener l) 
		{
			return l.onPendown(flag);
		}
	}
	
	private final class PenUpEvent extends StreamEvent 
	{
		private byte flag;
		PenUpEvent(byte flag) {
			this.flag = flag;
		}
		
		protected final int getType() 
		{
			return 4;
		}
		
		protected final int dispatch(PenListener l) 
		{
			return l.onPenup(flag);
		}
	}
	
	
	private final class CoordEvent extends StreamEvent
	{
		private long time;
		private long pageAddress;
		private short x;
		private short y;
		private byte pressure;
		private byte mode;
		private boolean flag;
		CoordEvent( long time, long pageAddress, short x, short y, byte pressure, byte mode, boolean flag)
		{
			this.time = time;
			this.pageAddress = pageAddress;
			this.x = x;
			this.y = y;
			this.pressure = pressure;
			this.mode = mode;
			this.flag = false;
		}
		
		protected final int getType() 
		{
			return 3;
		}
		
		protected final int dispatch(PenListener l) 
		{
			return l.onCoord(time, pageAddress, x, y, pressure, mode, flag);
		}
	}
	
	private final class NoCoordEvent extends StreamEvent 
	{
		private short seq;
		private byte flag;
		NoCoordEvent( short seq, byte flag) {
			this.seq = seq;
			this.flag = flag;
		}
		
		protected final int getType() 
		{
			return 5;
		}
		
		protected final int dispatch(PenListener l) 
		{
			return l.onNoCoord(seq, flag);
		}
	}

	private final class DisconnectEvent extends StreamEvent
	{
		protected final int getType()
		{
			return 20;
		}

		/**
		 * Only logs the listener and returns its getState(); the queue treats this event as the
		 * end of a stream.
		 */
		protected final int dispatch(PenListener l) 
		{
			LOG.d("PenManager", "[StreamQueue] Delivery disconnect :20 EventListener: " + l.toString() );
			return l.getState();
		}
	}
	
	// ##################################
	
	/**
	 * Handles a requested or lost BT connection: notifies the
	 * connect listener and enqueues a DisconnectEvent.
	 */
	final int handleDisconnected()
	{
		LOG.e("PenManager", "PEN:CONNECT:DEBUG: - onCbDisconnected() ----------------------");
		// Set before the listener hears it, so a connect that the listener's prompt starts finds
		// the pen disconnected.
		setState(ConnectState.STATE_DISCONNECTED);
		if(connectListener != null) {
			connectListener.onConnectState(ConnectState.STATE_DISCONNECTED, ConnectFailReason.REASON_SOCKET_ERROR);
		}
		sessionPending = true;
		gotNewSession = false;
		// Starts a queue thread if none exists, so the disconnect is delivered after anything
		// still queued.
		enqueue(new DisconnectEvent());
		return 0;
	}
	
	public int notifyCoord(long time, long pageAddress, short x, short y , byte pressure, byte mode)
	{
		// First coordinate of a stroke: if no pen-down was reported, a pen-down carrying the
		// coordinate's mode is enqueued first.
		if (sessionPending) {
			if (!penDown) {
				enqueue(new PenDownEvent(mode));
				penDown = true;
			}
			sessionPending = false; // Invalidate new session
		}

		boolean sessionNotified = this.sessionNotified; // Save flag value
		
		// Compound assignment narrows back to short. Example: x 100 with offsetX 30 gives 70.
		if (offsetX != 0 || offsetY != 0) {
			x -= offsetX;
			y -= offsetY;
		}
		
		// Remember the first non-zero pressure
		if ( this.pressure == 0 && pressure > 0 ) {
			this.pressure = pressure;
		}

		// Zero pressure while the pen is down repeats the last pressure. Example: pressures 40, 0,
		// 55 in one stroke are enqueued as 40, 40, 55.
		if (penDown && pressure == 0) {
			pressure = this.pressure;
		}
		this.pressure = pressure;
		enqueue(new CoordEvent(time, pageAddress, x, y, pressure, mode, false));

		// Log the new session once per stream listener
		if (!sessionNotified) {
            if (!this.sessionNotified) {
				LOG.w("PenManager", "PGSDK:RSP - notifyNewSession() - notify" );
				this.sessionNotified = true;
			} else {
				LOG.w("PenManager", "PGSDK:RSP - notifyNewSession() - skipped" );			
			}
		}
		flagSession = true;
		return 0;
	}
	
	public int notifyNoCoord(short seq, byte flag) 
	{
		enqueue(new NoCoordEvent(seq, flag));
		return 0;
	}
	
	public int notifyPenInfo(long time, short vendorId, short productId, String serial, String name, byte mode) 
	{
		// Captures whether pen info was already seen on this connection before marking it seen.
		boolean identified = gotNewSession;
		gotNewSession = true;
		
		penSerial = serial;
		penName2 = name;
		vendorId2 = vendorId;
		productId2 = productId;
		penMode = mode;
		
		// The serial goes to firmwareVersion, the name the pen reports to penName; the pin code
		// and the connected model stay.
		update(getMacAddress(), penSerial, vendorId, productId, getDeviceName(), null, name, null, mode);

		// Queued for the stream listener like coordinates; the saved fields above also let
		// prepareNext() replay it.
		enqueue(new PenInfoEvent(time, vendorId, productId, serial, name, mode));

		// The connect listener hears CONNECTED with the connection's first pen info, so the pen's
		// serial is known when the pen is saved.
		if (!identified && getState() == ConnectState.STATE_CONNECTED && connectListener != null) {
			connectListener.onConnectState(ConnectState.STATE_CONNECTED, ConnectFailReason.REASON_NONE);
		}
		return 0;
	}
	
	public int notifyPenDown( byte flag )
	{
		penDown = true;
		// A pen down inside an open stroke first closes it with a pen up. penDown is then set again,
		// so the next coordinate opens the stroke without enqueuing another pen-down.
		if ( !sessionPending ) {
			flagSession = false;
			sessionPending = true;
			penDown = false; 
			PenUpEvent ue = new PenUpEvent(flag);
			enqueue(ue);
		}
		// Set again after any pen-up above, so the stroke that follows counts as down.
		penDown = true;
		enqueue(new PenDownEvent(flag));
		return 0;
	}
	
	public int notifyPenUp(byte flag)
	{
		// Closes the stroke: the next coordinate starts a new one, and with penDown false a zero
		// pressure is not replaced.
		flagSession = false; 
		sessionPending = true;
		penDown = false;
		PenUpEvent ue = new PenUpEvent(flag);
		
		// Enqueue pen up event
		enqueue(ue);
		return 0;
	}
	
	/**
	 * Ends a queued connect once it is issued; with clearTarget the target pen is dropped too.
	 */
	void cleanupInfo(boolean clearTarget)
	{
		sppBusy = false;
		if (clearTarget) {
			targetInfo = null;
		}
	}

	/*
	 * Cancels a pending connection request.
	 */
	public void cancelConnect() 
	{
		LOG.d("PenManager", "PGSDK:CMD - penCancelConnect()");
		// Uses the static transport; disconnect() calls this while a connect is still in progress.
		penInterface.penCancelReq();
	}
	
	public ConnectResult connect(PenInfo penInfo, PenConnectListener connectListener, boolean autoReconnect, int penConfig)
	{
		LOG.d("PenManager", "PEN:CONNECT:CONN - penConnect() - BT Address: " + penInfo.macAddress);
		LOG.d("PenManager", "PEN:CONNECT:CONN - penConnect() - Pen Type  : " + penInfo.penModel.toString());
		
		// The listener is stored before the address checks so that their failures are reported to
		// it.
		if(connectListener == null) 
		{
			return ConnectResult.CMD_FAILED_INVALID_PARAMETERS;
		}
		
		this.connectListener = connectListener;
		
		if (penInfo.macAddress == null) 
		{
			this.connectListener.onConnectState(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_INVALID_ADDRESS);
			return ConnectResult.CMD_FAILED_INVALID_PARAMETERS;
		}
		
		// Reported to the listener as INVALID_ADDRESS, but the return value is PEN_IS_NOT_READY.
		if (penInfo.macAddress.equals("00:00:00:00:00:00"))
		{
			this.connectListener.onConnectState(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_INVALID_ADDRESS);
			return ConnectResult.CMD_FAILED_PEN_IS_NOT_READY;
		}

        targetInfo = penInfo;

		// CONNECTING and CONNECTED return failures without telling the listener; DISCONNECTING or
		// a pending connect tells it DEVICE_BUSY yet returns CMD_OK; BONDING drops the request
		// with CMD_OK.
		if( getState() == ConnectState.STATE_CONNECTING)
		{
			LOG.e("PenManager", "PEN:CONNECT:CONN - penConnect() - Current State : " + getState() + " so skipped connect request.");
			return ConnectResult.CMD_FAILED_PEN_IS_NOW_CONNECTING;
		}
		else if( getState() == ConnectState.STATE_CONNECTED)
		{
			LOG.e("PenManager", "PEN:CONNECT:CONN - penConnect() - Current State : " + getState() + " so skipped connect request.");
			return ConnectResult.CMD_FAILED_PEN_IS_ALREADY_CONNECTED;
		}
		else if( getState() == ConnectState.STATE_DISCONNECTING || connectPending )
		{
			LOG.d("PenManager", "PEN:CONNECT - penConnectReq() is pending since ACL is connected " + getState());
			this.connectListener.onConnectState(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_DEVICE_BUSY);
			return ConnectResult.CMD_OK;
		}
		else if( getState() == ConnectState.STATE_BONDING )
		{
			LOG.d("PenManager", "PEN:CONNECT - penConnectReq() is discard. now bonding is on going " + getState());
			return ConnectResult.CMD_OK;
		}

		// Only a request that passes the checks overwrites the session and the saved reconnect
		// flag and option.
		copyFrom(penInfo);
		connectMode = autoReconnect;
		connectOption = penConfig;
		// BLE and SPP pass autoReconnect through, HID always passes false. Exceptions from a
		// request are printed and CMD_OK is still returned; a model without a case sends nothing.
		switch(penInfo.penModel) {
		case ADP_611:
            penInterface = PGBLEInterface.GetInstance(this.context);
            try {
            	penInterface.penConnectReq(penInfo.macAddress, this, autoReconnect, penConfig);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            break;
		case ADP_601:
            penInterface = PGHIDManager.GetInstance(this.context);
            try {
            	penInterface.penConnectReq(penInfo.macAddress, this, false, penConfig);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            break;

        case ADP_612:
            penInterface = PGSPPInterface.GetInstance(context);
            if( !sppBusy ) {
                try {
                    penInterface.penConnectReq(penInfo.macAddress, this, autoReconnect, penConfig);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
            	return ConnectResult.CMD_OK;
            }
            break;
        }
		return ConnectResult.CMD_OK;
	}
	
	public void disconnect() 
	{
		LOG.d("PenManager", "PEN:CONNECT:DISC - ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		LOG.d("PenManager", "PEN:CONNECT:DISC - penDisconnect() current State: " + getState());
		if (penInterface == null)
		{
			return;
		}
		// Nothing is sent when already disconnected, failed or disconnecting; a connect in
		// progress is cancelled first and then disconnected as well.
		if (getState() == ConnectState.STATE_DISCONNECTED) 
		{
			return;
		} 
		else if (getState() == ConnectState.STATE_CONNECT_FAILED)
		{
			return;
		}
		else if (getState() == ConnectState.STATE_DISCONNECTING) 
		{
			return;
		} 
		else if (getState() == ConnectState.STATE_CONNECTING) 
		{
			cancelConnect();
		}

		// DISCONNECTING holds until STATE_DISCONNECTED arrives through onConnectState(). It is set
		// before the request, since the pen's thread may report the disconnect before it returns.
		setPenState(ConnectState.STATE_DISCONNECTING);
		if (connectListener != null) {
			connectListener.onConnectState(ConnectState.STATE_DISCONNECTING, ConnectFailReason.REASON_NONE);
		}
		// Cleared so the next connection's first pen info counts as new.
		gotNewSession = false;
		penInterface.penDisconnectReq();
	}
	
	public ConnectState getState2()
	{
		return getState();
	}
	
	/**
	 * The option argument is not used; the request goes to the last chosen transport.
	 */
	public CommandResult resumeStream(StreamOption option) 
	{
		LOG.i("PenManager", "PGSDK:CMD - penResumeStream() ");
		if (penInterface == null) 
		{
			return CommandResult.PEN_IS_NOT_READY;
		}
		penInterface.penResumeStream();
		return CommandResult.CMD_OK;
	}
	
	public boolean setOpMode(byte mode, PenStatusListener modeListener) 
	{
		LOG.d("PenManager", "PGSDK:CMD - penSetOpMode() - " + mode);
		if (penInterface == null) 
		{
			return false;
		}
		// Only modes 0 and 1 are sent; true means the request went out, and the result arrives
		// through onPenModeChanged().
		if (!(mode == 0x01 || mode == 0x00)) {
			LOG.e("PenManager", "PGSDK:CMD - penSetOpMode() - invalid operation mode.");
			return false;
		}
		this.modeListener = modeListener;
		penInterface.penSetOpMode(mode);
		
        return true;
	}

	public void setPenState(ConnectState state)
	{
		LOG.i("PenManager", "PGSDK:CMD - penSetPenState() ");
	    setState(state);
	}

	/**
	 * Delivery pauses but events keep queuing; clearing sessionNotified lets the next listener's
	 * first coordinate log again.
	 */
	public void resetStreamListener() 
	{
		LOG.d("PenManager", "PGSDK:CMD - resetPenStreamListener()" );
		streamListener = null;
		sessionNotified = false;
	}

	public void setStreamListener(PenListener l, String who) 
	{
		LOG.d("PenManager", "PGSDK:CMD - setPenStreamListener() " + who );
		// Set before wakeUp() so the woken run() sees it; with no thread yet, the next event
		// starts one.
		streamListener = l;

		// Jump Start Queue
		StreamQueue q;
		synchronized (this) {
			q = queueThread;
		}
		if (q != null) 
		{
			q.prepareNext();
			q.wakeUp();
		}
	}
	
	/**
	 * Stops the queue thread; the next event starts a new one.
	 */
	public void stopQueueThread()
	{
		// The null test outside the lock is rechecked under it; stopThread() runs outside the lock
		// so its join does not hold the lock that enqueue() needs.
		if (queueThread != null) 
		{
			StreamQueue q;
			synchronized (this) {
				q = queueThread;
				queueThread = null;
			}
			if (q != null) {
				q.stopThread();
			}
			LOG.e("PenManager", "[StreamQueue]=====================================");
			LOG.e("PenManager", "[StreamQueue]                                    =");
			LOG.e("PenManager", "[StreamQueue] stop queueThread:                  =");
			LOG.e("PenManager", "[StreamQueue]                                    =");
			LOG.e("PenManager", "[StreamQueue]=====================================");
		}
	}

	public void destroy() 
	{
		// A second call after instance is cleared does nothing.
		if (instance == null) 
		{
			return;
		}
		LOG.e("PenManager", "PEN:CONNECT - ++++++++++++++++++++++++++++++++++++++++++++++++");
		LOG.e("PenManager", "PEN:CONNECT - +                                              +");
		LOG.e("PenManager", "PEN:CONNECT - +          fianlize PenStreamManger            +");
		LOG.e("PenManager", "PEN:CONNECT - +                                              +");
		LOG.e("PenManager", "PEN:CONNECT - ++++++++++++++++++++++++++++++++++++++++++++++++");
		try {
			// Unregistering a receiver that is not registered throws, so failures are only logged.
			context.unregisterReceiver(stateReceiver);
		} catch (Exception e) {
			LOG.e("PenManager", "PEN:CONNECT - finalize exception --> " + e.getMessage());
		}
		
		if (penInterface != null) 
		{
            penInterface.destroy();
		}

		stopQueueThread();
		// The static penInterface is not cleared; the next getInstance() builds a new manager.
		instance = null;
	}
	
	@Override
	public int OnHoverModeChanged(byte mode) 
	{
        LOG.d("PenManager", ">>>>>>>>>>>>>>>>>>> OnHoverModeChanged ");
		return 0;
	}

	/**
	 * The sleep, connection alarm and sound callbacks below only return 0.
	 */
	@Override
	public int OnSleepNotification() 
	{
		return 0;
	}

	@Override
	public int OnSleepNotificationError() 
	{
		return 0;
	}

	@Override
	public int OnSleepNotificationStatus(boolean aIsEnabled) 
	{
		return 0;
	}

	@Override
	public int onBatteryStatus(int batteryLevel)
	{
        // Only logged; the level is not passed on.
        LOG.i("PenManager", "PGSDK:RSP - onBatteryStatus() - " + batteryLevel +" %");
		return 1;
	}

    /*
	 * Connection state callback.
	 * Forwards state changes to the connect listener,
	 * handles disconnection and, once connected, starts the
	 * queue thread and the pen info request.
	 */
	@Override
	public int onConnectState(ConnectState connState, ConnectFailReason errCause)
	{
		switch( connState ) {
			case STATE_NONE:
				break;

			case STATE_CONNECTED:
				LOG.w("PenManager", "PEN:CONNECT:DEBUG - onCbConnected()");
				
				// A repeated CONNECTED returns before starting another retry thread.
				if( getState() == ConnectState.STATE_CONNECTED) {
					LOG.e("PenManager", "PEN:CONNECT:DEBUG - already connected!!!");
					return 0;
				}
	
				// Started before the pen info request so the answer has a consumer.
				startQueueThread();
	
				LOG.d("PenManager", "PGSDK:CMD - penNewSessionReq()" );
				if( this.penInterface != null ) {
					LOG.d("PenManager", "PGSDK:CMD:PEN_INFO:DEBUG - penNewSessionReq() - mbGotNewSession? " + gotNewSession);
					// Runs on its own thread with this manager, only when a transport has been
					// chosen.
					Thread penInfoRetry = new Thread(new PenInfoRetryTask(this));
					penInfoRetry.start();
				}
				
				CommandResult cmdResult = CommandResult.CMD_OK;
	
				// Reset so the first coordinate after connecting is preceded by a pen-down.
				sessionPending = true;
				penDown = false;
				
				// Without a connect listener this returns before setState(), so getState() does
				// not become CONNECTED. The listener hears it from notifyPenInfo().
				if( this.connectListener == null ){
					return 0;
				}
	
				setState(connState);
				break;
			case STATE_DISCONNECTED:
				// While a connect is pending a drop is ignored; otherwise handleDisconnected()
				// notifies and queues, and the state is set again here.
				if (!connectPending) {
					handleDisconnected();
					setState( connState );
				}
				break;
			case STATE_CONNECTING:
	            if( this.connectListener == null ){
	                return 0;
	            }
	
				// notify the host, if a callback was provided
				this.connectListener.onConnectState(connState, errCause);
				setState(connState);
				break;
			// Other states (for example connect failed, disconnecting or bonding) go to the
			// listener first and are then recorded.
			default:
				if( this.connectListener == null ){
					return 0;
				}
	
				this.connectListener.onConnectState(connState, errCause);
				setState( connState );
				return 0;
		}
		
		return 0;
	}

	@Override
	public int onConnectionAlarmStatus(boolean alarmStatus)
	{
		return 0;
	}

	@Override
	public int onCoord(long time, long pageAddress, short x, short y, byte pressure , byte pentip, boolean force)
	{
		// The pentip value is passed as the mode, and force is dropped.
		notifyCoord( time, pageAddress, x, y, pressure, pentip );
		return 1;
	}

	@Override
	public int onMemoryCleared()
	{
		LOG.i("PenManager", "PGSDK:RSP - onMemoryCleared()" );
		return 0;
	}

	@Override
	public int onMemoryUsed(int memoryUsage)
	{
		LOG.i("PenManager", "PGSDK:RSP - onMemoryUsed() - " + memoryUsage +" %");
		return 1;
	}

	@Override
	public int onNoCoord(short time, byte pentip)
	{
		// The short value reported as time is passed on as the sequence number.
		notifyNoCoord(time, pentip);
		return 1;
	}

	@Override
	public int onPenInfo( long time, short vendorId, short productId, String PenSerial, String Name, byte Mode )
    {
        LOG.i("PenManager", "PGSDK:RSP:DEBUG - onPenInfo() - PenSerial: "+ PenSerial + " nVid: " + vendorId + " nPid: " + productId );
		notifyPenInfo( time, vendorId, productId, PenSerial, Name, Mode);
		return 1;
	}

	@Override
	public int onPenModeChanged(short mode)
	{
        LOG.i("PenManager", "PGSDK:RSP - onPenModeChanged() mode --> " + mode);
        if (this.modeListener != null) {
        	// Only a listener given to setOpMode() hears the change.
        	this.modeListener.onPenStatus(mode);
        }
        return 0;
	}

	@Override
	public int onPendown(byte pentip)
	{
		notifyPenDown(pentip);
		return 1;
	}

	@Override
	public int onPenup(byte pentip)
	{
		notifyPenUp(pentip);
		return 1;
	}

	@Override
	public int onSleepConnectStatus(byte aSleepConnectStatus, short aRemainingTime)
	{
		return 0;
	}

	@Override
	public int onSleepIdleStatus(byte aSleepIdleStatus, short aRemainingTime)
	{
		return 0;
	}

	@Override
	public int onSoundStatus(byte volume, byte flashDuration)
	{
		return 0;
	}

	@Override
	public int onStreamPaused()
	{
		// Pause and resume are only logged; the queue keeps running.
		LOG.i("PenManager", "PGSDK:RSP - onStreamPaused()");
		return 0;
	}
	
	@Override
	public int onStreamResumed()
	{
		LOG.i("PenManager", "PGSDK:RSP - onStreamResumed()" );
		return 0;
	}

}
