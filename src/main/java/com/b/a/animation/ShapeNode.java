/*
 * Draws filled shapes and line segments through TextureRenderer.drawShape. Each draw method
 * records a shape type with its size or angles and builds pixel coordinates, often with GlGeometry
 * helpers; applyVertices then sets the colour while convertVertices normalises the coordinates
 * against the parent's FBO size or the design size and copies them into a direct FloatBuffer.
 * invalidate rebuilds the coordinates from the recorded parameters and the current position, and
 * computeBounds offsets and scales them for ClipGroup and FboGroup parents.
 */
package com.b.a.animation;

import com.game.engine.core.Engine;
import com.game.engine.core.Texture;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.TextureRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ShapeNode extends SpriteNode {
	/**
	 * Normalised x, y pairs; ParticleNode moves them directly and then calls uploadVertices.
	 */
	protected float[] vertices = null;
	/**
	 * The pixel coordinates shape types 0 and 1 were drawn from; vertices holds them normalised.
	 */
	private float[] points = null;

	/**
	 * Native-order direct buffer passed to drawShape; reused while its capacity suffices.
	 */
	protected FloatBuffer vertexBuffer = null;
	private int color = 0xff000000;

	/**
	 * 0 triangles, 1 line strip, 2 rect, 3 parallelogram, 4 to 6 round rect with direction 0 to 2,
	 * 7 arc; invalidate switches on it.
	 */
	private int shapeType = 0;

	/**
	 * Number of x, y pairs, e.g. 40 floats give 20.
	 */
	private int vertexCount = 0;

	private int endAngle = 0;
	private int startAngle = 0;
	private int radius = 0;
	/**
	 * convert polygon points to vertices, and prepare internal buffer 
	 * too
	 * @param array polygon points
	 * @param color int value
	 */
	private void drawPolygon(int[] array, int color) {
		applyVertices(GlGeometry.getInstance().polygonVertices(array), color);
	}

	/**
	 * Direction 0 rounds all four corners, 1 only the left ones and 2 only the right ones; above 2
	 * drawRect takes over and records type 2. The radius scales with the x scale only.
	 */
	public void drawRoundRect(int width, int height, int radius, int direction, int color) {
		shapeType = 4 + direction;
		this.width = width;
		this.height = height;
		this.radius = radius;
		if (direction > 2) {
			drawRect(width, height, color);
			return;
		}
		float[] vers = computeBounds();
		int x = (int) vers[0];
		int y = (int) vers[1];
		width = (int) (width * vers[2]);
		height = (int) (height * vers[3]);
		radius = (int) (radius * vers[2]);
		float[] topRight = new float[0], bottomRight = new float[0], topLeft = new float[0], bottomLeft = new float[0];
		// circleVertices turns counterclockwise on the y-down screen (0 right, 90 up), so each
		// corner takes the quarter that points away from the rectangle.
		if (direction != 1) {
			topRight = GlGeometry.getInstance().circleVertices(x - radius
					+ width, y + radius, radius, 0, 90);
			bottomRight = GlGeometry.getInstance().circleVertices(x - radius
					+ width, y - radius + height, radius, -90, 0);
		}
		if (direction != 2) {
			topLeft = GlGeometry.getInstance().circleVertices(x + radius, y
					+ radius, radius, 90, 180);
			bottomLeft = GlGeometry.getInstance().circleVertices(x + radius, y
					- radius + height, radius, 180, 270);
		}
		// Top and bottom strips span between rounded corners: with width 100 and radius 10,
		// direction 0 gives x + 10 and width 80, direction 1 gives x + 10 and 90, direction 2
		// gives x and 90.
		int rectWidth = width - radius * 2;
		int rectX = x + radius;
		if (direction != 0) {
			rectWidth = width - radius;
		}
		if (direction == 2) {
			rectX = x;
		}
		float[] rectTop = GlGeometry.getInstance().rectVertices(rectX, y,
				rectWidth, radius);
		float[] rectBottom = GlGeometry.getInstance().rectVertices(rectX,
				y + height - radius, rectWidth, radius);

		float[] rectMiddle = new float[0];
		// When height is exactly twice the radius the strips meet and no middle piece is needed.
		if (height != radius * 2) {
			rectMiddle = GlGeometry.getInstance().rectVertices(x, y + radius, width,
					height - radius * 2);
		}
		// The pieces are simply appended. draw() draws every shape type except 1 with the same
		// mode, so this order only decides draw order.
		int len = topRight.length + bottomRight.length + topLeft.length + bottomLeft.length + rectTop.length + rectMiddle.length + rectBottom.length;
		float[] all = new float[len];
		int start = 0;
		System.arraycopy(topLeft, 0, all, start, topLeft.length);
		start += topLeft.length;
		System.arraycopy(topRight, 0, all, start, topRight.length);
		start+=topRight.length;
		System.arraycopy(bottomLeft, 0, all, start, bottomLeft.length);
		start+=bottomLeft.length;
		System.arraycopy(bottomRight, 0, all, start, bottomRight.length);
		start+=bottomRight.length;
		System.arraycopy(rectTop, 0, all, start, rectTop.length);
		start+=rectTop.length;
		System.arraycopy(rectMiddle, 0, all, start, rectMiddle.length);
		start+=rectMiddle.length;
		System.arraycopy(rectBottom, 0, all, start, rectBottom.length);
		applyVertices(all, color);
	}

	public void drawParallelogram(int width, int height, int optAngle, int color) {
		shapeType = 3;
		this.width = width;
		this.height = height;
		startAngle = optAngle;
		// Degrees to radians; the top edge is shifted right by height * sin and the height shrinks
		// to height * cos, so 60 degrees with height 100 gives realHeight 50 and widthAdjust 86.
		double angle = optAngle * 2 * Math.PI / 360;
		float[] verticies = computeBounds();
		width = (int) (width * verticies[2]);
		height = (int) (height * verticies[3]);
		int realHeight = (int) (height * Math.cos(angle));
		int widthAdjust = (int) (height * Math.sin(angle));
		int x = (int) verticies[0];
		int y = (int) verticies[1];
		// Past 90 degrees cos turns negative; moving y down by that amount keeps the shape between
		// the original y and y + |realHeight|.
		if (realHeight < 0) {
			y -= realHeight;
		}
		int ver[] = { x + widthAdjust, y, x, y + realHeight,
				x + width, y + realHeight, x + width + widthAdjust, y, };
		drawPolygon(ver, color);
	}

	public void drawArc(int radius, int startAngle, int endAngle, int color) {
		shapeType = 7;
		this.radius = radius;
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		float[] verticies = computeBounds();
		applyVertices(GlGeometry.getInstance().circleVertices((int) verticies[0],
				(int) verticies[1], (int) (radius * verticies[2]), startAngle, endAngle), color);
	}

	public void drawRect(int width, int height, int color) {
		shapeType = 2;
		this.width = width;
		this.height = height;
		float[] verticies = computeBounds();
		applyVertices(GlGeometry.getInstance().rectVertices((int) verticies[0],
				(int) verticies[1], (int) (width * verticies[2]), (int) (height * verticies[3])), color);
	}

	public void drawLineStrip(float []vertex, int color){
		shapeType = 1;
		// The pixel copy lets invalidate renormalise later, and callers may reuse their array.
		points = vertex.clone();
		applyVertices(vertex, color);
	}
	public void drawTriangles(float []vertex, int color){
		shapeType = 0;
		points = vertex.clone();
		applyVertices(vertex, color);
	}
	private void applyVertices(float array[], int color) {
		// A null array leaves colour and vertices as they were.
		if (array == null) {
			return;
		}
		setColor(color);
		convertVertices(array);
	}

	public void setColor(int value) {
		color = value;
	}

	@Override
	public void draw() {
		if (!isVisible() || opacity <= 0) {
			return;
		}
		// Type 1 uses mode 1 and every other type mode 0.
		TextureRenderer.getInstance().drawShape(shapeType == 1? 1 : 0, vertexBuffer, color, opacity, vertexCount);
	}

	private void convertVertices(float array[]) {
		if (array == null) {
			return;
		}
		int len = array.length;
		// The array is reused when the length matches, so per-frame updates of the same shape
		// allocate nothing.
		if (vertices == null || vertices.length != len) {
			vertices = new float[len];
		}
		int w = Engine.designWidth;
		int h = Engine.designHeight;
		if (parent != null) {
			Texture info = parent.getFboInfo();
			if (info != null) {
				w = info.width;
				h = info.height;
			}
		}
		for (int i = 0; i < len; i++) {
			if ((i & 0x1) == 0) {
				vertices[i] = GlGeometry.getInstance().normalizeX(array[i], w);
			} else {
				vertices[i] = GlGeometry.getInstance().normalizeY(array[i], h);
			}
		}
		vertexCount = len >> 1;
		uploadVertices();
	}

	@Override
	public void release() {
		super.release();
		vertices = null;
		vertexBuffer = null;
	}

	protected void uploadVertices(){
		// Reallocated only when too small, at 4 bytes per float; a larger buffer is kept when
		// vertices shrink.
		if (vertexBuffer == null || vertexBuffer.capacity() < vertices.length) {
			// initialize vertex byte buffer for shape coordinates
			ByteBuffer vbb = ByteBuffer.allocateDirect(// (number of
							// coordinate values * 4bytes per float)
							vertices.length * 4);
			// use the device hardware's native byte order
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
		}
		GlGeometry.getInstance().fillFloatBuffer(vertexBuffer, vertices);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		switch (shapeType) {
		case 0:
		case 1: {
			// Rebuilt from the pixel points; vertices are already normalised.
			if (points != null && points.length > 0) {
				applyVertices(points, color);
			}
			break;
		}
		case 2: {
			drawRect(width, height, color);
			break;
		}
		case 3: {
			drawParallelogram(width, height, startAngle, color);
			break;
		}
		case 4:
		case 5:
		case 6: {
			// Direction comes back as shapeType - 4.
			drawRoundRect(width, height, radius, shapeType - 4, color);
			break;
		}
		case 7: {
			drawArc(radius, startAngle, endAngle, color);
			break;
		}
		}
	}

	/**
	 * Returns x, y, scale x and scale y. Under a ClipGroup the position plus scroll is scaled and
	 * offset by the parent's absolute position, e.g. x 100, scrollX -50, scale 2 and absolute x 10
	 * give 110; under an FboGroup only the scroll is added; otherwise x, y and scale 1 come back.
	 */
	private float[] computeBounds() {
		float verticies[] = new float[4];
		verticies[0] = x;
		verticies[1] = y;
		verticies[2] = 1;
		verticies[3] = 1;
		// clip groups need to adjust the shape
		if (parent instanceof ClipGroup) {
			float scaleX = parent.getTotalScaleX();
			float scaleY = parent.getTotalScaleY();
			verticies[0] = (x + ((LayoutContainer)parent).scrollX)
					* scaleX;
			verticies[1] = (y + ((LayoutContainer)parent).scrollY)
					* scaleY;
			verticies[0] += parent.getAbsoluteX();
			verticies[1] += parent.getAbsoluteY();
			verticies[2] *= scaleX;
			verticies[3] *= scaleY;
		}else if(parent instanceof FboGroup){
			verticies[0] = x + ((LayoutContainer)parent).scrollX;
			verticies[1] = y + ((LayoutContainer)parent).scrollY;
		}
		return verticies;
	}

}
