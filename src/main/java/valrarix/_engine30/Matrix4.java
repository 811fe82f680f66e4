package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * 4x4 float matrix, column-major as GL expects (element [col*4+row]), same conventions as
 * android.opengl.Matrix. _mBuffer wraps _m, so it always shows the current values.
 */
public class Matrix4
{
	public final float[] _m = new float[16];
	public final FloatBuffer _mBuffer = FloatBuffer.wrap(_m);

	private static final float[] scratch = new float[16];

	public Matrix4()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++)
			_m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}

	/**
	 * this = this × T(x, y, z).
	 */
	public void translate(float x, float y, float z)
	{
		for (int r = 0; r < 4; r++)
			_m[12 + r] += _m[r] * x + _m[4 + r] * y + _m[8 + r] * z;
	}

	public void translate(Vector3 v)
	{
		translate(v.x, v.y, v.z);
	}

	/**
	 * Sets this to a rotation of angle degrees about the axis (x, y, z).
	 */
	public void createRotation(float angle, float x, float y, float z)
	{
		setIdentity();
		float len = Vector3.magnitude(x, y, z);
		if (len == 0)
			return;
		x /= len;
		y /= len;
		z /= len;
		float rad = (float) Math.toRadians(angle);
		float s = (float) Math.sin(rad), c = (float) Math.cos(rad), nc = 1.0f - c;
		_m[0] = x * x * nc + c;
		_m[1] = y * x * nc + z * s;
		_m[2] = x * z * nc - y * s;
		_m[4] = x * y * nc - z * s;
		_m[5] = y * y * nc + c;
		_m[6] = y * z * nc + x * s;
		_m[8] = x * z * nc + y * s;
		_m[9] = y * z * nc - x * s;
		_m[10] = z * z * nc + c;
	}

	public void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
			float upX, float upY, float upZ)
	{
		float fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
		float rlf = 1.0f / Vector3.magnitude(fx, fy, fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;
		// s = f × up
		float sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
		float rls = 1.0f / Vector3.magnitude(sx, sy, sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;
		// u = s × f
		float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
		_m[0] = sx;
		_m[1] = ux;
		_m[2] = -fx;
		_m[3] = 0;
		_m[4] = sy;
		_m[5] = uy;
		_m[6] = -fy;
		_m[7] = 0;
		_m[8] = sz;
		_m[9] = uz;
		_m[10] = -fz;
		_m[11] = 0;
		_m[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
		_m[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
		_m[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
		_m[15] = 1;
	}

	public void matrixFrustum(float left, float right, float bottom, float top, float near, float far)
	{
		float rw = 1.0f / (right - left), rh = 1.0f / (top - bottom), rd = 1.0f / (near - far);
		for (int i = 0; i < 16; i++)
			_m[i] = 0;
		_m[0] = 2.0f * near * rw;
		_m[5] = 2.0f * near * rh;
		_m[8] = (right + left) * rw;
		_m[9] = (top + bottom) * rh;
		_m[10] = (far + near) * rd;
		_m[11] = -1.0f;
		_m[14] = 2.0f * far * near * rd;
	}

	public void matrixOrtho(float left, float right, float bottom, float top, float near, float far)
	{
		float rw = 1.0f / (right - left), rh = 1.0f / (top - bottom), rd = 1.0f / (far - near);
		setIdentity();
		_m[0] = 2.0f * rw;
		_m[5] = 2.0f * rh;
		_m[10] = -2.0f * rd;
		_m[12] = -(right + left) * rw;
		_m[13] = -(top + bottom) * rh;
		_m[14] = -(far + near) * rd;
	}

	/**
	 * out = a × b; out may be a or b.
	 */
	public static void matrixMultiply(Matrix4 out, Matrix4 a, Matrix4 b)
	{
		synchronized (scratch)
		{
			for (int c = 0; c < 4; c++)
				for (int r = 0; r < 4; r++)
					scratch[c * 4 + r] = a._m[r] * b._m[c * 4] + a._m[4 + r] * b._m[c * 4 + 1]
							+ a._m[8 + r] * b._m[c * 4 + 2] + a._m[12 + r] * b._m[c * 4 + 3];
			System.arraycopy(scratch, 0, out._m, 0, 16);
		}
	}

	/**
	 * out = m × (in, 1), without the perspective divide; out may be in.
	 */
	public static void vectorMultiply(Vector3 out, Vector3 in, Matrix4 m)
	{
		final float[] a = m._m;
		out.set(a[0] * in.x + a[4] * in.y + a[8] * in.z + a[12],
				a[1] * in.x + a[5] * in.y + a[9] * in.z + a[13],
				a[2] * in.x + a[6] * in.y + a[10] * in.z + a[14]);
	}

	/**
	 * Left clip plane of this (projection × view) matrix, normal pointing inside: plane·(v, 1) is
	 * the distance of v from the left edge, negative outside.
	 */
	public void getFrustumPlaneLeft(Vector4 out)
	{
		plane(out, 1.0f);
	}

	public void getFrustumPlaneRight(Vector4 out)
	{
		plane(out, -1.0f);
	}

	private void plane(Vector4 out, float sign)
	{
		out.set(_m[3] + sign * _m[0], _m[7] + sign * _m[4], _m[11] + sign * _m[8], _m[15] + sign * _m[12]);
		float len = Vector3.magnitude(out.x, out.y, out.z);
		if (len != 0)
			out.set(out.x / len, out.y / len, out.z / len, out.a / len);
	}
}
