/*
 * Drives the 3D view that follows a target entity across a side-scrolling world. Each update eases
 * the 2D scroll offset in Global.scroll toward the target, clamps it and adds an optional vertical
 * shake. It then rebuilds a look-at view matrix and a perspective or orthographic projection,
 * writing their product into Global.cameraMatrix. Left and right frustum planes taken from that
 * matrix back cullLeft and cullRight, so those reflect the last update. Projection setters take
 * effect on the next update.
 */
package valrarix.canabalt.engine;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Matrix4;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

public final class Camera
{
	public static final float minX = 0.0f;
	public static final float maxX = -2.1474836E09F + Global.cameraExtentX;		// very large negative bound, so horizontal scrolling is practically unlimited
	public static final float minY = 0.0f;
	/**
	 * Scroll y is kept between -160 and 0.
	 */
	public static final float maxY = -160.0f;
	/**
	 * Fixed z of the eye; the world plane sits at z = 0, 694.69 units away.
	 */
	public static final float posZ = -694.69f;

	/**
	 * Remaining shake time in deltaTime units; zero means no shake.
	 */
	private float quakeDuration;
	private float quakeIntensity;
	private float quakeOffsetY;
	private Entity target;

	/**
	 * Focal length per unit of image width; fov 90 gives 1 / (2 * tan 45°) = 0.5.
	 */
	public static float focalLength(float fov)
	{
		return 1.0f / (2.0f * (float) Math.tan(Math.toRadians(fov / 2.0f)));
	}
	
	/**
	 * Eye distance giving the requested screen parallax; fov 90, width 480, interocular 6 and
	 * parallax 12 give 0.5 * 480 * 6 / 12 = 120.
	 */
	public static float distance(float fov, float interocular, float screenParallax, float screenWidth)
	{
		final float lens = Camera.focalLength(fov);
		final float h = lens * screenWidth;
		return (h * interocular) / screenParallax;
	}

	public void update(float deltaTime)
	{
		final Camera camera = this;
		// Without a target, Global.scroll and Global.cameraMatrix keep their previous values.
		if (null == camera.target)
			return;
		
		// apply the camera to the target
		float scrollX = ((int) Global.cameraExtentX >> 1) - camera.target.position.x - ((int) camera.target.size.x >> 1) - Global.cameraExtentX / 2.0f;
		float scrollY = 160.0f - camera.target.position.y - ((int) camera.target.size.y >> 1);
		// Closes a fraction 15 * deltaTime of the remaining gap, a quarter at deltaTime 1/60.
		scrollX = Global.scroll.x + (scrollX - Global.scroll.x) * 15.0f * deltaTime;
		scrollY = Global.scroll.y + (scrollY - Global.scroll.y) * 15.0f * deltaTime;

		// limit top left
		if (scrollX > minX)
			scrollX = 0;
		if (scrollY > minY)
			scrollY = 0;

		// limit bottom right
		if (scrollX < maxX)
			scrollX = maxX;
		if (scrollY < maxY)
			scrollY = maxY;

		// apply the screen shake
		if (camera.quakeDuration > 0)
		{
			// Shake ends when its time runs out, zeroing the offset so the view settles back.
			camera.quakeDuration -= deltaTime;
			// While time remains, each update draws a fresh offset, mapping floatRange(0, 1) from
			// 0..1 onto -intensity..+intensity.
			if (camera.quakeDuration <= 0)
			{
				camera.quakeDuration = 0;
				camera.quakeOffsetY = 0;
			}
			else
				camera.quakeOffsetY = GlobalRand.floatRange(0, 1) * camera.quakeIntensity * 2 - camera.quakeIntensity;
		}

		// calculate how this translates to 3D
		Global.scroll.set(scrollX, scrollY, 0.0f);
		// Eye and look-at point share x and y, so the view runs straight along z; the up axis (0,
		// -1, 0) makes world y grow downward on screen.
		final float camX = -scrollX;
		// Global.scroll.y equals scrollY here, so with no shake and scroll y 0 the eye sits at y
		// 160.
		final float camY = 160.0f + -Global.scroll.y + camera.quakeOffsetY;
		final float camZ = posZ;
		final float centerX = -scrollX;
		final float centerY = camY;
		final float centerZ = 0.0f;
		camera.viewMatrix.lookAt(camX, camY, camZ, centerX, centerY, centerZ, camera.viewUpAxis.x, camera.viewUpAxis.y, camera.viewUpAxis.z);

		// reset the 3D projection
		final float nearZ;
		// Orthographic mode sizes its box from the eye's distance to z = 0, so objects on that
		// plane cover the same area as in perspective mode.
		if (Projection.PERSPECTIVE == camera.projType)
			nearZ = camera.projClipNear;
		else
			nearZ = Math.abs(camZ);
		// Half-height at nearZ; projFOV * PI / 360 is half the vertical angle in radians, so fov
		// 45 gives about 0.414 times nearZ.
		final float frustumPixelHeight = nearZ * (float) Math.tan(camera.projFOV * (float) Math.PI / 360.0f);
		final float frustumPixelWidth = frustumPixelHeight * camera.projAspectRatio;
		// Limits scale each half-extent; the defaults -1, 1, 1, -1 give a symmetric frustum.
		final float l = frustumPixelWidth * camera.projLimitLeft;
		final float r = frustumPixelWidth * camera.projLimitRight;
		final float t = frustumPixelHeight * camera.projLimitTop;
		final float b = frustumPixelHeight * camera.projLimitBottom;
		if (Projection.PERSPECTIVE == camera.projType)
			camera.projMatrix.matrixFrustum(l, r, b, t, camera.projClipNear, camera.projClipFar);
		else
			camera.projMatrix.matrixOrtho(l, r, b, t, camera.projClipNear, camera.projClipFar);

		// combine everything into a single 3D matrix
		Matrix4.matrixMultiply(Global.cameraMatrix, camera.projMatrix, camera.viewMatrix);

		// useful for culling
		Global.cameraMatrix.getFrustumPlaneLeft(camera.clipPlaneLeft);
		// Only the left and right planes are extracted, which is all the cull methods use.
		Global.cameraMatrix.getFrustumPlaneRight(camera.clipPlaneRight);
	}

