/*
 * Mutable float triple used for positions, sizes and velocities. Every operation changes the
 * receiver in place and returns nothing, so a caller that needs the old value must copy it first.
 */
package valrarix._engine30;

/**
 * Mutable 3-component float vector.
 */
public class Vector3
{
	public float x, y, z;

	public Vector3()
	{
	}

	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(float v)
	{
		set(v, v, v);
	}

	public void set(Vector3 v)
	{
		set(v.x, v.y, v.z);
	}

	public void add(float x, float y, float z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
	}

	public void add(Vector3 v)
	{
		add(v.x, v.y, v.z);
	}

	public void subtract(Vector3 v)
	{
		add(-v.x, -v.y, -v.z);
	}

	public void multiply(float s)
	{
		x *= s;
		y *= s;
		z *= s;
	}

	public void divide(float s)
	{
		x /= s;
		y /= s;
		z /= s;
	}

	/**
	 * Scales to unit length. A zero vector is left as it is, because dividing by zero would fill
	 * it with NaNs.
	 */
	public void normalize()
	{
		float m = magnitude(x, y, z);
		if (m != 0)
			divide(m);
	}

	public float dotProduct(float x, float y, float z)
	{
		return this.x * x + this.y * y + this.z * z;
	}

	public float dotProduct(Vector3 v)
	{
		return dotProduct(v.x, v.y, v.z);
	}

	/**
	 * out = a × b; out may be a or b.
	 */
	public static void crossProduct(Vector3 out, Vector3 a, Vector3 b)
	{
		// All three components are computed before out.set writes any of them, which is what lets
		// out be a or b.
		out.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static float magnitude(float x, float y, float z)
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
}
