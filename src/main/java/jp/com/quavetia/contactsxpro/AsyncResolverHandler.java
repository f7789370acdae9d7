/*
 * Runs ContentResolver query, insert, update and delete calls on one background HandlerThread that
 * all instances share, then posts each result back to the handler that asked for it. The
 * constructor starts the shared worker looper if it does not exist yet. startUpdate packs its
 * arguments into a WorkerArgs and sends them to the WorkerHandler, which dispatches on arg1 (1
 * query, 2 insert, 3 update, 4 delete) and replies with the same token and event code. The
 * resolver is held weakly: once it has been collected, the worker drops messages without replying.
 */
package jp.com.quavetia.contactsxpro;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * ContentResolverの処理を共有ワーカースレッドで実行するハンドラ。
 */
public final class AsyncResolverHandler extends Handler {
	final WeakReference<ContentResolver> resolverRef;
	/**
	 * Static, so every instance posts to the same single worker thread.
	 */
	private static Looper workerLooper;
	private Handler workerHandler;
	public AsyncResolverHandler(ContentResolver cr) {
		resolverRef = new WeakReference<ContentResolver>(cr);
		// Get a reference to the shared worker thread (creating it if necessary)
		synchronized (AsyncQueryHandler.class) {
			if (workerLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncQueryWorker");
				thread.start();
				workerLooper = thread.getLooper();
			}
		}
		workerHandler = new WorkerHandler(workerLooper);
	}
	protected class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}
		 public void handleMessage(Message msg) {
			  ContentResolver resolver = resolverRef.get();
			  // With no resolver left, no reply is sent, so the requesting handler never sees this
			  // message.
			  if (resolver == null) return;
			  WorkerArgs args = (WorkerArgs) msg.obj;
			  int token = msg.what;
			  int event = msg.arg1;
			  switch (event) {
				  case 1: // EVENT_ARG_QUERY
					  try {
						  Cursor cursor = resolver.query(args.uri, args.projection,
							 args.selection, args.selectionArgs, args.orderBy);
						  if (cursor != null) {
							  // Calling getCount() causes the cursor window to be filled,
							  // which will make the first access on the main thread a lot faster
							  cursor.getCount();
						  }
						  args.result = cursor;
					  } catch (Exception e) {
						  Log.w("AsyncQuery", "Exception thrown during handling EVENT_ARG_QUERY", e);
						  args.result = null;
					  }
					  break;
				  case 2: // EVENT_ARG_INSERT
					  args.result = resolver.insert(args.uri, args.values);
					  break;
				  case 3: // EVENT_ARG_UPDATE
					  args.result = resolver.update(args.uri, args.values, args.selection,
							  args.selectionArgs);
					  break;
				  case 4: // EVENT_ARG_DELETE
					  args.result = resolver.delete(args.uri, args.selection,
							  args.selectionArgs);
					  break;

				  default:
			  }
			  // Send the reply
			  Message reply = args.replyTo.obtainMessage(token);
			  reply.obj = args;
			  reply.arg1 = msg.arg1;

			  reply.sendToTarget();
		 }
	}
	protected static final class WorkerArgs {
		public Handler replyTo;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String orderBy;
		public Object result;
		public Object cookie;
		public ContentValues values;
	}
	public void startUpdate(Uri uri,ContentValues cv,String str) {
		// Token 56 with event 3 (update); selectionArgs is null, so the selection string must be a
		// complete where clause without placeholders.
		Message msg = workerHandler.obtainMessage(56);
		msg.arg1 = 3;
		WorkerArgs args = new WorkerArgs();
		args.replyTo = this;
		args.uri = uri;
		args.cookie = null;
		args.values = cv;
		args.selection = str;
		args.selectionArgs = null;
		msg.obj = args;
		workerHandler.sendMessage(msg);
	}
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;
		int token = msg.what;
		int event = msg.arg1;
		switch (event) {
			case 1: // EVENT_ARG_QUERY
				break;
			case 2: // EVENT_ARG_INSERT
				break;
			case 3: // EVENT_ARG_UPDATE
				// ContentResolver.update and delete return the number of affected rows, boxed as
				// an Integer in args.result.
				int updated = (
						(Integer) args.result).intValue();
				break;
			case 4: // EVENT_ARG_DELETE
				int deleted = (
						(Integer) args.result).intValue();
				break;
			default:
		}
	}
}