	/**
	 * Up vector passed to lookAt on every update.
	 */
	private final Vector3 viewUpAxis = new Vector3(0, -1, 0);
	private final Matrix4 viewMatrix = new Matrix4();

	private float projAspectRatio = 1.0f;
	private float projClipNear = 0.1f;
	private float projClipFar = 1000.0f;
	private float projFOV = 45.0f;
	private float projLimitLeft = -1.0f;
	private float projLimitRight = 1.0f;
	private float projLimitTop = 1.0f;
	private float projLimitBottom = -1.0f;
	private Projection projType = Projection.PERSPECTIVE;
	private final Matrix4 projMatrix = new Matrix4();

	private final Vector4 clipPlaneLeft = new Vector4();
	private final Vector4 clipPlaneRight = new Vector4();

	public enum Projection
	{
		ORTHOGRAPHIC,
		PERSPECTIVE
	}

	public void setTarget(Entity target)
	{
		this.target = target;
	}

	/**
	 * Intensity is scaled by 320, so 0.05 allows a vertical offset of up to 16 units either way.
	 */
	public void startQuake(float duration, float intensity)
	{
		this.quakeDuration = duration;
		this.quakeIntensity = 320 * intensity;
	}

	/**
	 * Clears the offset at once, so the next update already builds an unshaken view.
	 */
	public void stopQuake()
	{
		this.quakeDuration = 0;
		this.quakeIntensity = 0;
		this.quakeOffsetY = 0;
	}

	public void setAspectRatio(float aspectRatio)
	{
		this.projAspectRatio = aspectRatio;
	}

	public float getAspectRatio()
	{
		return this.projAspectRatio;
	}

	public void setDepthRange(float nearZ, float farZ)
	{
		this.projClipNear = nearZ;
		this.projClipFar = farZ;
	}

	public void setFOV(float degrees)
	{
		this.projFOV = degrees;
	}
	
	public float getFOVVertical()
	{
		return this.projFOV;
	}
	
	/**
	 * Computes 2 * atan(tan(fov / 2) * aspect); fov 90 with aspect 1 gives 90.
	 */
	public float getFOVHorizontal()
	{
		final double halfAngle = this.projFOV * (float) Math.PI / 360.0;
		final double v = Math.tan(halfAngle) * projAspectRatio;
		return (float) Math.toDegrees(Math.atan(v)) * 2;
	}

	public void setProjectionType(Projection projection)
	{
		this.projType = projection;
	}

	public void setProjectionLimits(float left, float right, float top, float bottom)
	{
		this.projLimitLeft = left;
		this.projLimitRight = right;
		this.projLimitTop = top;
		this.projLimitBottom = bottom;
	}

	public float cullLeft(Vector3 vertexWorld)
	{
		// Plane coefficients dotted with the point plus the constant term; the sign tells which
		// side of the plane the point is on.
		return clipPlaneLeft.x * vertexWorld.x + clipPlaneLeft.y * vertexWorld.y + clipPlaneLeft.z * vertexWorld.z + clipPlaneLeft.a;
	}

	public float cullRight(Vector3 vertexWorld)
	{
		return clipPlaneRight.x * vertexWorld.x + clipPlaneRight.y * vertexWorld.y + clipPlaneRight.z * vertexWorld.z + clipPlaneRight.a;
	}

	/**
	 * Height of the visible area at a given eye distance; fov 45 at 694.69 gives about 575.5.
	 */
	public float perspectiveFrustumHeight(float distance)
	{
		return (float) Math.tan(Math.toRadians(projFOV / 2.0f)) * 2.0f * distance;
	}

	public float perspectiveViewOriginY(float z)
	{
		// Distance is measured from the eye at posZ; for z 0 that is 694.69, giving 160 - 287.75 ≈
		// -127.75, the smallest visible y when the eye sits at y 160.
		final float frustumMinY = -perspectiveFrustumHeight(z - posZ) / 2.0f;
		return 160.0f + frustumMinY;
	}
}
