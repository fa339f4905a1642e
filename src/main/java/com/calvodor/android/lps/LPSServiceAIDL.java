/*
 * Binder interface between LPS and the push service. On the client, Stub.asInterface wraps the
 * binder in Proxy, whose methods write an interface token and the arguments into a Parcel and call
 * transact with a fixed code. On the service side, a Stub subclass receives them in onTransact,
 * which checks the token, reads the arguments in the same order and calls the real method. The
 * transaction codes and the argument order must match on both sides.
 */
package com.calvodor.android.lps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 内部用
 */
public interface LPSServiceAIDL extends IInterface {
	/**
	 * 
	 * @param type
	 * @param ip
	 * @param port
	 * @param clientId
	 * @param extraInfo
	 * @throws RemoteException
	 */
	public void connect(String type, String ip, String port, String clientId, String extraInfo) throws RemoteException;

	/**
	 * 
	 * @param type
	 * @throws RemoteException
	 */
	public void disconnect(String type) throws RemoteException;
	
	/**
	 * 
	 * @param isDebug
	 * @throws RemoteException
	 */
	public void setDebug(boolean isDebug) throws RemoteException;
	
	public int getConnectState(String type) throws RemoteException;
	
	public abstract static class Stub extends Binder implements LPSServiceAIDL {

		public Stub() {
			// Registers this object as the local implementation, so asInterface in the same
			// process gets it back from queryLocalInterface and skips marshalling.
			this.attachInterface(this, "com.calvodor.android.lps.LPSServiceAIDL");
		}

		public static LPSServiceAIDL asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.calvodor.android.lps.LPSServiceAIDL");
			if (iin != null && iin instanceof LPSServiceAIDL) {
				return (LPSServiceAIDL) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.calvodor.android.lps.LPSServiceAIDL");
				return true;
			case TRANSACTION_connect: {
				// Rejects a Parcel whose token does not name this interface by throwing
				// SecurityException.
				data.enforceInterface("com.calvodor.android.lps.LPSServiceAIDL");

				// Read in exactly the order Proxy.connect writes them; Parcel strings carry no
				// names, so swapping two writes would silently swap the values.
				String type = data.readString();
				String ip = data.readString();
				String port = data.readString();
				String clientId = data.readString();
				String extraInfo = data.readString();
				
				this.connect(type, ip, port, clientId, extraInfo);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_disconnect: {
				data.enforceInterface("com.calvodor.android.lps.LPSServiceAIDL");
				this.disconnect(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDebug: {
				data.enforceInterface("com.calvodor.android.lps.LPSServiceAIDL");

				// Booleans travel as an int, 1 or 0, and any non-zero value reads as true.
				this.setDebug(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getConnectState: {
				data.enforceInterface("com.calvodor.android.lps.LPSServiceAIDL");
				
				int connectState = getConnectState(data.readString());
				// The no-exception marker must come before the result because
				// Proxy.getConnectState calls readException before readInt.
				reply.writeNoException();
				reply.writeInt(connectState);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation used when the service lives in another process; each call
		 * blocks until the remote method returns because transact is called with flags 0.
		 */
		private static final class Proxy implements LPSServiceAIDL {

			private IBinder binder;

			Proxy(IBinder obj) {
				binder = obj;
			}

			@Override
			public final IBinder asBinder() {
				return binder;
			}

			@Override
			public final void connect(String type, String ip, String port, String clientId, String extraInfo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.calvodor.android.lps.LPSServiceAIDL");

					_data.writeString(type);
					_data.writeString(ip);
					_data.writeString(port);
					_data.writeString(clientId);
					_data.writeString(extraInfo);

					binder.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
					// Rethrows on this side any exception the service reported in the reply.
					_reply.readException();
				} finally {
					// Both Parcels return to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void disconnect(String type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.calvodor.android.lps.LPSServiceAIDL");
					_data.writeString(type);

					binder.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void setDebug(boolean isDebug) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.calvodor.android.lps.LPSServiceAIDL");

					_data.writeInt(isDebug ? 1 : 0);

					binder.transact(Stub.TRANSACTION_setDebug, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public final int getConnectState(String type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int connectState = 0;
				try {
					_data.writeInterfaceToken("com.calvodor.android.lps.LPSServiceAIDL");
					_data.writeString(type);
					
					binder.transact(Stub.TRANSACTION_getConnectState, _data, _reply, 0);
					
					_reply.readException();
					connectState = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return connectState;
			}
		}

		/**
		 * The codes start at FIRST_CALL_TRANSACTION and follow method order; changing one means
		 * client and service must both be rebuilt.
		 */
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setDebug = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getConnectState = (IBinder.FIRST_CALL_TRANSACTION + 3);
	}
}
