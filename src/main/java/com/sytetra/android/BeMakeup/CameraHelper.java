/*
 * Chooses a camera, opens it, and sets its display orientation, preview size, picture size and
 * focus mode before handing it to the TexImage renderer. The constructor selects the first
 * front-facing camera, or id 0 if there is none. setUpCamera opens that id, computes the display
 * angle and runs configureCameraSize, which fills the size lists that determinePreviewSize and
 * then determinePictureSize read, before it starts the preview. Each setUpCamera is paired with a
 * releaseCamera, and switchCamera chains the two. Most failures are caught and printed rather than
 * thrown to the caller.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.texfilter.TexImage;
import com.sytetra.android.BeMakeup.libapi.Log;

import java.util.List;

/**
 * 카메라와 관련된 기능을 모아놓은 클라스
 */
public class CameraHelper {
	private Activity activity;
	private TexImage texImage = null;
	/**
	 * Null until setUpCamera opens a camera, and null again after releaseCamera; callers such as
	 * the capture code use it directly.
	 */
	public Camera camera;
	/**
	 * Passed to Camera.open on API 9 and later and to getCameraInfo; switchCamera cycles it modulo
	 * the camera count.
	 */
	public int cameraId = 0;

	/**
	 * Filled by configureCameraSize from the open camera's parameters and read by both determine
	 * methods, so those only work after it has run.
	 */
	private List<Camera.Size> previewSizes;
	private List<Camera.Size> pictureSizes;
	/**
	 * The chosen sizes that are applied to the camera parameters; previewSize is the target used
	 * when the picture size is chosen.
	 */
	public Camera.Size previewSize;
	public Camera.Size pictureSize;


