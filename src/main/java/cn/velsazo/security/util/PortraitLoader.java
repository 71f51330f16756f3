/*
 * Shows a user's portrait in an ImageView, keyed by an email address. A PNG already cached on
 * external storage is shown at once. Otherwise the view gets a default image and the email as its
 * tag, and a single-thread pool downloads from NetUtil.getPortraitUrl, decodes, saves the file and
 * posts the result to a Handler. The Handler applies the image only if the view's tag still equals
 * that email, so a view reused for another user ignores an earlier download. Downloads run one at
 * a time in submission order.
 */
package cn.velsazo.security.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.velsazo.security.CApp;
import cn.velsazo.security.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortraitLoader {

	private final static String TAG = "PortraitLoader";
	/**
	 * Used only by deleteAllPortraits; load and delete take their folder from
	 * FileUtil.portraitDir.
	 */
	private final String FOLDER_NAME = "portraits";
	private final String SUFFIX = ".png";

	/*internet download*/
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(1);
	private CApp mCApp = CApp.getContext();

	/**
	 * The holder class creates the shared instance the first time getInstance runs, using JVM
	 * class initialization. The constructor is public, though, so other instances with their own
	 * pools can still be made.
	 */
	public static PortraitLoader getInstance() {
		return InstanceInner.instance;
	}

	private static class InstanceInner {
		private static PortraitLoader instance = new PortraitLoader();
	}

	public PortraitLoader() {
	}

	public void load(ImageView imageView, String fileId) {
		load(imageView, fileId, null);
	}

	/**
	 * 返回image
	 */
	public void load(ImageView imageView, String fileId, final IPortraitLoaded callback) {
		//检查
		if (imageView == null) {
			LogUtil.w(TAG, "imageView is null.return.");
			return;
		}
		if (TextUtils.isEmpty(fileId)) {
			LogUtil.w(TAG, "fileId is null or empty.return.");
			return;
		}
		// Ids without @ are ignored and the view keeps whatever it showed before.
		if (!fileId.contains("@")) {
			LogUtil.w(TAG, "NOT email address.");
			return;
		}
		// Without external storage nothing is shown, not even the default image.
		if (!FileUtil.sdCardAvailable()) {
			return;
		}

		//本地缓存
		String dirfile = FileUtil.portraitDir();
		String filename = fileId.replace("@", "_") + SUFFIX;
		File portraitPNG = new File(dirfile, filename);
		//本地是否存在
		if (portraitPNG.exists()) {
			LogUtil.v(TAG, "portrait exists." + fileId);
			Bitmap bitmap = ImageUtil.getBitmapByFile(portraitPNG);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				LogUtil.w(TAG, "bitmap is null.return.");
			}
			return;
		}
		//没有缓存，先显示默认头像
		imageView.setImageResource(R.drawable.ic_portrait_default);
		// The tag must be set before the download starts, because MyHandler compares it with the
		// email when the result arrives.
		imageView.setTag(fileId);
		getPortraitFromNetwork(portraitPNG, imageView, fileId, callback);
	}

	/**
	 * 从网络下载头像，保存到file并显示到imageView
	 */
	private void getPortraitFromNetwork(final File file, final ImageView imageView, final String email, final IPortraitLoaded callback) {
		LogUtil.d(TAG, "get portrait from network.");
		// The Handler binds to the calling thread's Looper, so load must run on a thread with a
		// Looper, normally the main thread.
		final MyHandler handler = new MyHandler(imageView, email, callback);
		final String portraitUrl = NetUtil.getPortraitUrl(email);
		Runnable t = new Runnable() {
			@Override
			public void run() {
				InputStream is = loadIsFromUrl(email, portraitUrl);
				if (is == null) {
					// A null obj signals failure, and MyHandler then shows the header fallback
					// image.
					Message message = handler.obtainMessage(0, null);
					handler.sendMessage(message);
				} else {
					//对Is进行检査
					ByteArrayOutputStream baos = StringUtil.inputStreamToByteArrayOS(is);
					Drawable drawable = baos == null ? null : loadImageFromIs((new ByteArrayInputStream(baos.toByteArray())));
					if (drawable == null) {
						Message message = handler.obtainMessage(0, null);
						handler.sendMessage(message);
					} else {
						// A failure to create the file is only logged; saving is still tried.
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Storage is checked again because it may have been removed during the
						// download.
						if (FileUtil.sdCardAvailable()) {
							FileUtil.saveDrawableToFile(file, drawable);
						}
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		mThreadPool.execute(t);
	}

	/**
	 * 返回输入流
	 */
	public InputStream loadIsFromUrl(String email, String urlPath) {
		InputStream is = null;
		try {
			/**第一步：建立一个URL对象*/
			final URL url = new URL(urlPath);
			/**第二步：打开这个URL的连接*/
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			/**第三步：如果返回的响应码是200，就从urlConnection获得输入流*/
			//不跟随302重定向
			conn.setInstanceFollowRedirects(false);
			// getResponseCode sends the request. Redirects are not followed, so a 302 is treated
			// like any other non-200 status and gives null.
			int filecode = conn.getResponseCode();
			LogUtil.d(TAG, "獲取圖片" + url + "，返回CODE=" + filecode);
			if (filecode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
			} else {
				LogUtil.w(TAG, "獲取圖片" + url + "，找不到");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LogUtil.w(TAG, "獲取圖片MalformedURLException,url=" + urlPath);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.w(TAG, "獲取圖片IOException,url=" + urlPath);
		}
		return is;
	}

	public Drawable loadImageFromIs(InputStream is) {
		// createFromStream returns null for data it cannot decode, and the caller treats that as a
		// failed download.
		Drawable d = Drawable.createFromStream(is, "src");
		if (d == null) {
			return null;
		} else {
			ImageUtil.fitDrawable(d);
		}
		return d;
	}

	/*****删除所有*****/
	public void deleteAllPortraits() {
		if (!FileUtil.sdCardAvailable()) {
			return;
		}
		// Deletes each direct child of the portraits folder under the app's external files
		// directory. File.delete does not remove a non-empty subfolder.
		File folder = new File(mCApp.getExternalFilesDir(null).getAbsolutePath() + "/" + FOLDER_NAME);
		if (folder.exists() && folder.isDirectory()) {
			File[] children = folder.listFiles();
			for (File file : children) {
				file.delete();
			}
		}
	}

	/*****删除一个*****/
	public boolean delete(String fileId) {
		if (!FileUtil.sdCardAvailable()) {
			return false;
		}
		String filename = fileId.replace("@", "_") + SUFFIX;
		File labelFile = new File(FileUtil.portraitDir(), filename);
		return FileUtil.deleteFile(labelFile);
	}

	/********************************内部消息队列机制*********************************/
	public static interface IPortraitLoaded {
		public void onPortraitLoaded();
	}

	/**
	 * 去加载结果的
	 */
	private static class MyHandler extends Handler {
		/**
		 * These fields keep strong references to the view and callback until the message is
		 * handled.
		 */
		IPortraitLoaded imagecallback = null;
		ImageView imageView = null;
		String email = null;

		private MyHandler(ImageView imageView, String email, IPortraitLoaded callback) {
			this.imagecallback = callback;
			this.imageView = imageView;
			this.email = email;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (imagecallback != null) {
			}

			// If the tag no longer matches, the view now belongs to another email and the result
			// is dropped, though the downloaded file is still saved.
			Object btag = imageView.getTag();
			//看myhandler所需要加载的对象与要填充对象是否一致
			if (btag != null && btag.toString().equals(email)) {
				//再判断一次
				if ((imageView.getTag()).toString().equals(email)) {
					if (msg.obj == null) {
						// A failed download shows the header image, which differs from the default
						// image set while loading.
						imageView.setImageResource(R.drawable.header);
					} else {
						imageView.setImageDrawable((Drawable) msg.obj);
					}
				}
			}

		}
	}
}
