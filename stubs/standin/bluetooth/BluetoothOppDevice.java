package standin.bluetooth;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system Bluetooth share service (the object push table
 * content://com.android.bluetooth.opp/btopp) together with the paired device it pushes to over
 * OBEX. An outgoing share inserted into the table is delivered at once: the device keeps the
 * file's bytes under files/bt_opp/&lt;device address&gt;/&lt;file name&gt;, and the share row is kept
 * with status 200 (delivered) or 492 (the file could not be read). Query the table to see every
 * share, or getInbox for what a device received.
 */
public class BluetoothOppDevice extends ContentProvider {

	public static final String AUTHORITY = "com.android.bluetooth.opp";
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FILE_ERROR = 492;

	private static final String[] COLUMNS = { "_id", "uri", "destination", "direction",
			"timestamp", "status", "_data" };

	private final List<Object[]> mShares = new ArrayList<Object[]>();

	/** The folder holding what the device with this address was sent. */
	public static File getInbox(Context context, String address) {
		return new File(context.getFilesDir(), "bt_opp/" + address.replace(':', '_'));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri table, ContentValues values) {
		Uri source = Uri.parse(values.getAsString("uri"));
		String address = values.getAsString("destination");
		File inbox = getInbox(getContext(), address);
		inbox.mkdirs();
		File received = new File(inbox, source.getLastPathSegment());
		int status = STATUS_SUCCESS;
		try {
			push(source, received);
		} catch (IOException e) {
			status = STATUS_FILE_ERROR;
		}
		long id = mShares.size() + 1;
		mShares.add(new Object[] { id, source.toString(), address,
				values.getAsInteger("direction"), values.getAsLong("timestamp"), status,
				received.getPath() });
		return ContentUris.withAppendedId(table, id);
	}

	private void push(Uri source, File received) throws IOException {
		InputStream in = "file".equals(source.getScheme())
				? new FileInputStream(source.getPath())
				: getContext().getContentResolver().openInputStream(source);
		if (in == null)
			throw new IOException("cannot open " + source);
		OutputStream out = new FileOutputStream(received);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : mShares)
			cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
