/*
 * Draws an animated spinner of fading radial lines with a text label below it, on a
 * double-buffered canvas. The constructor creates a bold italic font, a paint listener that
 * delegates to onDraw, and a UI-thread job. Every 100 ms that job advances currentAngle by 24
 * degrees and asks for a redraw. Each paint reads that shared angle, and the job stops
 * rescheduling once the widget is disposed.
 */
package com.ti.dvt.internal.resource.explorer.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;

public class BusyIndicator extends Canvas {

	private final int INTERVAL = 100;
	private final float LINE_ANGLE_SPACE = 24f;
	private final int ALPHA = 200;
	private final int ALPHA_DIFF = 20;

	private int outerRadius, innerRadius, lineWidth;
	private String label;
	private Font font;
	private int currentAngle;

	public BusyIndicator(Composite parent, String label, int radius, int lineWidth) {
		super(parent, SWT.DOUBLE_BUFFERED);

		this.outerRadius = radius;
		// Each line's inner end sits at 60% of the radius, truncated toward zero: a radius of 20
		// gives 12, so lines run from 12 to 20.
		this.innerRadius = (int) (radius * 0.6);
		this.lineWidth = lineWidth;
		this.label = label;

		this.font = new Font(parent.getDisplay(), "Arial", 10, SWT.BOLD
				| SWT.ITALIC);

		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				onDraw(e);
			}
		});

		// Disposing the parent disposes this widget without calling dispose(), so the font is
		// also released when the widget's dispose event comes.
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});

		// Advances the spinner angle and repaints until the widget is disposed
		UIJob job = new UIJob(parent.getDisplay(), label) {

			{
				setSystem(true);
			}

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (!isDisposed()) {
					// The compound assignment adds the float and narrows back to int, so the angle
					// grows by 24 per tick.
					currentAngle += LINE_ANGLE_SPACE;
					redraw();
					// The job reschedules itself; once the widget is disposed it is not scheduled
					// again, and the animation ends.
					schedule(INTERVAL);
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule(INTERVAL);
	}

	@Override
	public void dispose() {
		font.dispose();
		super.dispose();
	}

	private void onDraw(PaintEvent e) {
		final GC gc = e.gc;
		final int w = e.width;
		final int h = e.height;

		gc.setFont(font);
		final Point labelExtend = gc.textExtent(label);

		gc.setAntialias(SWT.ON);
		gc.setLineCap(SWT.CAP_ROUND);
		gc.setLineWidth(lineWidth);

		Transform tr = new Transform(e.display);
		// The spinner centre is raised by half the label height, while the label is later drawn
		// outerRadius below the unshifted centre.
		tr.translate(w / 2, h / 2 - labelExtend.y / 2);
		tr.rotate(currentAngle);
		gc.setTransform(tr);

		int alpha = ALPHA;
		// 360 / 24 gives 15 lines per paint.
		for (int angle = currentAngle; angle < currentAngle + 360; angle += LINE_ANGLE_SPACE) {
			alpha -= ALPHA_DIFF;

			// The first line draws at alpha 180, and alpha drops by 20 per line to reach 20 on the
			// ninth; below 24 it is reset to 20, so the remaining lines all stay at 20.
			if (alpha < LINE_ANGLE_SPACE) alpha = ALPHA_DIFF;
			gc.setAlpha(alpha);

			gc.drawLine(innerRadius, 0, outerRadius, 0);

			// Rotations accumulate on one transform, so each line lands 24 degrees behind the
			// previous, fainter one, which forms a fading tail.
			tr.rotate(-LINE_ANGLE_SPACE);
			gc.setTransform(tr);
		}

		// This keeps the angle bounded: a tick from 360 gives 384, and the paint draws at 384 then
		// resets to 0.
		if (currentAngle > 360) currentAngle = 0;
		// Transforms hold native resources, so each one created during a paint is disposed before
		// the paint returns.
		tr.dispose();

		tr = new Transform(e.display);
		tr.translate(w / 2, h / 2);
		gc.setTransform(tr);
		gc.setAlpha(0xff);
		gc.drawText(label, -labelExtend.x / 2, outerRadius);
		tr.dispose();
	}
}
