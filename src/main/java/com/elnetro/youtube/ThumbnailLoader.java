package com.elnetro.youtube;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.ImageView;

import com.elnetro.db.HoNContentProviderMetaData.VidsTableMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class implements an ASynchronous "IO" mechanism. It downloads the
 * thumbnail image into the corresponding ImageView asynchronously.
 */
public class ThumbnailLoader extends AsyncTask<String, Integer, byte[]> {

	/**
	 * The imageView we are trying to set data into
	 */
	private final ImageView view;
	/**
	 * Since ThumbnailLoader stores downloaded thumbnail streams into db, it
	 * needs to know the vid which "has" the view
	 */
	private int vidId;
	/**
	 * HttpClient for the IO
	 */
	private DefaultHttpClient httpClient;
	/**
	 * ContentResolver for storing downloaded thumbnails
	 */
	private ContentResolver contentResolver;
	
	/**
	 * We keep the thumbnail byte array loaded from db so we know whether to
	 * save downloaded data.
	 */
	private byte [] thumbnailData;
	/**
	 * Constructor for a ThumbnailLoader
	 * 
	 * @param view
	 *            the ImageView I am targeting
	 * @param vidId
	 *            the vid row _id pointed to by the ImageView
	 * @param contentResolver
	 *            The activity's contentResolver used for storing downloaded
	 *            streams
	 */
	public ThumbnailLoader(ImageView view, int vidId, ContentResolver contentResolver) {
		this.view = view;
		this.vidId = vidId;
		httpClient = new DefaultHttpClient();
		this.contentResolver = contentResolver;
	}

	/**
	 * Sets the data already in db corresponding to the view
	 * 
	 * @param data
	 *            Thumbnail data loaded from db already
	 */
	public void setThumbnailData(byte [] data){
		this.thumbnailData = data;
	}
	@Override
	protected byte[] doInBackground(String... urlStrs) {
		byte[] data = null;
		// Data already loaded from db is returned as is, so no request is made; setThumbnailData
		// must be called before execute for this to apply.
		if (thumbnailData != null && thumbnailData.length > 0)
			data = thumbnailData;
		else {
			// Only the first URL is used; at least one must be passed to execute.
			HttpGet httpGet = new HttpGet(urlStrs[0]);
			// Socket reads that stall for more than 5000 ms fail with an IOException, which is
			// logged and leaves data null.
			httpGet.getParams().setParameter("http.socket.timeout", new Integer(5000));
			try {
				HttpResponse response = httpClient.execute(httpGet);
				// An error status leaves data null: its body is no image.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					HttpEntity entity = response.getEntity();
					entity.writeTo(baos);
					data = baos.toByteArray();
				}
			} catch (ClientProtocolException e) {
				Log.e("TYT", "While reading video thumbnail", e);
			} catch (IOException e) {
				Log.e("TYT", "While reading video thumbnail", e);
			}
			httpClient.getConnectionManager().shutdown();
		}
		return data;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
		// A failed download or an error status gives null and an empty body gives length 0; all
		// leave the view and db untouched.
		if (result != null && result.length > 0) {
			view.setImageBitmap(BitmapFactory.decodeByteArray(result, 0, result.length));
			//persists data into database if needed
			if (thumbnailData == null || thumbnailData.length == 0){
				ContentValues values = new ContentValues();
				values.put("thumbnail_img", result);
				String whereClause = String.format("%s=%s", BaseColumns._ID, vidId);
				int rowsUpdated = contentResolver.update(Uri.withAppendedPath(VidsTableMetaData.CONTENT_URI, String.valueOf(vidId)), values, whereClause, null);
				// The update should hit exactly the one row for vidId; 0 means no such row.
				if (rowsUpdated != 1) {
					Log.e("TYT", "Unable to update thumbnail data for video [" + vidId + "]");
				}
			}
		}
	}		

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