	public CameraHelper(Activity activity, TexImage texImage) {
		this.activity = activity;
		this.texImage = texImage;

		// Stays 0, the first camera, when no front camera exists or the query throws.
		cameraId = 0;
		// Select the first front-facing camera
		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
		} catch (Exception e) {
			cameraId = 0;
			e.printStackTrace();
		}
	}

	public static boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public static boolean hasCamera(int cameraType) {
		int camId = getCameraTypeId(cameraType);
		return camId != -1;
	}

	/**
	 * Returns the index of the first camera whose facing equals cameraType, or -1 when none
	 * matches, e.g. a device with only a back camera gives -1 for the front type.
	 */
	private static int getCameraTypeId(int cameraType) {
		int nCam = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < nCam; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == cameraType) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the selected camera, configures it and starts the preview.
	 */
	public void setUpCamera() {
		Log.d("CameraHelper", "## setUpCamera... mCameraId = " + cameraId);
		try {
			// Before API 9 only the no-argument open exists, which opens the default camera and
			// ignores cameraId.
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			// The angle and sizes are set before the renderer is attached and the preview starts,
			// and the renderer receives this angle and the front-camera mirror flag.
			int camAngle = getCameraAngle();
			camera.setDisplayOrientation(camAngle);
			configureCameraSize();

			boolean flipH = isFrontFacing();
			Log.d("CameraHelper", " Orientation = " + camAngle + ", flipH = " + flipH);
			texImage.setUpCamera(camera, camAngle, flipH, false);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches the camera from the texture image and releases it.
	 */
	public void releaseCamera() {
		Log.d("CameraHelper", "## releaseCamera...");
		// The renderer lets go of the camera before it is released; camera is then nulled so a
		// later setUpCamera reopens it.
		texImage.releaseCamera(camera);
		try {
			camera.release();
			camera = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPortrait() {
		Configuration config = activity.getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public void switchCamera() {
		// stop and release current camera
		releaseCamera();
		// Wraps around to the first camera, e.g. with two cameras id 1 becomes 0.
		cameraId = (cameraId + 1) % getCameraCount();
		setUpCamera();
	}

	public boolean isFrontFacing() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getCameraCount() {
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			return Camera.getNumberOfCameras();
		} else {
			// Without the multi-camera API the count is 1 or 0, taken from the camera system
			// feature.
			return hasCameraFeature() ? 1 : 0;
		}
	}

	private boolean hasCameraFeature() {
		PackageManager packageManager = activity.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public int getCameraAngle() {
		int result = 0;
		try {
			int degrees = 0;
			Display d = this.activity.getWindowManager().getDefaultDisplay();
			// Converts the display rotation constant to degrees; an unknown value keeps 0.
			switch (d.getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}

			if (android.os.Build.VERSION.SDK_INT >= 9) {
				Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);

				// Front cameras add the display rotation and back cameras subtract it, e.g. a back
				// sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0, and a
				// front sensor at 270 with rotation 90 gives 360 % 360 = 0.
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (info.orientation + degrees) % 360;
				} else { // back-facing
					result = (info.orientation - degrees + 360) % 360;
				}
			} else {
				// Before API 9 the sensor is treated as mounted at 90 degrees.
				result = (90 - degrees + 360) % 360;
			}

			// Outside the gold build the computed angles are shown on screen.
			if (!AppMain.isGold()) {
				String msg = String.format("Surface.ROTATION=%d, Camera angle=%d", degrees, result);
				Log.showMsg(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Chooses the preview and picture sizes and applies them to the camera.
	 */
	@SuppressWarnings("deprecation")
	protected void configureCameraSize() {
		Log.d("CameraHelper", "## configureCameraSize...");
		try {
			Camera.Parameters parameters = camera.getParameters();

			previewSizes = parameters.getSupportedPreviewSizes();
			pictureSizes = parameters.getSupportedPictureSizes();
			
			if (!AppMain.isGold()) {
				Log.d("CameraHelper", "* List of all supported preview sizes");
				for (Camera.Size size : previewSizes) {
					Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
				}
				Log.d("CameraHelper", "* List of all supported picture sizes");
				for (Camera.Size size : pictureSizes) {
					Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
				}
			}
		

			// The screen size from AppMain is the target for the preview, and the picture size is
			// then matched to the chosen preview size.
			previewSize = determinePreviewSize(AppMain.screenWidth, AppMain.screenHeight);
			if (previewSize != null) {
				pictureSize = determinePictureSize(previewSize);
			} else {
				// Fallback uses the first supported preview size and the last supported picture
				// size.
				Log.d("CameraHelper", "No detected Preview/Picture size!!! Set the first one!");
				previewSize = previewSizes.get(0);
				int n = pictureSizes.size();
				pictureSize = pictureSizes.get(n - 1);
			}
			if (!AppMain.isGold()) {
				Log.d("CameraHelper", "Selected Preview size - W: " + previewSize.width
						+ ", H: " + previewSize.height);
				Log.d("CameraHelper", "Selected Picture size - W: " + pictureSize.width
						+ ", H: " + pictureSize.height);
				Log.showMsg("Preview size - W: " + previewSize.width
						+ ", H: " + previewSize.height);
			}

			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			// Continuous picture focus is set only when the camera lists it.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			camera.setParameters(parameters);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the preview size whose aspect ratio is closest to the desired one,
	 * skipping sizes smaller than the desired size in both dimensions.
	 */
	protected Camera.Size determinePreviewSize(int desiredWidth, int desiredHeight) {
		Log.d("CameraHelper", "## determinePreviewSize...");
		Camera.Size result = null;

		try {
			// In landscape the dimensions are swapped so desiredHeight holds the longer screen
			// side and desiredRatio is long over short, comparable to camera sizes taken as width
			// over height.
			boolean isPortrait = isPortrait();
			int temp = 0;
			if (!isPortrait) {
				temp = desiredWidth;
				desiredWidth = desiredHeight;
				desiredHeight = temp;
			}

			float desiredRatio = (float) desiredHeight / (float) desiredWidth;
			float deltaRatio = Float.MAX_VALUE;
			Log.d("CameraHelper", " Aspect-ratio = " + desiredRatio + ". Portrait = " + isPortrait);

			// The first size is always taken as a start; a later one replaces it only with a
			// strictly smaller ratio gap and when its width reaches desiredHeight or its height
			// reaches desiredWidth. E.g. a 1080x1920 portrait target of 1.778 over [1280x960,
			// 1280x720, 1920x1080]: 1280x960 starts (gap 0.444), 1280x720 is skipped as too small,
			// and 1920x1080 wins with gap 0.
			for (Camera.Size size : previewSizes) {
				float ratio = (float) size.width / (float) size.height;
				float delta = Math.abs(desiredRatio - ratio);
				if (result == null || delta < deltaRatio) {
					if (result == null || size.width >= desiredHeight || size.height >= desiredWidth) {
						result = size;
						deltaRatio = delta;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Returns the picture size equal to the preview size if supported;
	 * otherwise the one with the closest aspect ratio.
	 */
	protected Camera.Size determinePictureSize(Camera.Size previewSize) {
		Log.d("CameraHelper", "## determinePictureSize...");
		Camera.Size retSize = null;
		try {
			// Camera.Size equality compares width and height, so an exact match is returned at
			// once.
			for (Camera.Size size : pictureSizes) {
				if (size.equals(previewSize))
					return size;
			}
			// if the preview size is not supported as a picture size
			Log.d("CameraHelper", " - Same picture size not found!!!");
			float reqRatio = (float) previewSize.width / previewSize.height;
			float curRatio, deltaRatio;
			float deltaRatioMin = Float.MAX_VALUE;
			// Same rule as determinePreviewSize with the preview size as target, e.g. preview
			// 1920x1080 over [4000x3000, 3840x2160] starts with 4000x3000 (gap 0.444) and then
			// takes 3840x2160 (gap 0).
			for (Camera.Size size : pictureSizes) {
				curRatio = (float) size.width / size.height;
				deltaRatio = Math.abs(reqRatio - curRatio);
				if (retSize == null || deltaRatio < deltaRatioMin) {
					if (retSize == null || size.width >= previewSize.width || size.height >= previewSize.height) {
						retSize = size;
						deltaRatioMin = deltaRatio;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the list is empty or an exception was caught.
		return retSize;
	}
}
