/*
 * Defines the abstract base for opening, configuring and driving a camera device. Subclasses
 * supply the device work: opening and closing, preview output, picture capture, and flash, focus
 * and zoom control. The nested value types describe what a device offers: Resolution holds a size
 * with its fps ranges, sorted by RangeComparator when built, and ResolutionAreaComparator puts the
 * largest area first. The volatile mode fields are public so other threads read the latest write,
 * and a few capability queries default to "unsupported" unless overridden.
 */
package app.camera;

import android.location.Location;
import android.view.SurfaceHolder;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A class which deals with connecting, and communicating with, a camera device.
 */
public abstract class CameraController {

	public enum BurstType {
		BURSTTYPE_NONE,
		BURSTTYPE_EXPO,
		BURSTTYPE_FOCUS,
		BURSTTYPE_NORMAL,
		BURSTTYPE_CONTINUOUS
	}

	public enum TonemapProfile {
		TONEMAPPROFILE_OFF,
		TONEMAPPROFILE_REC709,
		TONEMAPPROFILE_SRGB,
		TONEMAPPROFILE_LOG,
		TONEMAPPROFILE_GAMMA,
		TONEMAPPROFILE_JTVIDEO,
		TONEMAPPROFILE_JTLOG,
		TONEMAPPROFILE_JTLOG2
	}

	public enum Facing {
		FACING_BACK,
		FACING_FRONT,
		FACING_EXTERNAL,
		FACING_UNKNOWN
	}

	/**
	 * Size value: equality and hashing use width and height only, so two sizes with different fps
	 * ranges or high-speed flags count as the same.
	 */
	public static class Resolution {
		public final int width, height;
		/**
		 * Each entry is read as {min, max}, so every array needs at least two elements for sorting
		 * and toString.
		 */
		public final List<int[]> ranges;
		public final boolean highSpeed;

		public Resolution(int width, int height) {
			// A new mutable list is needed because the main constructor sorts it in place.
			this(width, height, new ArrayList<int[]>(), false);
		}

		public Resolution(int width, int height, List<int[]> ranges, boolean highSpeed) {
			this.width = width;
			this.height = height;
			this.ranges = ranges;
			this.highSpeed = highSpeed;
			// Sorts the caller's list in place and keeps that same list, so the caller sees it
			// reordered.
			Collections.sort(ranges, new RangeComparator());
		}

		@Override
		public boolean equals(Object o) {
			if( !(o instanceof Resolution) )
				return false;
			Resolution that = (Resolution)o;
			return ( this.width == that.width && this.height == that.height );
		}

		/**
		 * Consistent with equals, since equal sizes give equal hashes; 1920x1080 hashes to
		 * 1920*41+1080 = 79800.
		 */
		@Override
		public int hashCode() {
			// must override this, as we override equals()
			return width*41 + height;
		}

		@NonNull
		@Override
		public String toString() {
			StringBuilder ranges_string = new StringBuilder();
			for(int[] range : ranges) {
				ranges_string.append(" [").append(range[0]).append("-").append(range[1]).append("]");
			}
			String highSpeedSuffix = "";
			if(highSpeed) highSpeedSuffix = "-hs";
			// With one range {15,30} and highSpeed set, 1920x1080 prints as "1920x1080
			// [15-30]-hs", with two spaces because each range starts with its own space.
			return this.width + "x" + this.height + " " + ranges_string + highSpeedSuffix;
		}
	}

	// sort in reverse order of area
	public static class ResolutionAreaComparator implements Comparator<Resolution>, Serializable {
		private static final long serialVersionUID = 5802214721073718212L;

		@Override
		public int compare(Resolution past, Resolution next) {
			// Larger area sorts first: comparing 1280x720 (past) with 1920x1080 (next) gives
			// 2073600-921600 = 1152000, a positive result, so 1920x1080 goes ahead.
			return next.width * next.height - past.width * past.height;
		}
	}

	/**
	 * Sorts fps ranges {min, max} by their minimum, then by their maximum, in ascending order.
	 */
	public static class RangeComparator implements Comparator<int[]>, Serializable {
		private static final long serialVersionUID = 5802214721073728212L;

		@Override
		public int compare(int[] past, int[] next) {
			// Equal minimums fall back to the maximum: {15,30} against {15,24} gives 30-24 = 6, so
			// {15,24} sorts first.
			if(past[0] == next[0]) return (past[1]-next[1]);
			else return (past[0]-next[0]);
		}
	}

	public interface BooleanCallback {
		void onResult(boolean value);
	}

	/**
	 * Plain holder filled by getSettings; any field left unset keeps the Java default (null, false
	 * or 0).
	 */
	public static class Settings {
		public List<String> whiteBalanceModes;
		public List<Integer> zoomRatios;
		public List<String> focusModes;
		public List<Resolution> pictureSizes;
		public List<Resolution> videoSizes;
		public List<Resolution> previewSizes;
		public List<Resolution> highSpeedSizes;
		public boolean noiseReduction, hdr, stabilization, faceDetection;
		public int jpegQuality;
		public boolean flashOn;
		public float focusDistance;
		public float exposureCompensation;
		public float aspectRatio;
	}

	public interface Tag {
	}

	public interface Action {
		void execute();
	}

	public final int cameraId;
	/**
	 * Volatile so a write on one thread is visible to readers on others; no compound update is
	 * atomic.
	 */
	public volatile int mode;
	public volatile int wbMode;
	public volatile int afMode;
	public volatile int flashMode;
	public volatile int zoom;

	public CameraController(final int camera_id) {
		cameraId = camera_id;
	}

	public abstract Facing getFacing();

	public abstract String getCameraId();

	public abstract int getSensorOrientation();

	public abstract Settings getSettings() throws CameraException;

	abstract public Resolution getOutputSize();

	public abstract void open() throws CameraException;

	public abstract void close();

	public abstract boolean isRunning();

	/**
	 * Default for subclasses that never report busy; the zoom, flash and timestamp queries below
	 * also default to unsupported or zero.
	 */
	public boolean isBusy() {
		return false;
	}

	public abstract void setDisplayOrientation(int degrees);

	public abstract void release();

	public void onStarted() {
	}

	public abstract void setPreviewTexture(TextureView textureView);

	public abstract void setPreviewDisplay(SurfaceHolder holder);

	public abstract void setBurstType(BurstType type);

	public abstract void setPreviewSize(int width, int height);
	public abstract void setPictureSize(int width, int height);

	public abstract void setCaptureOrientation(boolean flag, int degrees);

	public abstract void setLocation(Location location);

	public abstract void startPreview();

	public abstract boolean isRecording();

	public abstract void takePicture(Tag tag, Action action);

	public boolean isZoomSupported() {
		return false;
	}

	public int getMaxZoom() {
		return 0;
	}

	public abstract int getZoom();

	public boolean hasFlash() {
		return false;
	}

	public abstract void setFlashMode(int flash_mode);

	public abstract void setAutoExposure(boolean enable);

	public abstract void setTorch(boolean enable);

	public abstract void setFocusMode(String focus_mode);

	public abstract void lockFocus();

	public abstract void unlockFocus();

	public abstract void setAudioEnabled(boolean value);

	public long getTimestamp() {
		return 0;
	}
}
