package com.velsaza.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * <p>Deletes a file off the main thread and hands the outcome to its callback on the main
 * thread.</p>
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		/**
		 * @param success true when the file was deleted, false when it could not be deleted or
		 * did not exist.
		 */
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Only the first path is deleted. No path, or a null one, gives false.
	 */
	@Override
	protected Boolean doInBackground(final String... paths) {
		if ((paths == null)||(paths.length <= 0)||(paths[0] == null)) {
			return false;
		}
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
