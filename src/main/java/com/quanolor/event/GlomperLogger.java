/*
 * Logging facade over android.util.Log with five levels (d, e, i, v, w), each in four overloads:
 * message, throwable with message, format pattern with arguments, and throwable with pattern.
 * getLogger reads Glomper.DEBUG on every call and hands out one of two shared instances, each held
 * in its own nested holder class so it is built on first use with the Glomper.TAG value current at
 * that moment. The Android variant forwards every level to Log; the null variant forwards only e
 * and w and returns 0 for the rest without formatting anything.
 */
package com.quanolor.event;

import android.util.Log;

import java.util.Locale;

/**
 * Abstract glomper logger.
 * {@link #getLogger()} returns either a
 * {@link GlomperLogger.AndroidGlomperLogger android based logger} or a
 * {@link GlomperLogger.NullGlomperLogger logger that only logs errors and warnings}
 * based on configured {@link Glomper#DEBUG}.
 */
public abstract class GlomperLogger {

	/** logging tag used */
	protected final String tag;

	/**
	 * hidden constructor to be used by implementing classes
	 * 
	 * @param tag specifies log tag
	 */
	protected GlomperLogger(final String tag) {
		// Fixed per instance; because the shared instances are built once, later changes to
		// Glomper.TAG do not reach a logger already created.
		this.tag = tag;
	}

	// *******************************************************************************
	// ** GlomperLogger
	// *******************************************************************************
	public static GlomperLogger getLogger() {
		// Reading AndroidLogger.INSTANCE triggers that holder's class initialisation, which the
		// JVM runs once and thread-safely; if DEBUG changes later, new callers get the other
		// variant but fields that kept a reference keep the old one.
		if (Glomper.DEBUG) {
			return AndroidLogger.INSTANCE;
		}
		return NullLogger.INSTANCE;
	}

	/**
	 * Android log based logging.
	 */
	private static class AndroidGlomperLogger extends GlomperLogger {

		protected AndroidGlomperLogger(final String tag) {
			super(tag);
		}

		@Override
		public int d(final String msg) {
			// Returns the value from Log, the number of bytes written.
			return Log.d(tag, msg);
		}

		@Override
		public int d(final Throwable t, final String msg) {
			return Log.d(tag, msg, t);
		}

