/*
 * Shows a swipeable full-screen gallery of images read from the app's content provider, chosen by
 * whichever intent extras the static launchers set. onCreate reads the extras, and loadPhotos
 * picks one query. Some queries first fetch comma-separated item-id lists from posts, then chain a
 * second image query through ImageAsyncQueryHandler; the final cursor backs ImagePagerAdapter. The
 * options dialog acts on the page the adapter marked as primary, copying its cached file to the
 * public pictures directory on a background task, then media-scanning or sharing the copy. A
 * content observer, registered between onResume and onPause, reruns loadPhotos whenever
 * offline-uploaded items change.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ItemType;
import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.controls.gallery.CustomImageGallery;
import com.quanolor.event.ui.controls.gallery.ScaleImageView;
import com.quanolor.event.utils.LazyImageBinderAsync2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ImageViewActivity extends BaseActivity {

	/**
	 * Query tokens for the first stage of the two-stage loads. Direct image queries use token 0,
	 * which onQueryComplete treats as the final result.
	 */
	private static final int ITEMS_LIST_TOKEN = 1;
	private static final int PHOTOS_LIST_TOKEN = 2;
	/**
	 * Appended to the cached file's name when copying, so a cache file named abc becomes abc.jpg.
	 */
	private static final String JPEG_EXT = ".jpg";

	/**
	 * Image listing used when EXTRA_SUBSCRIPTION_FRIENDS_PHOTO is set; it is queried with no
	 * selection, newest first.
	 */
	private static final Uri URI_SUBSCRIPTION_FRIENDS_IMAGES = Uri.withAppendedPath(
			GlomperStore.CONTENT_URI, "items/images/friend");

	private LazyImageBinderAsync2 lazyImageBinderAsync;

	public static final String EXTRA_IMAGE_IDS = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_IMAGE_IDS";

	public static final String EXTRA_SUBSCRIPTION_FRIENDS_PHOTO = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_SUBSCRIPTION_FRIENDS_PHOTO";

	public static final String EXTRA_POST_PHOTOS = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_POST_PHOTOS";

	public static final String EXTRA_START_URL = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_START_URL";

	public static final String EXTRA_USER_ID = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_USER_ID";
	
	public static final String EXTRA_POST_ID = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_POST_ID";

	public static final String EXTRA_EVENT_ID = ImageViewActivity.class
			.getPackage().getName() + ".EXTRA_EVENT_ID";
	
	/**
	 * Raw comma-separated image ids from EXTRA_IMAGE_IDS; joinIds filters them before they reach
	 * the SQL selection.
	 */
	private String ids;
	private String startUrl;
	/**
	 * These ids default to -1 when their extras are absent, so the > 0 checks in loadPhotos treat
	 * them as unset.
	 */
	private long userId;
	private long postId;
	private CustomImageGallery gallery;
	private boolean loadSubscriptionFriendsPhoto;
	private boolean loadPostPhotos;
	private long eventId;
	private TextView photoCount;
	private Drawable placeHodler;

	// item`s ClickTag
	private static class ItemClickTag {
		/**
		 * Stored in a video thumbnail's view tag so that onAttachedItemClickListener knows what to
		 * open.
		 */
		private final String url;
		private final ItemType type;

		public ItemClickTag(ItemType type, String url) {
			this.url = url;
			this.type = type;
		}

	}

	/**
	 * This launcher and runUserPhotos start the activity for a result with request code 1; the
	 * other launchers use startActivity.
	 */
	public static void runSubscriptionFriendsPhotos(Activity context) {
		Intent start = new Intent(context, ImageViewActivity.class);
		start.putExtra(ImageViewActivity.EXTRA_SUBSCRIPTION_FRIENDS_PHOTO, true);
		context.startActivityForResult(start, 1);
	}

	public static void runUserPhotos(Activity context, long userId) {
		Intent start = new Intent(context, ImageViewActivity.class);
		start.putExtra(ImageViewActivity.EXTRA_USER_ID, userId);
		context.startActivityForResult(start, 1);
	}

	public static void start(Activity context, String ids) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_IMAGE_IDS, ids);
		context.startActivity(intent);
	}

	/**
	 * Sets EXTRA_POST_PHOTOS, so loadPhotos takes the two-stage path through the post's
	 * _items_list and excludes link items; startUrl picks the first page shown.
	 */
	public static void startPostPhotos(Activity context, long postId,
			String startUrl) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_POST_ID, postId);
		intent.putExtra(EXTRA_START_URL, startUrl);
		intent.putExtra(EXTRA_POST_PHOTOS, true);
		context.startActivity(intent);
	}

	/**
	 * Without EXTRA_POST_PHOTOS, loadPhotos queries images directly by root_id equal to the post
	 * id.
	 */
	public static void start(Activity context, long postId, String startUrl) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_POST_ID, postId);
		intent.putExtra(EXTRA_START_URL, startUrl);
		context.startActivity(intent);
	}

	/**
	 * loadPhotos matches this id against both the post_id and the place_id of stream posts.
	 */
	public static void start(Activity context, long eventId) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_EVENT_ID, eventId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		this.placeHodler = getResources().getDrawable(
				R.drawable.gallery_photo_placeholder);
		this.lazyImageBinderAsync = new LazyImageBinderAsync2(this);

		this.gallery = (CustomImageGallery) findViewById(R.id.image_view_gallery);
		// Keeps the counter text in step with swipes; onQueryComplete sets it once for the initial
		// page.
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				setPhotoCount(gallery.getAdapter().getCount(), pos);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		this.photoCount = (TextView) findViewById(R.id.photo_count);

		findViewById(R.id.image_view_gallery_options_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showGalleryDialog();
					}
				});

		// All extras are read before loadPhotos, which decides what to load from them alone.
		this.ids = getIntent().getStringExtra(EXTRA_IMAGE_IDS);
		this.startUrl = getIntent().getStringExtra(EXTRA_START_URL);
		this.userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);
		this.postId = getIntent().getLongExtra(EXTRA_POST_ID, -1);
		this.eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
		this.loadSubscriptionFriendsPhoto = getIntent().getBooleanExtra(
				EXTRA_SUBSCRIPTION_FRIENDS_PHOTO, false);
		this.loadPostPhotos = getIntent().getBooleanExtra(EXTRA_POST_PHOTOS,
				false);
		loadPhotos();
	}

	private static final Uri URI_IMAGES_BASE = Uri.withAppendedPath(
			GlomperStore.CONTENT_URI, "items/images");

	/**
	 * Exactly one branch runs, in this priority: the post-photos flag, post id, user id,
	 * subscription friends, explicit ids, then event id. With none of these, the activity closes
	 * with a toast. Each call builds a new handler whose result replaces the gallery adapter;
	 * offlineUploadedObserver also reruns this method.
	 */
	private void loadPhotos() {
		if (loadPostPhotos) {
			ImageAsyncQueryHandler two = new ImageAsyncQueryHandler(
					getContentResolver());
			// Stage one reads the post's _items_list; onQueryComplete joins the lists and then
			// queries the images themselves.
			two.startQuery(ITEMS_LIST_TOKEN, null,
					GlomperStore.contentUri("stream/posts"),
					new String[] { "_items_list" },
					"_id = " + postId, null, null);
		} else if (postId > 0) {
			ImageAsyncQueryHandler query = new ImageAsyncQueryHandler(
					getContentResolver());
			query.startQuery(0, null, URI_IMAGES_BASE, null,
					"root_id = " + postId + " AND type!='Entity::Link'", null,
					"_id DESC");
		} else if (userId > 0) {
			ImageAsyncQueryHandler query = new ImageAsyncQueryHandler(
					getContentResolver());
			query.startQuery(0, null, URI_IMAGES_BASE, null, "user_id = "
					+ userId + " AND type='Entity::Photo'", null, "_id DESC");
		} else if (loadSubscriptionFriendsPhoto) {
			ImageAsyncQueryHandler query = new ImageAsyncQueryHandler(
					getContentResolver());
			query.startQuery(0, null, URI_SUBSCRIPTION_FRIENDS_IMAGES, null,
					null, null, "_id DESC");
		} else if (!TextUtils.isEmpty(ids)) {
			ImageAsyncQueryHandler one = new ImageAsyncQueryHandler(
					getContentResolver());
			// joinIds keeps only numeric ids, so the IN list holds just digits and commas.
			one.startQuery(0, null, URI_IMAGES_BASE, null, "_id in ("
					+ joinIds(ids) + ") AND type='Entity::Photo'", null,
					"_id DESC");
		} else if(eventId > 0) {
			ImageAsyncQueryHandler two = new ImageAsyncQueryHandler(
					getContentResolver());
			// Stage one for events; PHOTOS_LIST_TOKEN makes the follow-up query keep only
			// Entity::Photo rows.
			two.startQuery(PHOTOS_LIST_TOKEN, null,
					GlomperStore.contentUri("stream/posts"),
					new String[] { "_items_list" },
					"post_id = " + eventId + " or "
							+ "place_id = " + eventId,
					null, null);
		} else {
			Toast.makeText(this, "No images to display", Toast.LENGTH_LONG)
					.show();
			finish();
		}

	}

	/**
	 * Splits on commas, trims each part, drops empty and non-numeric parts, and rejoins the parsed
	 * longs. For example, " 12, ,x,07" gives "12,7", because Long.parseLong drops the leading
	 * zero. Null gives an empty string.
	 */
	private static String joinIds(String ids) {
		StringBuilder sb = new StringBuilder();
		if (ids == null) {
			return "";
		}
		for (String part : TextUtils.split(ids, ",")) {
			String trimmed = part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				long id = Long.parseLong(trimmed);
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			} catch (NumberFormatException e) {
				log.w("ImageViewActivity: ignoring image id %s", trimmed);
			}
		}
		return sb.toString();
	}

	@Override
	protected void onStart() {
		// The binder is started here and stopped in onStop, so its work matches the activity's
		// visible lifetime.
		lazyImageBinderAsync.onStart();
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Setting the same adapter again makes the pager rebuild its pages. The position is read
		// first and restored afterwards, so the user stays on the same photo.
		final PagerAdapter adapter = gallery.getAdapter();
		final int currentItem = gallery.getCurrentItem();
		if (adapter != null) {
			gallery.setAdapter(adapter);
			gallery.setCurrentItem(currentItem);
		}

		// Registered here and unregistered in onPause, so uploads that finish while the activity
		// is paused trigger no reload.
		getContentResolver().registerContentObserver(
				GlomperStore.contentUri("items_offline_uploaded"), false,
				offlineUploadedObserver);
	}
	
	@Override
	protected void onPause() {
		getContentResolver().unregisterContentObserver(offlineUploadedObserver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		lazyImageBinderAsync.onStop();
		super.onStop();
	}

	private void saveToGallery(final ScaleImageView imageView) {
		// Fails with a toast when no page is current yet or the page's cache tag has no file path.
		if (imageView == null || imageView.getCacheTag() == null
				|| imageView.getCacheTag().path == null) {
			Toast.makeText(ImageViewActivity.this,
					getString(R.string.gallery_save_fail), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final String path = imageView.getCacheTag().path;
		log.d("ImageViewActivity: saveToGallery: path=%s", path);
		final File gallery = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// onPostExecute runs on the main thread after the copy, so it can show toasts and start
		// the media scan.
		new CopyFileTask(path, gallery) {
			@Override
			protected void onPostExecute(File result) {
				if (result != null) {
					// Scanning the new file makes it visible to media apps; a null result skips
					// the scan and reports failure.
					SingleMediaScannerClient mediaScanner = new SingleMediaScannerClient(
							ImageViewActivity.this);
					mediaScanner.scan(result);
				}

				Toast.makeText(
						ImageViewActivity.this,
						getString(result != null ? R.string.gallery_save_success
								: R.string.gallery_save_fail),
						Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Runs copyFile off the main thread; callers subclass it to handle the copied file, which is
	 * null on failure.
	 */
	private static class CopyFileTask extends AsyncTask<Void, Void, File> {

		private String from;
		private File to;

		public CopyFileTask(String from, File to) {
			this.from = from;
			this.to = to;
		}

		@Override
		protected File doInBackground(Void... params) {
			return copyFile(from, to);
		}
	}

	/**
	 * Copies the current image the same way saveToGallery does, then offers it through a chooser
	 * to any app handling ACTION_SEND. A failed copy shows a toast instead.
	 */
	private void sendEmail(final ScaleImageView imageView) {
		if (imageView == null || imageView.getCacheTag() == null
				|| imageView.getCacheTag().path == null) {
			Toast.makeText(ImageViewActivity.this,
					getString(R.string.gallery_save_fail), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final String path = imageView.getCacheTag().path;
		log.d("ImageViewActivity: sendEmail: path=%s", path);
		final File gallery = Environment.getDownloadCacheDirectory();
		new CopyFileTask(path, gallery) {
			@Override
			protected void onPostExecute(File result) {
				if (result != null) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/jpg");
					// The file URI of the copy is passed as the attachment stream.
					sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(result));
					startActivity(Intent.createChooser(sendIntent,
							getString(R.string.gallery_send_by)));

				} else {
					Toast.makeText(ImageViewActivity.this,
							getString(R.string.gallery_can_not_copy),
							Toast.LENGTH_LONG).show();
				}

			}
		}.execute();

	}

	// always copies into the public pictures directory; "to" is not used
	private static File copyFile(String sourceImagePath, File to) {
		// Returns null when this directory cannot be written, the source is missing, or the copy
		// throws; otherwise returns the new file.
		File gallery = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File destination = null;
		if (gallery.canWrite()) {
			File source = new File(sourceImagePath);
			// The destination name is the source name plus .jpg, so /cache/abc becomes
			// Pictures/abc.jpg. FileOutputStream overwrites any earlier copy with that name.
			String destinationImagePath = source.getName()
					+ ImageViewActivity.JPEG_EXT;
			destination = new File(gallery, destinationImagePath);
			log.d("ImageViewActivity: saveToGallery: source=%s, destination=%s",
					source.getAbsolutePath(), destination.getAbsolutePath());

			if (!source.exists()) {
				return null;
			}

			FileChannel src = null;
			FileChannel dst = null;
			try {
				src = new FileInputStream(source).getChannel();
				dst = new FileOutputStream(destination).getChannel();
				// Copies src.size() bytes into the destination, starting at position 0.
				dst.transferFrom(src, 0, src.size());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				destination = null;
			} catch (IOException e) {
				e.printStackTrace();
				destination = null;
			} finally {
				// Each channel is closed in its own try, so a failing close does not leave the
				// other channel open.
				if (src != null) {
					try {
						src.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (dst != null) {
					try {
						dst.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return destination;
	}

	/**
	 * Runs each query asynchronously and handles both stages: list tokens start a follow-up query,
	 * and token 0 delivers the cursor that backs the pager.
	 */
	private class ImageAsyncQueryHandler extends QuickAsyncQueryHandler {

		public ImageAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			switch (token) {
			case ITEMS_LIST_TOKEN:
			case PHOTOS_LIST_TOKEN:
				// Item ids query
				StringBuilder sb = new StringBuilder();

				// Each row's _items_list is a comma-separated id list. Non-empty lists are
				// concatenated with commas, so "3,4" and "9" give "3,4,9", and joinIds then cleans
				// the whole list.
				while (cursor.moveToNext()) {
					String items = cursor.getString(0);
					if (!TextUtils.isEmpty(items)) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(items);
					}
				}
				// Closed here because only its text is needed for the follow-up query.
				cursor.close();

				// Post items exclude Entity::Link rows and event items keep only Entity::Photo
				// rows; both are sorted newest first.
				ImageAsyncQueryHandler one = new ImageAsyncQueryHandler(
						ImageViewActivity.this.getContentResolver());
				one.startQuery(0, null, URI_IMAGES_BASE, null, new StringBuilder("_id in (")
						.append(joinIds(sb.toString())).append(")").append(" AND ")
						.append("type")
						.append((token == ITEMS_LIST_TOKEN ? "!='Entity::Link'" : "='Entity::Photo'")).toString(), null, "_id DESC");
				break;
			default:
				// End result
				startManagingCursor(cursor);
				// startManagingCursor above ties this cursor to the activity's lifecycle, because
				// the adapter keeps reading it after this method returns.
				int imageUrlIdx = cursor.getColumnIndex("image");
				int pos = 0;
				boolean startUrlFound = false;

				// Finds the first row whose image URL starts with startUrl. pos counts the rows
				// before it, so a match on the third row gives 2.
				if (startUrl != null) {
					while (cursor.moveToNext()) {
						if (cursor.getString(imageUrlIdx).startsWith(startUrl)) {
							startUrlFound = true;
							break;
						}
						pos++;
					}
				}

				// Without a match, the gallery starts at the first photo; moveToFirst also rewinds
				// the cursor from wherever the scan stopped.
				if (!startUrlFound) {
					pos = 0;
					cursor.moveToFirst();
				}
				setPhotoCount(cursor.getCount(), pos);
				gallery.setAdapter(new ImagePagerAdapter(
						getApplicationContext(), cursor));
				// Guards setCurrentItem against an empty cursor, where a count of 0 is not greater
				// than pos 0.
				if (gallery.getAdapter().getCount() > pos) {
					gallery.setCurrentItem(pos);
				}
				break;
			}

		}
	}

	/**
	 * The counter is hidden for zero or one photo. Otherwise pos is zero-based, so page 0 of 5 is
	 * formatted with the arguments 1 and 5.
	 */
	private void setPhotoCount(int count, int pos) {
		if (count <= 1) {
			photoCount.setVisibility(View.GONE);
		} else {
			if (!photoCount.isShown()) {
				photoCount.setVisibility(View.VISIBLE);
			}
			photoCount.setText(String.format(
					getString(R.string.gallery_photo_count_format, pos + 1,
					count)));
		}
	}

	/**
	 * Item indexes follow the order of R.array.gallery_dialog_actions: 0 saves and 1 sends. The
	 * current page is read only when an item is tapped.
	 */
	private void showGalleryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.gallery_dialog_title);
		builder.setItems(R.array.gallery_dialog_actions,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// no adapter, so no photo, before the query has delivered
						ScaleImageView current = gallery.getAdapter() == null ? null
								: ((ImagePagerAdapter) gallery.getAdapter()).getCurrentItem();
						switch (which) {
						case 0:
							saveToGallery(current);
							break;
						case 1:
							sendEmail(current);
							break;
						default:
							log.w("Glomper Gallery Dilog: unsupported item id %d", which);
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each page is a FrameLayout holding a ScaleImageView and a centred play icon, built from the
	 * cursor row at that page's position.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Column indexes are looked up once per cursor, in findColumns.
		 */
		private int imageImageIdx;
		private int imageTypeIdx;
		private int imageUrlIdx;
		private Context context;
		private Cursor cursor;
		private ViewGroup currentItem;

		public ImagePagerAdapter(Context context, Cursor cursor) {
			this.context = context;
			this.cursor = cursor;
			findColumns(this.cursor);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// Tracks the page the pager is showing, so the dialog actions work on that page.
			this.currentItem = (ViewGroup) object;
		}

		public ScaleImageView getCurrentItem() {
			if (currentItem == null) {
				return null;
			}
			// The image view is the container's first child, because instantiateItem adds it
			// before the icon.
			return (ScaleImageView) currentItem.getChildAt(0);
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the container view itself as the key object, so the view and
			// the key are compared directly.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ScaleImageView imageView = new ScaleImageView(context);
			imageView.setImageDrawable(placeHodler);
			imageView.setId(position);

			// All pages share one cursor, so it is moved to this page's row before any read.
			cursor.moveToPosition(position);
			// Clears any cache tag before binding the image for this row.
			imageView.setCacheTag(null);

			lazyImageBinderAsync.bindImageNotAsync(cursor
					.getString(imageImageIdx), imageView,
					ImageCache.OPTS_GALLERY_IMG);
			
			// create container to put "play" icon on top of thumbnail
			FrameLayout imageContainer = new FrameLayout(context);
			imageContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			imageContainer.addView(imageView);
			
			ImageView icon = new ImageView(context);
			icon.setImageResource(R.drawable.play_icon);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			icon.setLayoutParams(lp);
			imageContainer.addView(icon);
			
			final ItemType type = ItemType.parseType(cursor
					.getString(imageTypeIdx));
			// The icon, tag and click handler are set only for Video rows; every other row gets a
			// null tag and no listener.
			icon.setVisibility(ItemType.Video == type ? View.VISIBLE : View.GONE);

			if (ItemType.Video == type) {
				ItemClickTag itemTag = new ItemClickTag(type,
						cursor.getString(imageUrlIdx));
				imageView.setTag(itemTag);
				imageView.setOnClickListener(onAttachedItemClickListener);
			} else {
				imageView.setTag(null);
				imageView.setOnClickListener(null);
			}


			((ViewPager) container).addView(imageContainer);

			return imageContainer;
		}

		/**
		 * Removes the container that instantiateItem returned for this position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		private void findColumns(Cursor cursor) {
			imageImageIdx = cursor.getColumnIndex("image");
			imageTypeIdx = cursor.getColumnIndex("type");
			imageUrlIdx = cursor.getColumnIndex("url");
		}
	}

	/**
	 * Created along with the activity on the main thread, so the observer's callbacks, and the
	 * loadPhotos calls they make, run there.
	 */
	private final Handler handler = new Handler();

	private final ContentObserver offlineUploadedObserver = new ContentObserver(
			handler) {
		@Override
		public void onChange(boolean selfChange) {
			log.d("ImageViewActivity: offlineUploadedObserver: onChange()");
			// Reruns whichever query loadPhotos selects, replacing the adapter with fresh data.
			loadPhotos();
		}
	};
	
	private final View.OnClickListener onAttachedItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ItemClickTag tag = (ItemClickTag) v.getTag();
			if (tag != null) {
				log.d("Click on item %s, location %s", tag.type, tag.url);
				// Only video tags with a URL open a viewer through ACTION_VIEW. If starting the
				// viewer throws, for example because no app handles the URL, the error is logged.
				if (ItemType.Video == tag.type && tag.url != null) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(tag.url)));
					} catch (Exception e) {
						// just log, if no activity can handle
						log.w(e, "No activity to handle %s", tag.url);
					}
				}
			}
		}
	};

	/**
	 * Scans one file: scan stores it and connects, the connection callback starts the scan, and
	 * completion disconnects. A null file does nothing.
	 */
	private class SingleMediaScannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mediaScannerConnection;
		private File file;

		public SingleMediaScannerClient(Context context) {
			this.mediaScannerConnection = new MediaScannerConnection(context,
					this);

		}

		public void scan(File file) {
			if (file != null) {
				this.file = file;
				this.mediaScannerConnection.connect();
			}
		}

		@Override
		public void onMediaScannerConnected() {
			// scan sets file before connecting, so file is non-null when this callback runs.
			this.mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			this.mediaScannerConnection.disconnect();
		}
	}

}
