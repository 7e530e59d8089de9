/*
 * Exposes the app's default SharedPreferences to other components as a content provider, with each
 * stored value addressed by a two-segment URI of the form type/key. Queries read one preference
 * into a single-column cursor, inserts write every entry of a ContentValues in one commit, and
 * deletes clear the whole preference file. The static UriMatcher is built in onCreate, so every
 * other method depends on onCreate having run first.
 */
package com.quanolor.event.store;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quanolor.event.GlomperLogger;

import java.util.Map;

public class StorageProvider extends ContentProvider {
	
	public static final String KEY = "key", TYPE = "type";
	/**
	 * Query compares these names against the first path segment; insert ignores them and picks the
	 * setter from each value's runtime class instead.
	 */
	public static final String BOOLEAN_TYPE = "boolean";
	public static final String INTEGER_TYPE = "integer";
	public static final String STRING_TYPE = "string";
	public static final String LONG_TYPE = "long";
	public static final String FLOAT_TYPE = "float";
	
	private static final GlomperLogger log =  GlomperLogger.getLogger();
	
	/**
	 * The low four bits of a match code select the MIME kind in getType: MATCH_DATA is 0x10001,
	 * and 0x10001 & 0x0f is 1, so data URIs report the item type.
	 */
	private static final int MATCH_TYPE_MASK = 0x0f;
	private static final int MATCH_TYPE_ITEM = 1;
	private static final int MATCH_TYPE_DIR = 2;
	private static final int MATCH_DATA = 0x10001;
	
	/**
	 * Static, so every provider instance in the process shares it; init builds it only once.
	 */
	private static UriMatcher matcher;
	
	private void init(){
		if(matcher == null){
			matcher = new UriMatcher(-1);
			// The pattern matches exactly two path segments, so a URI with one or three segments
			// falls through to the unsupported-URI branches.
			matcher.addURI(GlomperStore.STORAGE_AUTHORITY, "*/*", MATCH_DATA);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The path segments are ignored: any matching URI clears every key in the default
		// preferences, and the method returns 0 whatever was removed.
		switch(matcher.match(uri)){
		case MATCH_DATA:
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			shared.edit().clear().commit();
			return 0;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// An unmatched URI gives -1, and -1 & 0x0f is 15, so it reaches the default branch and
		// throws.
		switch(matcher.match(uri) & MATCH_TYPE_MASK){
		case MATCH_TYPE_ITEM:
			return ContentResolver.CURSOR_ITEM_BASE_TYPE +"/vnd." + GlomperStore.STORAGE_AUTHORITY+".item";
		case MATCH_TYPE_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd." + GlomperStore.STORAGE_AUTHORITY+".dir";
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch(matcher.match(uri)){
		case MATCH_DATA:
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			final SharedPreferences.Editor edit = shared.edit();
			// Each entry goes to the setter for its runtime class; a Double, Short or byte array
			// has no branch and throws.
			for (Map.Entry<String, Object> entry : values.valueSet()) {
				final Object val = entry.getValue();
				final String key = entry.getKey();
				if(val instanceof Long){
					edit.putLong(key, (Long)val);
				} else if(val instanceof Integer){
					edit.putInt(key, (Integer)val);
				} else if(val instanceof Float){
					edit.putFloat(key, (Float)val);
				} else if(val instanceof Boolean){
					edit.putBoolean(key, (Boolean)val);
				} else if(val instanceof String){
					edit.putString(key, (String)val);
				} else if(val == null){
					// In SharedPreferences a null string value removes the key, so a null entry
					// deletes that preference.
					edit.putString(key, null);
				} else {
					// Throwing here skips the commit below, so puts already made in this loop are
					// not saved.
					throw new IllegalArgumentException("Unsupported type " + uri);
				}
				
			}
			edit.commit();
			return null;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		GlomperStore.initStaticVariables(getContext());
		init();
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch(matcher.match(uri)){
		case MATCH_DATA:
			final String typeValue = uri.getPathSegments().get(0);
			final String val = uri.getPathSegments().get(1);
			final MatrixCursor cursorMapper = new MatrixCursor(new String[]{val});
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			// An absent key gives an empty cursor for any type segment; an unknown type only
			// throws when the key exists.
			if(shared.contains(val)){
				Object value = null;
				if(STRING_TYPE.equals(typeValue)){
					value = shared.getString(val, null);
				} else if(BOOLEAN_TYPE.equals(typeValue)){
					// Cursors cannot hold booleans, so true and false come back as the integers 1
					// and 0.
					value = shared.getBoolean(val, false) ? 1 : 0;
				} else if(INTEGER_TYPE.equals(typeValue)){
					value = shared.getInt(val, 0);
				} else if(LONG_TYPE.equals(typeValue)){
					value = shared.getLong(val, 0);
				} else if(FLOAT_TYPE.equals(typeValue)){
					value = shared.getFloat(val, 0);
				} else {
					throw new IllegalArgumentException("Unsupported type " + uri);
				}
				cursorMapper.newRow().add(value);
			}
			return cursorMapper;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
