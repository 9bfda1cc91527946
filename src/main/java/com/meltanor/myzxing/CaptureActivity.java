/*
 * A camera barcode scanner. onResume opens the default camera, records its preview size, rotates
 * the display and sets this class as the preview callback. It then starts the preview at once if
 * the surface exists, or waits for surfaceCreated. onPause removes the callback, stops the preview
 * and releases the camera. Each frame is decoded on the main thread, where the camera was opened.
 * An http(s) result opens WebViewTaoBaoActivity and closes this screen; other text is shown and
 * scanning goes on.
 */
package com.meltanor.myzxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.meltanor.R;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;

import java.io.IOException;

/**
 * 扫描二维码：相机预览的每一帧(NV21)交给zxing解码，网址用WebViewTaoBaoActivity打开，其它内容显示出来
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView sv_preview;
	private TextView tv_result;
	private Camera mCamera;
	/**
	 * The surface has its own life cycle. After a pause and resume it may still exist, and
	 * surfaceCreated will not fire again.
	 */
	private boolean hasSurface;
	// 预览帧的宽高
	private int mWidth;
	private int mHeight;
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		sv_preview = (SurfaceView) findViewById(R.id.sv_preview);
		tv_result = (TextView) findViewById(R.id.tv_result);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// open() throws RuntimeException if the camera is busy or not allowed, and returns
			// null when there is no back camera. Both cases reach the null check.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (mCamera == null) {
			tv_result.setText("无法打开相机");
			return;
		}
		// NV21 frames passed to onPreviewFrame have this size, so the luminance source uses it.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mWidth = size.width;
		mHeight = size.height;
		// 后置相机的画面横着，按屏幕方向转正
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		// Rotation constants are 0 to 3, so degrees is 0, 90, 180 or 270. Example: ROTATION_0
		// gives 90, ROTATION_90 gives 0, and ROTATION_270 gives (90-270+360)%360 = 180.
		mCamera.setDisplayOrientation((90 - degrees + 360) % 360);
		mCamera.setPreviewCallback(this);
		SurfaceHolder holder = sv_preview.getHolder();
		if (hasSurface) {
			startPreview(holder);
		} else {
			// Every resume without a surface adds this callback again; the hasSurface guard in
			// surfaceCreated stops a repeat from starting the preview twice.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is removed before stopping and releasing, so no frame reaches a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Cleared so startPreview and a later onPause skip the camera that was released.
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against the same callback having been added more than once.
		if (!hasSurface) {
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume will then wait for surfaceCreated before starting the preview.
		hasSurface = false;
	}

	/** 解码一帧预览画面 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// After a URL hit calls finish, frames that are still arriving are dropped here until
		// onPause releases the camera.
		if (isFinishing())
			return;
		// The crop covers the whole frame with no mirroring. The first mWidth*mHeight bytes of
		// NV21 are the luminance plane that this source reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mWidth, mHeight, 0, 0, mWidth, mHeight,
				false);
		try {
			// No hints are set, so the reader tries its default set of formats.
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			handleResult(result.getText());
		} catch (NotFoundException e) {
			// 这一帧里没有找到条码
		} finally {
			// Runs after every frame, found or not, to clear the reader's state for that decode.
			mReader.reset();
		}
	}

	private void handleResult(String text) {
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, WebViewTaoBaoActivity.class);
			intent.putExtra("web", text);
			startActivity(intent);
			finish();
		} else {
			// Scanning goes on, so later frames overwrite this with the same code or another one.
			tv_result.setText(text);
		}
	}
}
