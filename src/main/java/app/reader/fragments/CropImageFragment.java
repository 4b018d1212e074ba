/*
 * Lets the reader choose a square crop of a picture file. The picture is decoded when the view is
 * made. CropView draws the picture scaled to fit, shades everything outside the square and moves
 * the square along the longer side as the finger drags. getCroppedImagePath then cuts that square
 * from the full-size picture and writes it to the cache.
 */
package app.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The picture picked for text on image, cropped to the square that image is: the largest square
 * of the picture, which the reader drags along the picture's longer side.
 */
public class CropImageFragment extends app.ui.BaseFragment {
	private Bitmap image;
	private CropView cropView;

	public static CropImageFragment newInstance(String imagePath)
	{
		CropImageFragment fragment = new CropImageFragment();
		Bundle args = new Bundle();
		args.putString("path", imagePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// decodeFile gives null when the file cannot be decoded; drawing, touch and cropping then
		// do nothing.
		image = BitmapFactory.decodeFile(requireArguments().getString("path"));
		cropView = new CropView(getActivity());
		return cropView;
	}

	@Override
	public int getFragmentId()
	{
		return 76;
	}

	/**
	 * The square chosen, saved as a JPEG in the app's cache; null when
	 * the picture cannot be read or written.
	 */
	public String getCroppedImagePath()
	{
		if (image == null) {
			return null;
		}
		Rect square = cropView.getSquare();
		// The square is in the picture's own pixels, so the crop keeps full resolution whatever
		// the view's size.
		Bitmap cropped = Bitmap.createBitmap(image, square.left, square.top, square.width(), square.height());
		// The file name never changes, so each crop replaces the last one.
		File file = new File(requireContext().getCacheDir(), "cropped-image.jpg");
		try (OutputStream output = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, output);
			return file.getAbsolutePath();
		} catch (IOException e) {
			showError(e.getMessage());
			return null;
		}
	}

	private class CropView extends View {
		private final Paint shade = new Paint();
		private final Paint frame = new Paint();
		/**
		 * Where the square starts along the picture's longer side, in picture pixels, from 0 up to
		 * the longer side minus the shorter one.
		 */
		private int offset;
		private float lastX;
		private float lastY;

		CropView(Context context)
		{
			super(context);
			shade.setColor(0x99000000);
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(4);
			if (image != null) {
				// Starts centred: an 800 by 600 picture gives side 600 and offset 100, so the
				// square spans x 100 to 700.
				offset = (Math.max(image.getWidth(), image.getHeight()) - getSide()) / 2;
			}
		}

		private int getSide()
		{
			return Math.min(image.getWidth(), image.getHeight());
		}

		private boolean isWide()
		{
			return image.getWidth() > image.getHeight();
		}

		/**
		 * In the picture's pixels.
		 */
		Rect getSquare()
		{
			int side = getSide();
			return isWide() ? new Rect(offset, 0, offset + side, side) : new Rect(0, offset, side, offset + side);
		}

		private float getScale()
		{
			// Fits the whole picture in the view: a 400 by 400 view and an 800 by 600 picture give
			// min(0.5, 0.667) = 0.5.
			return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (image == null) {
				return;
			}
			float scale = getScale();
			RectF shown = new RectF(0, 0, image.getWidth() * scale, image.getHeight() * scale);
			// Centres the scaled picture, leaving equal margins on the side that does not fill the
			// view.
			shown.offset((getWidth() - shown.width()) / 2, (getHeight() - shown.height()) / 2);
			canvas.drawBitmap(image, null, shown, null);
			Rect square = getSquare();
			RectF crop = new RectF(shown.left + square.left * scale, shown.top + square.top * scale,
					shown.left + square.right * scale, shown.top + square.bottom * scale);
			// Four bands cover the picture above, below, left and right of the square. The side
			// bands span only the square's height, so no two bands overlap.
			canvas.drawRect(shown.left, shown.top, shown.right, crop.top, shade);
			canvas.drawRect(shown.left, crop.bottom, shown.right, shown.bottom, shade);
			canvas.drawRect(shown.left, crop.top, crop.left, crop.bottom, shade);
			canvas.drawRect(crop.right, crop.top, shown.right, crop.bottom, shade);
			canvas.drawRect(crop, frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (image == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float moved = isWide() ? event.getX() - lastX : event.getY() - lastY;
				int range = Math.max(image.getWidth(), image.getHeight()) - getSide();
				// Screen movement divided by the scale gives picture pixels, clamped to the range.
				// At scale 0.5 a 20 px drag moves the square 40 px. A square picture has a range
				// of 0, so its square cannot move.
				offset = Math.max(0, Math.min(range, offset + Math.round(moved / getScale())));
				invalidate();
			}
			// Recorded on every event, including the first touch, so each move is measured from
			// the previous position.
			lastX = event.getX();
			lastY = event.getY();
			// Returning true takes the whole gesture, so move events keep arriving.
			return true;
		}
	}
}