		@Override
		public int d(final String fmt, final Object... args) {
			// Locale.US keeps numbers formatted the same on every device, e.g. %.1f of 1.5 gives
			// 1.5 instead of 1,5 under a German locale; a pattern that does not match its
			// arguments throws IllegalFormatException here.
			return Log.d(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int d(final Throwable t, final String fmt, final Object... args) {
			// The throwable goes last to Log so its stack trace is printed after the message.
			return Log.d(tag, String.format(Locale.US, fmt, args), t);
		}

		@Override
		public int e(final String msg) {
			return Log.e(tag, msg);
		}

		@Override
		public int e(final Throwable t, final String msg) {
			return Log.e(tag, msg, t);
		}

		@Override
		public int e(final String fmt, final Object... args) {
			return Log.e(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int e(final Throwable t, final String fmt, final Object... args) {
			return Log.e(tag, String.format(Locale.US, fmt, args), t);
		}

		@Override
		public int i(final String msg) {
			return Log.i(tag, msg);
		}

		@Override
		public int i(final Throwable t, final String msg) {
			return Log.i(tag, msg, t);
		}

		@Override
		public int i(final String fmt, final Object... args) {
			return Log.i(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int i(final Throwable t, final String fmt, final Object... args) {
			return Log.i(tag, String.format(Locale.US, fmt, args), t);
		}

		@Override
		public int v(final String msg) {
			return Log.v(tag, msg);
		}

		@Override
		public int v(final Throwable t, final String msg) {
			return Log.v(tag, msg, t);
		}

		@Override
		public int v(final String fmt, final Object... args) {
			return Log.v(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int v(final Throwable t, final String fmt, final Object... args) {
			return Log.v(tag, String.format(Locale.US, fmt, args), t);
		}

		@Override
		public int w(final String msg) {
			return Log.w(tag, msg);
		}

		@Override
		public int w(final Throwable t, final String msg) {
			return Log.w(tag, msg, t);
		}

		@Override
		public int w(final String fmt, final Object... args) {
			return Log.w(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int w(final Throwable t, final String fmt, final Object... args) {
			return Log.w(tag, String.format(Locale.US, fmt, args), t);
		}

	}

	/**
	 * logs only errors and warnings.
	 */
	private static class NullGlomperLogger extends GlomperLogger {

		protected NullGlomperLogger(final String tag) {
			super(tag);
		}

		@Override
		public int d(final String msg) {
			// Returns 0 as if nothing was written; message and arguments are ignored, so a
			// mismatched pattern at the d, i and v levels never throws in this variant.
			return 0;
		}

		@Override
		public int d(final Throwable t, final String msg) {
			return 0;
		}

		@Override
		public int d(final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int d(final Throwable t, final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int e(final String msg) {
			// Errors and warnings stay visible even when DEBUG is false.
			return Log.e(tag, msg);
		}

		@Override
		public int e(final Throwable t, final String msg) {
			return Log.e(tag, msg, t);
		}

		@Override
		public int e(final String fmt, final Object... args) {
			return Log.e(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int e(final Throwable t, final String fmt, final Object... args) {
			return Log.e(tag, String.format(Locale.US, fmt, args), t);
		}

		@Override
		public int i(final String msg) {
			return 0;
		}

		@Override
		public int i(final Throwable t, final String msg) {
			return 0;
		}

		@Override
		public int i(final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int i(final Throwable t, final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int v(final String msg) {
			return 0;
		}

		@Override
		public int v(final Throwable t, final String msg) {
			return 0;
		}

		@Override
		public int v(final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int v(final Throwable t, final String fmt, final Object... args) {
			return 0;
		}

		@Override
		public int w(final String msg) {
			return Log.w(tag, msg);
		}

		@Override
		public int w(final Throwable t, final String msg) {
			return Log.w(tag, msg, t);
		}

		@Override
		public int w(final String fmt, final Object... args) {
			return Log.w(tag, String.format(Locale.US, fmt, args));
		}

		@Override
		public int w(final Throwable t, final String fmt, final Object... args) {
			return Log.w(tag, String.format(Locale.US, fmt, args), t);
		}

	}

	/**
	 * Holder classes: each INSTANCE is created only when getLogger first returns it, so a process
	 * that never sees DEBUG true never builds the Android variant.
	 */
	private static final class NullLogger {
		private static final GlomperLogger INSTANCE = new NullGlomperLogger(Glomper.TAG);
	}

	private static final class AndroidLogger {
		private static final GlomperLogger INSTANCE = new AndroidGlomperLogger(Glomper.TAG);
	}

	// **************************************************
	// ** DEBUG
	// **************************************************
	public abstract int d(final String msg);

	/**
	 * Every abstract method returns an int taken from Log or 0, which callers may ignore.
	 */
	public abstract int d(final Throwable t, final String msg);

	/**
	 * For a call like d(t, "msg") Java picks the (Throwable, String) overload over the varargs
	 * one, and d("x") likewise picks d(String), so plain messages skip String.format.
	 */
	public abstract int d(final String fmt, final Object... args);

	public abstract int d(final Throwable t, final String fmt, final Object... args);

	// **************************************************
	// ** ERROR
	// **************************************************
	public abstract int e(final String msg);

	public abstract int e(final Throwable t, final String msg);

	public abstract int e(final String fmt, final Object... args);

	public abstract int e(final Throwable t, final String fmt, final Object... args);

	// **************************************************
	// ** INFO
	// **************************************************
	public abstract int i(final String msg);

	public abstract int i(final Throwable t, final String msg);

	public abstract int i(final String fmt, final Object... args);

	public abstract int i(final Throwable t, final String fmt, final Object... args);

	// **************************************************
	// ** VERBOSE
	// **************************************************
	public abstract int v(final String msg);

	public abstract int v(final Throwable t, final String msg);

	public abstract int v(final String fmt, final Object... args);

	public abstract int v(final Throwable t, final String fmt, final Object... args);

	// **************************************************
	// ** WARNING
	// **************************************************
	public abstract int w(final String msg);

	public abstract int w(final Throwable t, final String msg);

	public abstract int w(final String fmt, final Object... args);

	public abstract int w(final Throwable t, final String fmt, final Object... args);

}
